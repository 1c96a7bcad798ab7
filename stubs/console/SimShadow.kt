// Stand-in for the SIM card and its carrier's network: Robolectric's TelephonyManager shadow, with
// the card (operator, ICCID, line number) and the carrier's answers to USSD codes set from the
// console (`sim`, `ussd`). Every TelephonyManager the app gets sees the same card. Registered by
// robolectric.properties.
package console

import android.os.Build
import android.os.Handler
import android.telephony.TelephonyManager
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelephonyManager

@Implements(TelephonyManager::class)
class SimShadow : ShadowTelephonyManager() {
    /** A card in the phone, registered on its operator's network. */
    class Card(val operator: String, val iccid: String, val number: String)

    companion object {
        @Volatile var card: Card? = null
        /** USSD code → the carrier's answer; a code without one is refused. */
        val replies = ConcurrentHashMap<String, String>()
    }

    @Implementation override fun getSimState(): Int =
        if (card != null) TelephonyManager.SIM_STATE_READY else super.getSimState()

    @Implementation override fun getSimOperator(): String? = card?.operator ?: super.getSimOperator()

    @Implementation override fun getNetworkOperator(): String? = card?.operator ?: super.getNetworkOperator()

    @Implementation override fun getSimSerialNumber(): String? = card?.iccid ?: super.getSimSerialNumber()

    @Implementation override fun getLine1Number(): String? = card?.number ?: super.getLine1Number()

    /** The carrier answers a moment later, as a network does, on [handler] as Android does. */
    @Implementation(minSdk = Build.VERSION_CODES.O)
    protected fun sendUssdRequest(request: String, callback: TelephonyManager.UssdResponseCallback, handler: Handler) {
        val reply = replies[request]
        val tm = realTelephonyManager
        handler.postDelayed({
            if (reply != null) callback.onReceiveUssdResponse(tm, request, reply)
            else callback.onReceiveUssdResponseFailed(tm, request, TelephonyManager.USSD_RETURN_FAILURE)
        }, 200)
    }
}
