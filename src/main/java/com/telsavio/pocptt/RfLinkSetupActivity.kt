/*
 * Screen for tuning the RF link audio gains against a live level meter and for setting the radio
 * channel over RfSerial. Moving either gain bar pushes temporary preview values into the running
 * PttService. Save writes the bars to Prefs and sets cfgDirty, while onDestroy clears the preview,
 * so leaving by cancel drops unsaved values. The meter tick runs every 100 ms only between
 * onResume and onPause. Serial commands and the probe run on worker threads and report back on the
 * UI thread only if the activity is still alive.
 */
package com.telsavio.pocptt

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.telsavio.pocptt.databinding.ActivityRfLinkSetupBinding
import java.util.Locale

/**
 * ปรับระดับเสียง RF Link ผ่านมิเตอร์สด + ตั้งช่องวิทยุผ่าน RfSerial
 */
class RfLinkSetupActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; every other method reads it, so none may run before onCreate.
     */
    private lateinit var b: ActivityRfLinkSetupBinding
    private lateinit var prefs: Prefs
    /**
     * Main-thread handler that drives the meter tick.
     */
    private val ui = Handler(Looper.getMainLooper())

    // ช่วงระดับเป้าหมายของมิเตอร์ (dBFS)
    private val AIM_LO = -19.0
    /**
     * Readings between AIM_LO and AIM_HI dBFS count as on target in tick.
     */
    private val AIM_HI = -7.0

    override fun onCreate(savedInstanceState: Bundle?) {
        ScreenLock.apply(this)
        super.onCreate(savedInstanceState)
        b = ActivityRfLinkSetupBinding.inflate(layoutInflater)
        setContentView(b.root)
        FocusHighlight.apply(b.root)
        prefs = Prefs(this)
        title = getString(R.string.rf_section)

        bindSwitch()
        bindChannel()
        b.rfProbe.setOnClickListener { runProbe() }

        // Progress is set before the listeners are attached, so loading saved values does not fire
        // preview.
        b.rxGain.progress = prefs.rfRxGain
        b.txGain.progress = prefs.rfTxGain
        showRx(); showTx()

        b.rxGain.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, v: Int, u: Boolean) { preview() }
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        })
        b.txGain.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, v: Int, u: Boolean) { preview() }
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        })
        // รีเซ็ตทั้งสองแถบกลับที่ 50
        b.reset.setOnClickListener { b.rxGain.progress = 50; b.txGain.progress = 50 }
        // Cancel only finishes; onDestroy still clears the preview, so the service drops the
        // unsaved gains.
        b.cancel.setOnClickListener { finish() }
        // The preview is cleared before finish, so the service stops using the temporary values
        // once the saved ones are in Prefs.
        b.save.setOnClickListener {
            prefs.rfRxGain = b.rxGain.progress
            prefs.rfTxGain = b.txGain.progress
            prefs.cfgDirty = true
            clearPreview()
            Toast.makeText(this, R.string.rf_setup_saved, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /** สวิตช์เปิด/ปิด RF Link — เปิดได้เฉพาะเมื่อ mayRfLink และผู้ใช้ยืนยันใน dialog */
    private fun bindSwitch() {
        // Reflects the bridge state at open; with no service instance the switch starts unchecked.
        b.rfLink.isChecked = PttService.instance?.rfLink?.enabled == true
        // Setting isChecked = false inside this listener re-enters it with on = false, so every
        // revert path below comes back through the off branch.
        b.rfLink.setOnCheckedChangeListener { _, on ->
            val br = PttService.instance?.rfLinkEnsure() ?: run {
                b.rfLink.isChecked = false; return@setOnCheckedChangeListener
            }
            // Turning on is refused unless the service reports mayRfLink.
            if (on && PttService.instance?.mayRfLink != true) {
                b.rfLink.isChecked = false
                Toast.makeText(this, R.string.rf_link_denied, Toast.LENGTH_LONG).show()
                return@setOnCheckedChangeListener
            }
            // The bridge starts only after the positive button; negative or back-cancel unchecks
            // the switch instead.
            if (on) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.rf_link)
                    .setMessage(R.string.rf_link_confirm)
                    .setPositiveButton(R.string.rf_link_go) { _, _ ->
                        val err = br.start()
                        // start returns an error text on failure and null on success; only success
                        // arms the bridge.
                        if (err != null) {            // เริ่มไม่สำเร็จ → ปลดสวิตช์
                            b.rfLink.isChecked = false
                            Toast.makeText(this, err, Toast.LENGTH_LONG).show()
                        } else PttService.instance?.bridgeArm(true)
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> b.rfLink.isChecked = false }
                    .setOnCancelListener { b.rfLink.isChecked = false }
                    .show()
            } else if (br.enabled) {
                // Guarded by br.enabled so re-entries from reverts, where nothing was started, do
                // not stop or disarm anything.
                br.stop()
                PttService.instance?.bridgeArm(false)
                Toast.makeText(this, R.string.rf_link_off, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** ตั้งช่องวิทยุ — โหลดค่าที่จำไว้ใน prefs, ปุ่มทดสอบ/สั่งใช้ คุยกับโมดูลผ่าน RfSerial */
    private fun bindChannel() {
        // A stored value of zero or less means unset and leaves the field blank; Locale.US keeps a
        // dot, e.g. 145.5 becomes "145.5000".
        val tx = prefs.rfTxMhz; val rx = prefs.rfRxMhz
        if (tx > 0f) b.chTx.setText(String.format(Locale.US, "%.4f", tx))
        if (rx > 0f) b.chRx.setText(String.format(Locale.US, "%.4f", rx))
        b.chCtcss.setText(prefs.rfCtcss)
        b.chSq.setText(prefs.rfSq.toString())
        b.chNarrow.isChecked = prefs.rfNarrow
        b.chPower.isChecked = prefs.rfHighPower
        bindKnob()
        showVendorState()

        // Sends a version query as a connectivity test.
        b.chTest.setOnClickListener {
            say("…")
            serialAsync({ RfSerial.version() }) { r ->
                say(if (r.ok) "✅ โมดูลวิทยุตอบแล้ว: ${r.text}" else "❌ ${r.text}", r.ok)
            }
        }
        // Prefs are updated before the serial command, so the values are remembered even if the
        // radio rejects them.
        b.chApply.setOnClickListener {
            val g = readGroup() ?: return@setOnClickListener
            // จำค่าที่สั่งใช้ไว้ใน prefs
            prefs.rfTxMhz = g.txMhz.toFloat(); prefs.rfRxMhz = g.rxMhz.toFloat()
            prefs.rfCtcss = g.txCtcss; prefs.rfSq = g.sq
            prefs.rfNarrow = g.bw == 0; prefs.rfHighPower = g.power == 1
            say("…")
            serialAsync({ RfSerial.setGroup(g) }) { r ->
                say(if (r.ok) "✅ ตั้งช่องแล้ว — ส่ง ${g.txMhz} / รับ ${g.rxMhz} MHz"
                    else "❌ ${r.text}", r.ok)
            }
        }
    }

    /** ลูกบิดเปลี่ยนรายการ — โปรไฟล์ไม่มี action prev/next → ไม่ทำอะไร
     *  แอปผู้ผลิตไม่ได้ติดตั้งหรือถูกปิด → ซ่อนแถว
     *  มีอยู่ → แสดงแถวและผูกปุ่ม prev/next ให้ยิง action ที่โปรไฟล์ให้มา */
    private fun bindKnob() {
        // If the profile or either action is missing, the knob rows keep their layout visibility
        // and get no handlers.
        val p = RfProfile.resolve() ?: return
        val next = p.vendorChanNext ?: return
        val prev = p.vendorChanPrev ?: return
        // getApplicationInfo throws for a package that is not installed, and a missing vendorPkg
        // becomes an empty name that fails the same way; both count as off.
        val on = try {
            packageManager.getApplicationInfo(p.vendorPkg ?: "", 0).enabled
        } catch (e: Throwable) { false }                           // ยังไม่ติดตั้ง
        b.knobBlock.visibility = if (on) View.VISIBLE else View.GONE
        // The alternate channel row is shown or hidden together with the knob row.
        b.chanAlt.visibility = b.knobBlock.visibility
        if (!on) return
        b.knobPrev.setOnClickListener { sendKnob(prev) }
        b.knobNext.setOnClickListener { sendKnob(next) }
    }

    // ยิง broadcast ตาม action ที่โปรไฟล์ให้มา (ไม่ระบุ package/component)
    private fun sendKnob(action: String) {
        // An implicit broadcast that carries only the action string.
        try { sendBroadcast(Intent(action)) }
        catch (e: Throwable) { say("❌ ${e.message}"); return }
        say("✅ ${getString(R.string.rf_knob_sent)}", true)
    }

    private fun showVendorState() {
        // With no profile or vendor package the message view is left untouched.
        val pkg = RfProfile.resolve()?.vendorPkg ?: return
        val on = try {
            packageManager.getApplicationInfo(pkg, 0).enabled
        } catch (e: Throwable) { false }
        b.vendorMsg.visibility = View.VISIBLE
        b.vendorMsg.text = if (on) getString(R.string.rf_vendor_on, pkg, pkg)
        else getString(R.string.rf_vendor_off)
        b.vendorMsg.setTextColor(Color.parseColor(if (on) "#e0b341" else "#7ee081"))
    }

    /**
     * Both frequencies must parse; the single CTCSS field feeds both tx and rx, blank becomes "0",
     * and an unparseable squelch falls back to 3.
     */
    private fun readGroup(): RfSerial.Group? {
        val tx = b.chTx.text.toString().trim().toDoubleOrNull()
        val rx = b.chRx.text.toString().trim().toDoubleOrNull()
        if (tx == null || rx == null) { say("❌ กรอกความถี่ส่งและรับให้ครบ"); return null }
        val g = RfSerial.Group(
            bw = if (b.chNarrow.isChecked) 0 else 1,   // "แคบ" = bw 0
            txMhz = tx, rxMhz = rx,
            txCtcss = b.chCtcss.text.toString().trim().ifEmpty { "0" },
            rxCtcss = b.chCtcss.text.toString().trim().ifEmpty { "0" },
            sq = b.chSq.text.toString().trim().toIntOrNull() ?: 3,
            power = if (b.chPower.isChecked) 1 else 0)
        // valid() returns an error text or null; any text aborts and is shown to the user.
        g.valid()?.let { say("❌ $it"); return null }
        return g
    }

    /** work รันเธรดนอก UI / done กลับ UI ถ้า activity ยังอยู่ */
    private fun serialAsync(work: () -> RfSerial.Reply, done: (RfSerial.Reply) -> Unit) {
        // Both serial buttons stay disabled until the reply, so two commands cannot overlap.
        b.chApply.isEnabled = false; b.chTest.isEnabled = false
        Thread {
            // An exception becomes a failed Reply; a null message turns into the text "null".
            val r = try { work() } catch (e: Throwable) {
                RfSerial.Reply(false, e.message.toString())
            }
            runOnUiThread {
                // Buttons are re-enabled even when the activity is closing, but the callback runs
                // only if it is alive.
                b.chApply.isEnabled = true; b.chTest.isEnabled = true
                if (!isFinishing && !isDestroyed) done(r)
            }
        }.start()
    }

    /**
     * Defaults to the error colour; callers pass ok = true for success.
     */
    private fun say(msg: String, ok: Boolean = false) {
        b.chMsg.text = msg
        b.chMsg.setTextColor(Color.parseColor(if (ok) "#7ee081" else "#f7bcbc"))
    }

    /** ตรวจวิทยุแบบ off-UI + กัน dialog เด้งหลัง activity ตาย */
    private fun runProbe() {
        // Disabled while probing so only one probe runs at a time.
        b.rfProbe.isEnabled = false
        b.rfProbe.text = getString(R.string.rf_probe_running)
        Thread {
            val r = RfProbe.probe(this)
            runOnUiThread {
                b.rfProbe.isEnabled = true
                b.rfProbe.text = getString(R.string.rf_probe)
                // Skips the dialog if the activity finished while the probe ran.
                if (isFinishing || isDestroyed) return@runOnUiThread
                AlertDialog.Builder(this).setTitle(R.string.rf_probe)
                    .setMessage(r.lines.joinToString("\n") + "\n\n" + r.audio)
                    .setPositiveButton("OK", null).show()
            }
        }.start()
    }

    /** ค่าชั่วคราว — apply ทันที ไม่แตะ prefs */
    private fun preview() {
        // Writes only to the service's preview fields and reloads mic gain; Prefs are not touched.
        PttService.instance?.let { it.rfPreviewRx = b.rxGain.progress
            it.rfPreviewTx = b.txGain.progress; it.reloadMicGain() }
        showRx(); showTx()
    }
    private fun clearPreview() {
        // Nulling both previews lets the service fall back from the temporary values.
        PttService.instance?.let {
            it.rfPreviewRx = null; it.rfPreviewTx = null; it.reloadMicGain()
        }
    }

    /**
     * Runs on every exit path, so an unsaved preview never outlives the screen.
     */
    override fun onDestroy() { clearPreview(); super.onDestroy() }

    // แสดงเป็น "กี่เท่า" จากเปอร์เซ็นต์: 0..100 → ×1..×12
    private fun showRx() {
        val v = b.rxGain.progress
        // Multiplier is 1 + v/100 × 11, e.g. v = 50 gives ×6.5, v = 100 gives ×12.
        b.rxGainText.text = getString(R.string.rf_setup_rx_val, v, 1f + (v / 100f) * 11f)
    }
    /**
     * Shows twice the progress, e.g. 50 shows 100.
     */
    private fun showTx() { b.txGainText.text = getString(R.string.rf_setup_tx_val, b.txGain.progress * 2) }

    /**
     * The tick is posted on resume and removed on pause, so the meter never polls in the
     * background.
     */
    override fun onResume() { super.onResume(); ui.post(tick) }
    override fun onPause() { super.onPause(); ui.removeCallbacks(tick) }

    private val tick = object : Runnable {
        override fun run() {
            val svc = PttService.instance
            // -99 with no service makes the meter read empty and idle.
            val db = svc?.bridgeRxDbfs() ?: -99.0     // ไม่มี service = เงียบ
            // หลอดมิเตอร์: -60..0 dBFS → 0..100
            b.meter.progress = (((db + 60.0) / 60.0) * 100).coerceIn(0.0, 100.0).toInt()
            // Order matters: idle at -60 or below, clip at -1 or above before hot, so -0.5 shows
            // clip. -12 shows ok and -25 shows low.
            b.meterText.text = when {
                db <= -60 -> getString(R.string.rf_setup_meter_idle)
                db >= -1 -> getString(R.string.rf_setup_meter_clip, db)
                db > AIM_HI -> getString(R.string.rf_setup_meter_hot, db)
                db < AIM_LO -> getString(R.string.rf_setup_meter_low, db)
                else -> getString(R.string.rf_setup_meter_ok, db)
            }
            b.state.text = svc?.rfLink?.state() ?: getString(R.string.rf_setup_state_idle)
            // Re-posts itself every 100 ms until onPause removes it.
            ui.postDelayed(this, 100)
        }
    }
}
