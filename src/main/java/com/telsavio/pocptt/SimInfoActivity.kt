package com.telsavio.pocptt

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.telsavio.pocptt.databinding.ActivitySimInfoBinding

/**
 * Shows SIM and network status, asks the carrier for the SIM's phone number or usage expiry
 * over USSD (or through the dialer on older Android), and opens manual entry for both values.
 */
class SimInfoActivity : AppCompatActivity() {

    private lateinit var viewBinding: ActivitySimInfoBinding

    private val tm: TelephonyManager? by lazy { getSystemService(TELEPHONY_SERVICE) as? TelephonyManager }
    private val ui = Handler(Looper.getMainLooper())
    private var pendingCode: String? = null      // USSD code used by the number button
    private var pendingExpiry: String? = null    // default code for reading usage expiry
    private var wantExpiry = false               // true → the next check reads the expiry instead

    /**
     * Holds the field name that openEntry passes on to SimNumberActivity.
     */
    private var awaitingDialer: String? = null   // "number" | "expiry" — which field we just sent the dialer for
    private var waiting = false                  // a USSD request is in flight
    private val REQ_CALL = 91

    // MNC → carrier with its USSD codes for number and expiry
    private val byMnc = SimCodes.byMnc 

    // fall back to the full carrier list (user picks by hand if the auto-detect fails)
    private val allCarriers = SimCodes.all

    override fun onCreate(savedInstanceState: Bundle?) {
        ScreenLock.apply(this)
        super.onCreate(savedInstanceState)
        viewBinding = ActivitySimInfoBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        viewBinding.ask.setOnClickListener  { wantExpiry = false; askNumber(pendingCode) }
        viewBinding.askExpiry.setOnClickListener { wantExpiry = true; askNumber(pendingExpiry) }
        viewBinding.pick.setOnClickListener { pickCarrier() }
        viewBinding.manual.setOnClickListener        { openEntry(SimNumberActivity.MODE_NUMBER) }
        viewBinding.manualExpiry.setOnClickListener  { openEntry(SimNumberActivity.MODE_EXPIRY) }

        render()  // works with no SIM too — it just can't verify
    }

    // ---- state gathering ----

    private fun simOperator(): String = try { tm?.simOperator ?: "" } catch (_: Throwable) { "" }
    private fun registered(): Boolean = try { !tm?.networkOperator.isNullOrEmpty() } catch (_: Throwable) { false }

    /** Carrier looked up by the SIM operator's MNC (digits after the 3-digit MCC); null if unknown or no SIM. */
    private fun carrierFromCard(): SimCodes.Carrier? {
        val op = simOperator()
        // simOperator is MCC plus MNC. For example "52001" gives the key "01". Anything shorter
        // than four characters has no MNC.
        if (op.length < 4) return null
        return byMnc[op.substring(3)]
    }

