package com.telsavio.pocptt

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import com.telsavio.pocptt.audio.Vocoder
import com.telsavio.pocptt.databinding.ActivityAdvancedBinding
import com.telsavio.pocptt.net.OffGateway
import kotlin.concurrent.thread

/**
 * The advanced settings screen: mode, GPS, audio, PTT, smalltalk, sounds, display, camera, the DMR
 * vocoder, servers and the system. Its rows sit on a [RowPager]; their values and clicks are small
 * callback classes.
 */
class AdvancedSettingsActivity : AppCompatActivity() {
    lateinit var prefs: Prefs
    lateinit var pager: RowPager
    private lateinit var b: ActivityAdvancedBinding

    companion object {
        /** prefs.gpsMode values, parallel to R.array.gps_modes. */
        val GPS_VALUES = arrayOf("off", "ptt", "continuous")
        /** GPS interval choices (s); 10 is the default. */
        val GPS_STEPS = intArrayOf(5, 10, 15, 30, 60, 120, 300)
        /** TOT choices (s); 60 is the default. */
        val TOT_STEPS = intArrayOf(30, 45, 60, 90, 120, 180, 300)
        private const val PICK_VOCODER = 1
        // How long the smalltalk key pairing waits for a press.
        private const val CAPTURE_MS = 6000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ScreenLock.apply(this)
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        b = ActivityAdvancedBinding.inflate(layoutInflater)
        setContentView(b.root)
        pager = RowPager(this, b.rows, b.title, getString(R.string.advanced_settings))
        pager.action("โหมดใช้งาน", { Prefs.ACTION_MODE_LABELS[prefs.actionMode] }) {
            SettingsUi.choice(this, "โหมดใช้งาน", Prefs.ACTION_MODE_LABELS, prefs.actionMode, ActionModeSetter(this))
        }
        pager.section("ตำแหน่ง (GPS)", GpsModeLabel(this)) { r ->
            r.row(getString(R.string.gps_report), GpsModeLabel(this), onClick = GpsModeChoice(this, r))
            r.row("ส่งทุก", GpsIntervalLabel(this), onClick = GpsStepsRow(this, r))
            r.toggle(getString(R.string.pos_public), getString(R.string.pos_public_hint), PosPublicGetter(this), PosPublicSetter(this))
            r.toggle(getString(R.string.gps_power_save), getString(R.string.gps_power_save_hint), GpsPowerSaveGetter(this), GpsPowerSaveSetter(this))
        }
        pager.section("เสียงพูด") { r ->
            r.row(getString(R.string.mic_gain), MicGainLabel(this), onClick = MicGainSlider(this, r))
            r.row(getString(R.string.tot), TotLabel(this), onClick = TotStepsRow(this, r))
        }
        pager.section(getString(R.string.advanced_ptt)) { r ->
            r.row("โหมดปุ่มพูด", PttModeLabel(this), onClick = PttModeRow(this, r))
            r.row("PTT broadcast (กดลง)", PttDownSummary(this), onClick = PttDownActionRow(this, r))
            r.row("PTT broadcast (ปล่อย)", PttUpActionSummary(this), onClick = PttUpActionRow(this, r))
            r.row("ปุ่มหมุนเปลี่ยนช่อง", KnobActionSummary(this), onClick = KnobActionRow(this, r))
            r.toggle(getString(R.string.key_probe), getString(R.string.key_probe_hint), KeyProbeValue(this), KeyProbeToggle(this))
            r.toggle("ปุ่ม PTT แบบ Zello", getString(R.string.zello_keys_hint), ZelloKeysValue(this), ZelloKeysToggle(this, r))
            r.row("สถานะปุ่มแบบ Zello", ZelloStatusText(this),
                if (PttService.instance?.zelloConflict() == true) getString(R.string.zello_conflict_hint) else "", chevron = false)
        }
        pager.section("Smalltalk (ไมค์เปิด)", SmalltalkModeSummary(this)) { r ->
            r.row("โหมดการใช้งาน (PTT)", SmalltalkModeSummary(this), onClick = SmalltalkModeChoice(this, r))
            r.row("ปุ่ม Bluetooth PTT", SmalltalkKeyLabel(this), onClick = SmalltalkCaptureDialog(this, r))
            r.row("สถานะ", SmalltalkStatus, chevron = false)
            statusRows = r
            r.row("หน่วงก่อนหยุดเมื่อเงียบ", SmalltalkHangLabel(this), onClick = SmalltalkHangStepsRow(this, r))
            r.row("ความดังไมค์ (Smalltalk)", { SmalltalkMicGainLabel(prefs.smalltalkMicGain) }, onClick = SmalltalkMicGainSlider(this, r))
            r.row("ความไว VOX", SmalltalkSensLabel(this)) {
                SettingsUi.steps(this, "ความไว VOX", Prefs.SMALLTALK_SENS_STEPS, prefs.smalltalkSensitivity,
                    SmalltalkSensStepLabel, SmalltalkSensChange(this, r))
            }
        }
        pager.section("เสียงแจ้ง") { r ->
            r.row("เสียงท้ายคีย์", RogerBeepModeSummary(this), onClick = RogerBeepPage(this))
            r.row("ความดังเสียงแจ้งเตือน", AlertVolSummary(this), onClick = AlertVolSlider(this, r))
            r.toggle("เสียงพร้อมใช้งาน", getString(R.string.ready_chime_hint), ReadyChimeGetter(this), ReadyChimeSetter(this))
            r.toggle("เสียงประกาศของห้อง", get = AnnouncementsGetter(this), set = AnnouncementsSetter(this))
            r.toggle(getString(R.string.other_room_chirp), getString(R.string.other_room_chirp_hint),
                { prefs.otherRoomChirp }) { prefs.otherRoomChirp = it }
        }
        pager.section("หน้าจอ") { r ->
            r.row("ธีม", ThemeLabelGetter(this), onClick = ThemeChoice(this))
            r.row("ดับจอเมื่อว่าง", ScreenTimeoutLabelGetter(this), onClick = ScreenTimeoutChoice(this, r))
            r.row("เวลาดับจอของระบบ", OsScreenTimeoutLabel(this), onClick = ScreenWritePermCheck(this))
            r.toggle("หรี่จอเมื่อว่าง", getString(R.string.dim_idle_hint), DimIdleGetter(this), DimIdleSetter(this))
            r.toggle("แตะสองครั้งเพื่อเปิดจอ", get = DblTapWakeGetter(this), set = DblTapWakeSetter(this))
            r.toggle(getString(R.string.wake_on_rx), getString(R.string.wake_on_rx_hint), { prefs.wakeOnRx }) { prefs.wakeOnRx = it }
            r.toggle("มิเตอร์สัญญาณรับ", get = RxMeterGetter(this), set = RxMeterSetter(this))
            r.row("รายการที่ได้ยิน", LastHeardLabelGetter(this), onClick = LastHeardChoice(this, r))
            // MainActivity applies the stored density at its next start; setting it needs DisplayDensity.PERM.
            r.row("ความหนาแน่นจอ", { "${DisplayDensity.current(this)} dpi · ${DisplayDensity.currentSize(this)}" }) {
                SettingsUi.steps(this, "ความหนาแน่นจอ", DisplayDensity.CHOICES, prefs.uiDensity, { "$it dpi" }) {
                    if (DisplayDensity.granted(this)) { prefs.uiDensity = it; toast("ใช้เมื่อเปิดแอปครั้งถัดไป") }
                    else toast("ต้องมีสิทธิ์ ${DisplayDensity.PERM}")
                }
            }
        }
        pager.section("กล้อง", ActionCamUrlSummary(this)) { r ->
            r.row("กล้องนอก RTSP", ActionCamUrlSummary(this), onClick = ActionCamUrlRow(this, r))
        }
        // Where the codec's patents apply, the section holds only the notice.
        if (!LocalDmr.vocoderAllowed(this)) pager.section("DMR vocoder", UnsupportedCountryLabel, InfoRowsBuilder)
        else pager.section("DMR vocoder", VocoderStatusLabel) { r ->
            r.row("สถานะ", VocoderAvailableLabel(Vocoder), chevron = false, onClick = VocoderStatusNoOp)
            r.row("หมายเหตุ", { Vocoder.unavailableReason() }, chevron = false, onClick = VocoderNoteNoOp)
            r.row("นำเข้า vocoder", onClick = VocoderPickAction(this))
            r.row("ทดสอบ vocoder", onClick = VocoderTestAction(this))
            r.row("ลบ vocoder", onClick = VocoderRemoveAction(this))
            if (Vocoder.quarantined(this)) r.row("เปิดใช้ vocoder อีกครั้ง", onClick = VocoderReloadAction(Vocoder, this))
        }
        pager.section(getString(R.string.server)) { r ->
            r.row("ศูนย์กลาง", CentralUrlSummary(this), onClick = CentralUrlRow(this, r))
            r.row(getString(R.string.offcentral), OffGatewayCountValue(this), onClick = OffGatewaysRow(this, r))
            r.row("เซิร์ฟเวอร์สัญญาณ", ServerUrlSummary(this), onClick = ServerUrlRow(this, r))
        }
        pager.section("ระบบ") { r ->
            r.toggle(getString(R.string.auto_start), get = AutoStartGetter(this), set = AutoStartSetter(this))
        }
        pager.showRoot()
    }

