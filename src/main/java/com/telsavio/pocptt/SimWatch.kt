package com.telsavio.pocptt

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Quietly learns the phone number on the SIM, at most every 12 hours.
 *
 *  - Only goes to the network when the card is NEW, or it has never been read, or the last check
 *    is over 12 hours old. A card we already know gets no USSD at all.
 *  - A SIM with no signal is NOT a fault — we wait until the modem is ready, and if it never
 *    gets ready there is no error shown, no toast, nothing.
 *  - When the number CHANGES (a different card, or a re-read that found a different number) we
 *    ask the operator's expiry code and show the "your number just changed" screen with the
 *    answer stored verbatim.
 *  - The USSD send is best-effort: any failure is only recorded in the SIM state.
 */
object SimWatch {
    private const val TAG = "SimWatch"

    // Re-read a known card at most every 12 hours.
    private const val MIN_RECHECK_MS = 12L * 60 * 60 * 1000
    // We never fail on "no signal"; we just don't ring the network until it is ready.
    private const val READY_POLL_MS = 15_000L
    private const val READY_TIMEOUT_MS = 5L * 60 * 1000

    @Volatile private var running = false
    private val ui = Handler(Looper.getMainLooper())

    /** cheap, safe, and never shows an error. */
    fun start(ctx: Context) {
        // A second start while a check is still pending does nothing.
        if (running) return
        val app = ctx.applicationContext
        val prefs = Prefs(app)
        val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return

        val iccid = iccidOf(app, tm)
        // A null ICCID (no READ_PHONE_STATE, or the read threw) never counts as a changed card.
        val cardChanged = iccid != null && iccid != prefs.simIccid
        val neverRead = prefs.simNumber.isEmpty()
        // simCheckedAt starts at 0, so the first run is always stale; 12 h = 43,200,000 ms.
        val stale = System.currentTimeMillis() - prefs.simCheckedAt > MIN_RECHECK_MS

        if (!cardChanged && !neverRead && !stale) {
            Log.i(TAG, "sim unchanged (iccid matches, checked recently) — not asking the network")
            return
        }

        Log.i(TAG, "sim check due (cardChanged=$cardChanged never=$neverRead stale=$stale)")
        // Every terminal path (timeout in waitForReady, finish, settle, and the expiry callback)
        // resets this flag; a path that skipped it would block every later start.
        running = true
        waitForReady(app, tm, prefs, cardChanged, System.currentTimeMillis())
    }

    private fun waitForReady(ctx: Context, tm: TelephonyManager, prefs: Prefs, cardChanged: Boolean, since: Long) {
        // since stays fixed from start, so the 5-minute limit covers all polls together, about 20
        // polls of 15 s.
        if (System.currentTimeMillis() - since > READY_TIMEOUT_MS) {
            // No signal for 5 minutes. That is a location fact, not an error. Say nothing;
            // the next start tries again.
            Log.i(TAG, "modem never became ready — giving up quietly (no signal is not a fault)")
            prefs.simState = "not_ready"
            running = false
            return
        }
        if (!ready(tm)) {
            // Retries are posted on the main looper, so polling never blocks the caller.
            ui.postDelayed({ waitForReady(ctx, tm, prefs, cardChanged, since) }, READY_POLL_MS)
            return
        }
        askNumber(ctx, tm, prefs, cardChanged)
    }

    private fun ready(tm: TelephonyManager): Boolean = try {
        // "READY" alone is not enough: a registered network is what carries the USSD session.
        tm.simState == TelephonyManager.SIM_STATE_READY &&
            (tm.networkOperator?.isNotEmpty() == true)
    } catch (_: Throwable) { false }

    private fun askNumber(ctx: Context, tm: TelephonyManager, prefs: Prefs, cardChanged: Boolean) {
        val carrier = SimCodes.forMnc(mncOf(tm))

        // Try to read the number locally first — some SIMs carry it. Many operators leave
        // line1Number empty, in which case ask the network.
        val local = SimCodes.parseNumber(line1(ctx, tm))
        if (!local.isNullOrEmpty()) {
            settle(ctx, prefs, tm, carrier?.name ?: "", local, cardChanged)
            return
        }

        val code = carrier?.ussd
        if (code.isNullOrEmpty()) {
            // A carrier we have no number code for. Record it and say nothing.
            Log.i(TAG, "no known number code for operator ${mncOf(tm)} — leaving it to the screen")
            finish(prefs, tm, ctx, cardChanged, "no_code")
            return
        }

        ussd(ctx, tm, code) { resp ->
            val number = SimCodes.parseNumber(resp)
            if (number == null) {
                Log.i(TAG, "number query returned nothing usable ($lastUssdFail)")
                // lastUssdFail was set by ussd just before then ran, so it holds the reason:
                // no_ussd_api, no_perm or no_answer.
                finish(prefs, tm, ctx, cardChanged, lastUssdFail)
                return@ussd
            }
            // Only reached when carrier?.ussd was non-empty, so carrier is not null here.
            settle(ctx, prefs, tm, carrier!!.name, number, cardChanged)
        }
    }