    private fun render() {
        // A missing TelephonyManager or a failing read shows as unknown rather than crashing.
        val state = try { tm?.simState ?: TelephonyManager.SIM_STATE_UNKNOWN } catch (_: Throwable) { TelephonyManager.SIM_STATE_UNKNOWN }
        val op = simOperator()
        val card = carrierFromCard()
        val p = Prefs(this)

        val sb = StringBuilder()
        if (p.username.isNotEmpty()) sb.append("📻 เครื่อง: ").append(p.username)
            .append(if (p.ssid > 0) "-${p.ssid}" else "").append('\n')

        sb.append("📇 ซิม: ").append(when (state) {
            TelephonyManager.SIM_STATE_ABSENT   -> "ไม่พบซิม"
            TelephonyManager.SIM_STATE_PIN_REQUIRED -> "ล็อก PIN อยู่"
            TelephonyManager.SIM_STATE_PUK_REQUIRED -> "ล็อก PUK อยู่"
            TelephonyManager.SIM_STATE_NETWORK_LOCKED -> "ล็อกเครือข่าย"
            TelephonyManager.SIM_STATE_READY    -> "พร้อมใช้งาน"
            else -> "ไม่ทราบสถานะ"
        }).append('\n')

        if (state == TelephonyManager.SIM_STATE_READY) {
            val opName = try { tm?.simOperatorName ?: "" } catch (_: Throwable) { "" }
            sb.append("🏢 ค่าย: ").append(card?.name ?: opName.ifEmpty { "ไม่ทราบ" })
                .append(if (op.isNotEmpty()) "  ($op)" else "").append('\n')
            iccid()?.let { sb.append("🔢 ICCID: ").append(it).append('\n') }
            line1()?.let  { sb.append("📞 เบอร์ (จากซิม): ").append(it).append('\n') }
        }
        val reg = registered()
        val netName = try { tm?.networkOperatorName ?: "" } catch (_: Throwable) { "" }
        sb.append("📶 เครือข่าย: ").append(if (reg) (netName.ifEmpty { "เกาะอยู่" }) else "ไม่ได้เกาะเครือข่าย").append('\n').append('\n')

        if (state == TelephonyManager.SIM_STATE_ABSENT) {
            sb.append("ℹ️ เครื่องนี้ไม่มีซิม — ใช้งานผ่าน WiFi เท่านั้น")
        } else when {
            state != TelephonyManager.SIM_STATE_READY -> {
                sb.append("⚠️ ซิมยังใช้ไม่ได้ ต้องปลดล็อกก่อนจึงจะสอบถามเบอร์ได้")
            }
            !reg -> {
                sb.append("⚠️ ซิมอ่านได้ แต่ไม่ได้เกาะเครือข่ายเลย — สอบถามเบอร์ไม่ได้\nสาเหตุที่พบบ่อย: ซิมถูกยกเลิก/ระงับเพราะไม่ได้ใช้งานนาน · ยังไม่เปิดใช้งาน · หรือไม่มีสัญญาณตรงนี้\nถ้าย้ายซิมไปใส่มือถือธรรมดาแล้วยังไม่เกาะ = ซิมถูกยกเลิกแล้ว แจ้งค่ายพร้อมเลข ICCID ข้างบน")
            }
            card == null -> {
                sb.append("กดปุ่มข้างล่างแล้วเลือกค่ายเอง (อ่านค่ายจากซิมไม่ออก)")
            }
            else -> {
                sb.append("พร้อมสอบถาม — ").append(card.name)
                    .append(": เบอร์ ").append(card.ussd)
                if ((card.expiry?.length ?: 0) > 0) sb.append(" · วันคงเหลือ ").append(card.expiry)
            }
        }
        viewBinding.info.text = sb.toString()

        pendingCode = card?.ussd
        // An empty expiry code counts as none, so the expiry button stays disabled.
        pendingExpiry = card?.expiry?.takeIf { it.isNotEmpty() }
        // Both a READY SIM and a registered network are needed. A locked SIM, or one that is not
        // registered, cannot answer USSD.
        val canVerify = reg && state == TelephonyManager.SIM_STATE_READY
        viewBinding.ask.isEnabled = canVerify && pendingCode != null
        viewBinding.askExpiry.isEnabled = canVerify && pendingExpiry != null
        viewBinding.pick.isEnabled   = canVerify
    }