    // The smalltalk page's rows follow the service while the screen shows.
    private var statusRows: RowList? = null
    private val statusRefresh: () -> Unit = { statusRows?.refresh() }

    override fun onResume() { super.onResume(); PttService.listen(statusRefresh) }

    override fun onPause() { PttService.unlisten(statusRefresh); super.onPause() }

    @Deprecated("Back leaves a page before it leaves the screen.")
    override fun onBackPressed() {
        if (!pager.back()) finish()
    }

    override fun onDestroy() {
        // The GPS, mic gain and TOT rows mark their change; the gateway gets it as the screen closes.
        if (isFinishing && prefs.cfgDirty) PttService.instance?.pushConfig()
        // The PTT-broadcast and knob actions are listened for anew.
        if (isFinishing) PttService.instance?.reloadKeyBroadcasts()
        super.onDestroy()
    }

    /** A dash for blank (off), else [s], its end kept when long. */
    fun shortOr(s: String): String = when {
        s.isBlank() -> "—"
        s.length <= 28 -> s
        else -> "…" + s.takeLast(27)
    }

    fun gpsModeLabel(mode: String): String =
        resources.getStringArray(R.array.gps_modes).getOrElse(GPS_VALUES.indexOf(mode)) { mode }

    fun totLabel(sec: Int): String = if (sec % 60 == 0) "${sec / 60} นาที" else "$sec วินาที"

