// Stand-in for the phone's radio board (its GPIO nodes: carrier, PTT, amplifiers), which the hosts
// here do not have: a Robolectric shadow of RfProfile.resolve(). Once `radio DIR` set a folder, the
// phone has a radio whose nodes are the files cos, ptt, amp_a and amp_b there, and no serial port;
// before that the app's own lookup runs and finds none.
package console

import com.telsavio.pocptt.RfProfile
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(className = "com.telsavio.pocptt.RfProfile\$Companion")
class Radio {
    @RealObject private lateinit var real: Any

    @Implementation
    fun resolve(): RfProfile? = dir?.let { d ->
        RfProfile("stand-in", "radio stand-in ($d)", ptt = File(d, "ptt").path, cos = File(d, "cos").path,
            ampA = File(d, "amp_a").path, ampB = File(d, "amp_b").path)
    } ?: reflector(Lookup::class.java, real).resolve()

    @ForType(className = "com.telsavio.pocptt.RfProfile\$Companion")
    interface Lookup { @Direct fun resolve(): RfProfile? }

    companion object {
        @Volatile var dir: File? = null

        /** The radio's nodes in [d], all "0" (no carrier, not keyed). */
        fun fit(d: File) {
            d.mkdirs()
            for (n in listOf("cos", "ptt", "amp_a", "amp_b")) File(d, n).writeText("0")
            dir = d
        }

        @JvmStatic @Resetter
        fun reset() { dir = null }
    }
}