    // ---- reads (need READ_PHONE_STATE; null when denied, blank or unreadable) ----
    @SuppressLint("MissingPermission", "HardwareIds")
    private fun iccid(): String? = try {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED) tm?.simSerialNumber?.takeIf { it.isNotEmpty() } else null
    } catch (_: Throwable) { null }

    @SuppressLint("MissingPermission", "HardwareIds")
    private fun line1(): String? = try {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED) tm?.line1Number?.takeIf { it.isNotEmpty() } else null
    } catch (_: Throwable) { null }

    // ---- carrier USSD → number / expiry ----

    private fun pickCarrier() {
        val names = allCarriers.map { "${it.name}  ${it.ussd}" }.toTypedArray()
        AlertDialog.Builder(this, R.style.SimDialog).setTitle("เลือกค่ายที่จะสอบถาม")
            .setItems(names) { _, i ->
                val c = allCarriers[i]
                // A carrier with no expiry code falls back to its number code.
                askNumber(if (wantExpiry) (c.expiry?.takeIf { it.isNotEmpty() } ?: c.ussd) else c.ussd)
            }.show()
    }

    @SuppressLint("MissingPermission")
    private fun askNumber(code: String?) {
        // With no code for this carrier, the user picks one from the full list, which calls back
        // here with that carrier's code.
        if (code.isNullOrEmpty()) { pickCarrier(); return }
        // Only one request at a time. Taps while waiting are dropped, not queued.
        if (waiting) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
            PackageManager.PERMISSION_GRANTED) {
            // Kept so onRequestPermissionsResult can retry with the same code. wantExpiry is left
            // as it is, so the retry reads the same field.
            pendingCode = code
            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), REQ_CALL)
            return
        }
        // If the network was lost since the last render, the status is redrawn and the buttons are
        // disabled instead of sending.
        if (!registered()) { render(); return }

        waiting = true
        // done() calls render(), which turns these back on from the current SIM state.
        viewBinding.ask.isEnabled = false; viewBinding.askExpiry.isEnabled = false; viewBinding.pick.isEnabled = false
        viewBinding.result.text = (if (wantExpiry) "⏳ กำลังถามวันใช้งานคงเหลือ" else "⏳ กำลังสอบถามเบอร์") + " ($code) …"
        // The timeout is posted before the request goes out, so a reply that never comes still
        // ends the wait after 25 seconds. Every outcome goes through done(), which removes it
        // again.
        ui.postDelayed(timeout, 25_000)

        // API 26+: send the USSD request directly and get the reply in-app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val cb = object : TelephonyManager.UssdResponseCallback() {
                override fun onReceiveUssdResponse(t: TelephonyManager?, req: String?, resp: CharSequence?) {
                    val text = resp?.toString()?.trim().orEmpty()
                    remember(text)
                    done("📞 " + text.ifEmpty { "เครือข่ายตอบกลับว่างเปล่า" })
                }
                override fun onReceiveUssdResponseFailed(t: TelephonyManager?, req: String?, failureCode: Int) {
                    done("❌ เครือข่ายปฏิเสธคำขอ (code $failureCode)\nถ้าซิมยังใช้งานได้ปกติ ลองเลือกค่ายเอง — รหัสอาจไม่ตรงค่าย\nถ้าลองทุกค่ายแล้วยังไม่ตอบ มักแปลว่าเลขหมายถูกยกเลิกไปแล้ว")
                }
            }
            // Passing the main-thread handler runs both callbacks on the UI thread, so they can
            // touch views and share the waiting flag without locking.
            try { tm?.sendUssdRequest(code, cb, ui) }
            catch (t: Throwable) { done("❌ ส่งคำขอไม่สำเร็จ: ${t.javaClass.simpleName}") }
            return
        }

        // Below API 26 there is no USSD reply API: hand the code to the dialer instead.
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(code)))
        // A null result means no app can handle ACTION_CALL, so the code cannot be dialed on this
        // device.
        if (intent.resolveActivity(packageManager) == null) {
            done("❌ Android ${Build.VERSION.RELEASE} ของเครื่องนี้ไม่มี API สอบถาม USSD และไม่มีแอปโทรศัพท์ให้กด $code\nต้องถอดซิมไปใส่มือถือธรรมดาแล้วกด $code หรือโทรออกหาเครื่องอื่นเพื่อดูเบอร์")
            return
        }
        try {
            startActivity(intent)
            // onResume opens the manual entry screen for this field when the user comes back.
            awaitingDialer = if (wantExpiry) SimNumberActivity.MODE_EXPIRY else SimNumberActivity.MODE_NUMBER
            done("ส่ง $code ผ่านแอปโทรศัพท์แล้ว — คำตอบจะขึ้นบนหน้าจอโทรศัพท์\nอ่านเบอร์ที่ขึ้นมา แล้วกลับมาที่นี่เพื่อบันทึก")
        } catch (t: Throwable) {
            done("❌ เปิดแอปโทรศัพท์ไม่สำเร็จ: ${t.javaClass.simpleName}")
        }
    }

    /**
     * Saves a USSD reply: the expiry text as-is, or the phone number parsed from it together
     * with the carrier and ICCID. Replies without a readable number are not saved.
     */
    private fun remember(text: String) {
        if (text.isEmpty()) return
        val p = Prefs(this)
        if (wantExpiry) {
            // The raw carrier text is stored capped at 300 characters.
            p.simExpiry = text.take(300)
            p.simExpiryAt = System.currentTimeMillis()
        } else {
            // A reply with no number in it is dropped, and simCheckedAt is not updated either.
            val num = SimCodes.parseNumber(text) ?: return
            p.simNumber = num
            p.simCarrier = carrierFromCard()?.name ?: p.simCarrier
            // With no TelephonyManager this returns early. The number and carrier are already
            // saved, but simState and simCheckedAt stay unchanged.
            p.simIccid = SimWatch.iccidOf(this, tm ?: return) ?: p.simIccid
            p.simState = "ok"
        }
        p.simCheckedAt = System.currentTimeMillis()
    }

    // ---- manual entry ----

    private fun openEntry(mode: String) {
        val carrier = carrierFromCard()?.name ?: Prefs(this).simCarrier
        SimNumberActivity.start(this, mode, carrier, tm?.let { SimWatch.iccidOf(this, it) } ?: "")
    }

    // ---- helpers ----

    private val timeout = Runnable {
        // If done() already ran, the waiting check stops a late timeout from overwriting the
        // result.
        if (waiting) done("❌ ไม่มีการตอบกลับจากเครือข่ายภายใน 25 วินาที\nซิมที่ถูกยกเลิกจะเงียบแบบนี้ · ลองอีกครั้งในที่ที่สัญญาณดีกว่า หรือย้ายซิมไปมือถือเพื่อยืนยัน")
    }

    private fun done(msg: String) {
        ui.removeCallbacks(timeout)
        waiting = false
        viewBinding.result.text = msg
        render()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_CALL) return
        // An empty grantResults means the request was cancelled, which counts as denied.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // simCheckedAt is reset to zero before retrying.
            Prefs(this).simCheckedAt = 0L
            askNumber(pendingCode)
        } else {
            Toast.makeText(this, "ต้องอนุญาตสิทธิ์โทรออกจึงจะสอบถามเบอร์ได้", Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the dialer: open the entry screen for the field that was asked for.
        awaitingDialer?.also {
            // Cleared before opening the entry screen, so coming back from that screen does not
            // open it again.
            awaitingDialer = null
            openEntry(it)
        }
    }

    /**
     * Without this, a pending timeout could fire after the activity is gone and write to its
     * views.
     */
    override fun onDestroy() { ui.removeCallbacks(timeout); super.onDestroy() }
}