    private fun settle(ctx: Context, prefs: Prefs, tm: TelephonyManager, carrier: String, number: String, cardChanged: Boolean) {
        val old = prefs.simNumber
        // Worked cases: first read with the same card (old empty, cardChanged false) is not news;
        // a new card on an empty store is news ("" != number); the same number re-read on a new
        // card is not news.
        val changed = (old.isNotEmpty() && old != number) || (cardChanged && old != number)

        prefs.simNumber = number
        prefs.simCarrier = carrier
        // If the ICCID cannot be read now, the previously stored one is kept.
        prefs.simIccid = iccidOf(ctx, tm) ?: prefs.simIccid
        prefs.simCheckedAt = System.currentTimeMillis()
        prefs.simState = "ok"

        Log.i(TAG, "number=$number carrier=$carrier news=$changed (was ${old.ifEmpty { "-" }})")

        if (changed) {
            askExpiry(ctx, tm, prefs, carrier) { expiry ->
                prefs.simExpiry = expiry
                // 0 marks "no expiry answer", so the time is only recorded when something came
                // back.
                prefs.simExpiryAt = if (expiry.isEmpty()) 0 else System.currentTimeMillis()
                SimChangedActivity.show(ctx, carrier, number, expiry)
                running = false
            }
        } else running = false
    }

    /**
     * Ask the network with the carrier's expiry code. The answer is stored verbatim (trimmed,
     * at most 300 characters); a carrier without such a code yields an empty answer.
     */
    private fun askExpiry(ctx: Context, tm: TelephonyManager, prefs: Prefs, carrier: String, then: (String) -> Unit) {
        val code = SimCodes.forName(carrier)?.expiry
        if (code.isNullOrEmpty()) { then(""); return }

        // A null or failed answer becomes "", the same as a carrier with no expiry code.
        ussd(ctx, tm, code) { resp -> then(resp?.trim().orEmpty().take(300)) }
    }

    private fun finish(prefs: Prefs, tm: TelephonyManager, ctx: Context, cardChanged: Boolean, why: String) {
        prefs.simState = why
        prefs.simCheckedAt = System.currentTimeMillis()
        // On a known card only simCheckedAt advances, which holds back the next network try for 12
        // hours.
        if (cardChanged) prefs.simIccid = iccidOf(ctx, tm) ?: prefs.simIccid
        running = false
    }

    // ---- ussd -------------------------------------------------------------------------------

    @Volatile private var lastUssdFail = "no_answer"

    private fun ussd(ctx: Context, tm: TelephonyManager, code: String, then: (String?) -> Unit) {
        // sendUssdRequest exists only from API 26 (O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { lastUssdFail = "no_ussd_api"; then(null); return }
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED) {
            // We will not ring the network without the permission granted for it.
            Log.i(TAG, "no CALL_PHONE permission — cannot ask the network from the background")
            lastUssdFail = "no_perm"; then(null); return
        }

        var done = false
        lastUssdFail = "no_answer"
        // The done flag makes sure then runs exactly once, whichever comes first: the response,
        // the failure callback, the thrown exception or this 25-second watchdog.
        val watchdog = Runnable { if (!done) { done = true; then(null) } }
        ui.postDelayed(watchdog, 25_000)

        val cb = object : TelephonyManager.UssdResponseCallback() {
            override fun onReceiveUssdResponse(t: TelephonyManager?, req: String?, resp: CharSequence?) {
                if (done) return; done = true; ui.removeCallbacks(watchdog); then(resp?.toString())
            }
            override fun onReceiveUssdResponseFailed(t: TelephonyManager?, req: String?, code: Int) {
                if (done) return; done = true; ui.removeCallbacks(watchdog); then(null)
            }
        }
        try {
            // Callbacks are delivered on the main looper, the same thread as the watchdog, so done
            // is only touched there.
            @Suppress("MissingPermission")
            tm.sendUssdRequest(code, cb, ui)
        } catch (e: Throwable) {
            // Some OEMs throw instead of calling back. Treat as failure.
            if (!done) { done = true; ui.removeCallbacks(watchdog); then(null) }
            // Only the exception class is logged, not its message.
            Log.w(TAG, "ussd $code failed: ${e.javaClass.simpleName}")
        }
    }

    // ---- slot info --------------------------------------------------------------------------

    data class SlotInfo(val slot: Int, val iccid: String, val number: String, val carrier: String, val state: String)

    /** Every card the phone knows about, labelled by real slot. Needs READ_PHONE_STATE only. */
    fun slots(ctx: Context): List<SlotInfo> {
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED) return emptyList()
        return try {
            val sm = ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            val list = sm.activeSubscriptionInfoList ?: return emptyList()
            // Each field is read on its own, so one failing getter gives a default ("" or slot 0)
            // without dropping the card.
            list.map { s ->
                SlotInfo(
                    slot = try { s.simSlotIndex } catch (_: Throwable) { 0 },
                    iccid = try { s.iccId ?: "" } catch (_: Throwable) { "" },
                    number = try { s.number ?: "" } catch (_: Throwable) { "" },
                    carrier = try { s.carrierName?.toString() ?: "" } catch (_: Throwable) { "" },
                    state = "ready"
                )
            }.sortedBy { it.slot }
        } catch (_: Throwable) { emptyList() }
    }

    fun iccidOf(ctx: Context, tm: TelephonyManager): String? = try {
        // An empty serial is treated the same as none.
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED) tm.simSerialNumber?.takeIf { it.isNotEmpty() } else null
    } catch (_: Throwable) { null }

    @Suppress("DEPRECATION", "MissingPermission")
    private fun line1(ctx: Context, tm: TelephonyManager): String? = try {
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED) tm.line1Number?.takeIf { it.isNotEmpty() } else null
    } catch (_: Throwable) { null }

    private fun mncOf(tm: TelephonyManager): String = try {
        val op = tm.simOperator ?: ""
        // simOperator is the 3-digit MCC followed by the MNC, so "310260" gives "260"; anything
        // shorter than 5 characters gives "".
        if (op.length >= 5) op.substring(3) else ""
    } catch (_: Throwable) { "" }
}