    fun themeLabel(mode: Int): String = when (mode) {
        AppCompatDelegate.MODE_NIGHT_YES -> "มืด"
        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> "ตามระบบ"
        else -> "สว่าง"
    }

    /** One gateway a line: "name | url | user | pass". */
    fun offGatewaysToText(list: List<OffGateway>): String =
        list.joinToString("\n") { "${it.name} | ${it.url} | ${it.user} | ${it.pass}" }

    /** The lines as gateways; a line without a URL is left out, and the password keeps any "|". */
    fun textToOffGateways(text: String): List<OffGateway> = text.lines().mapNotNull { line ->
        val f = line.split('|', limit = 4).map { it.trim() }
        val url = f.getOrElse(1) { "" }
        if (url.isEmpty()) null else OffGateway(f[0], url, f.getOrElse(2) { "" }, f.getOrElse(3) { "" })
    }

    /** The service connects anew with the saved servers; it starts if it was not running and now can. */
    fun reconnect() {
        val s = PttService.instance
        if (s != null) s.connect()
        else if (prefs.readyToRun) ContextCompat.startForegroundService(this, Intent(this, PttService::class.java))
    }

    /** Tells why the app needs to write system settings, then opens Android's switch for it. */
    fun promptScreenWritePerm() {
        Dialogs.showSized(AlertDialog.Builder(this).setTitle("สิทธิ์แก้การตั้งค่าระบบ")
            .setMessage("แอปตั้งเวลาดับจอของเครื่องได้เมื่อได้รับสิทธิ์ “แก้ไขการตั้งค่าระบบ” — เปิดสิทธิ์ในหน้าถัดไป แล้วกลับมาเลือกใหม่")
            .setPositiveButton("เปิดหน้าตั้งค่า") { _, _ ->
                ScreenTimeout.requestPermission(this).onFailure { toast("เปิดหน้าตั้งค่าของระบบไม่ได้") }
            }
            .setNegativeButton(android.R.string.cancel, null))
    }

    /** prefs.smalltalkKey as a key name; a dash for none. */
    fun smalltalkKeyLabel(): String =
        if (prefs.smalltalkKey == 0) "—" else KeyEvent.keyCodeToString(prefs.smalltalkKey).removePrefix("KEYCODE_")

    /** The next key pressed within 6 s becomes prefs.smalltalkKey; Back or the time-out cancels. */
    fun startSmalltalkCapture() {
        val d = Dialogs.showSized(AlertDialog.Builder(this).setMessage("กดปุ่มบนรีโมทตอนนี้… (6 วินาที)")
            .setNegativeButton(android.R.string.cancel, null))
        d.setOnKeyListener { _, code, e ->
            if (e.action == KeyEvent.ACTION_DOWN) {
                d.dismiss()
                if (code != KeyEvent.KEYCODE_BACK) { prefs.smalltalkKey = code; pager.rebuild() }
            }
            true
        }
        b.root.postDelayed({ if (d.isShowing) d.dismiss() }, CAPTURE_MS)
    }

    /** Asks for the vocoder file; [onActivityResult] installs it. */
    fun pickVocoder() {
        runCatching {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*"), PICK_VOCODER)
        }.onFailure { toast("เปิดตัวเลือกไฟล์ไม่ได้") }
    }

    @Deprecated("The file picker's answer.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != PICK_VOCODER || resultCode != RESULT_OK || uri == null) return
        // Reading and loading the file stay off the main thread.
        thread {
            val bytes = runCatching { contentResolver.openInputStream(uri)!!.use { it.readBytes() } }.getOrNull()
            val ok = bytes != null && Vocoder.install(this, bytes)
            runOnUiThread {
                toast(when { bytes == null -> "อ่านไฟล์ไม่ได้"; ok -> "ติดตั้ง vocoder แล้ว"; else -> Vocoder.lastError })
                if (!isDestroyed) pager.rebuild()
            }
        }
    }

    fun removeVocoder() {
        Vocoder.remove(this)
        pager.rebuild()
    }

    /** The vocoder's self-test, run off the main thread; its report shows in a dialog. */
    fun testVocoder() {
        Vocoder.attach(this)   // so a crash in the test is named by its crumb
        thread {
            val report = Vocoder.selfTest(null)
            runOnUiThread {
                if (!isDestroyed) Dialogs.showSized(AlertDialog.Builder(this).setTitle("ทดสอบ vocoder")
                    .setMessage(report).setPositiveButton(android.R.string.ok, null))
            }
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
}
