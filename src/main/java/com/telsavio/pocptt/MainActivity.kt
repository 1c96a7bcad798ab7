package com.telsavio.pocptt

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import com.telsavio.pocptt.databinding.ActivityMainBinding
import com.telsavio.pocptt.net.PlanClient
import kotlin.concurrent.thread
import org.osmdroid.config.Configuration

/**
 * The launcher: the consent gate, then the main PTT screen, which follows [PttService].
 */
class MainActivity : AppCompatActivity() {
    lateinit var prefs: Prefs
    lateinit var b: ActivityMainBinding
    // The map of Trip mode, made the first time the mode is on.
    private var tripMap: TripMap? = null
    // Whether the PTT accessibility service is on and the app is exempt from battery optimisation.
    private var a11yOn = false
    private var pwrExempt = false
    private val render: () -> Unit = { render() }
    // While transmitting, the meter shows the microphone's level.
    private val micMeter = object : Runnable {
        override fun run() {
            val s = PttService.instance ?: return
            if (s.tx != PttService.TX_ON) return
            b.rxMeter.voice = s.audio?.micLevel ?: -1
            b.rxMeter.postDelayed(this, 200)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ScreenLock.apply(this)
        prefs = Prefs(this)
        // No Application class: the stored theme is applied here, before the window is built.
        AppCompatDelegate.setDefaultNightMode(prefs.themeMode)
        super.onCreate(savedInstanceState)
        // ConsentActivity never checks consent itself, so the gate is here.
        if (!prefs.consentAccepted) {
            startActivity(Intent(this, ConsentActivity::class.java))
            finish()
            return
        }
        // osmdroid's MapView reads its configuration when the layout inflates it.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        wire()
        FocusHighlight.apply(b.root)
        // The display settings that live outside this app's windows; 0 leaves the system's own.
        if (prefs.uiDensity > 0) DisplayDensity.apply(prefs.uiDensity)
        ScreenTimeout.apply(this, prefs.screenOffSec)
        askPermissions()
        SimWatch.start(this)
    }

    override fun onResume() {
        super.onResume()
        if (!::b.isInitialized) return
        // Read on every return, so a mode changed in the settings shows at once.
        val trip = prefs.actionMode == Prefs.ACTION_TRIP
        if (trip && tripMap == null) tripMap = TripMap(this, b.mapView)
        b.mapArea.visibility = if (trip) View.VISIBLE else View.GONE
        if (trip) tripMap?.onResume()
        PttService.listen(render)
        LocalDmrSession.onChange = render
        // They change only in Android's settings, so they are read on the way back, not on every render.
        a11yOn = ScreenLock.facts(this).optBoolean("a11y")
        pwrExempt = getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
        // Also on the way back from the settings, once they make the app ready.
        if (prefs.readyToRun && PttService.instance == null) {
            prefs.userExited = false
            ContextCompat.startForegroundService(this, Intent(this, PttService::class.java))
        }
        render()
        checkNewRooms()
        awake()
    }

    override fun onPause() {
        tripMap?.onPause()
        PttService.unlisten(render)
        b.root.removeCallbacks(dim)
        LocalDmrSession.onChange = null
        super.onPause()
    }

    private fun askPermissions() {
        val want = arrayListOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE)
        if (Build.VERSION.SDK_INT >= 33) want += Manifest.permission.POST_NOTIFICATIONS
        val missing = want.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }

    private fun wire() {
        // Hold mode talks while the finger is down; the toggle modes act on a tap.
        b.pttButton.setOnTouchListener { _, ev ->
            if (prefs.pttMode != Prefs.PTT_MODE_PTT) return@setOnTouchListener false
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> PttService.instance?.pttDown()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> PttService.instance?.pttUp()
            }
            true
        }
        b.pttButton.setOnClickListener { if (prefs.pttMode != Prefs.PTT_MODE_PTT) PttService.instance?.pttDown() }
        b.muteBadge.setOnClickListener { prefs.audioMuted = !prefs.audioMuted; render() }
        b.channelBtn.setOnClickListener { pickRoom() }
        b.navRoom.setOnClickListener { pickRoom() }
        b.roomUsersBtn.setOnClickListener { showRoster() }
        b.dupRetry.setOnClickListener { PttService.instance?.retry() }
        b.a11yFix.setOnClickListener { runCatching { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) } }
        b.a11yHide.setOnClickListener { prefs.a11yWarnHidden = true; render() }
        b.pwrFix.setOnClickListener {
            runCatching { startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))) }
        }
        b.pwrHide.setOnClickListener { prefs.pwrWarnHidden = true; render() }
        b.exit.setOnClickListener { if (DeviceAdmin.Kiosk.wanted) askKioskPin() else confirmExit() }
        b.settings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        b.navSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        b.mapRecenter.setOnClickListener { PttService.instance?.let { s -> tripMap?.recenter(s.talkerPos, s.myPos) } }
        b.sosBanner.setOnClickListener { PttService.instance?.let { s -> if (s.sosMine) s.cancelSos() } }
        for (v in listOf(b.replayBtn, b.btnReplayRow, b.navReplay)) v.setOnClickListener { PttService.instance?.requestHistory() }
        b.bottomNav.visibility = if (resources.getBoolean(R.bool.bottom_nav)) View.VISIBLE else View.GONE
        b.bottomNavDivider.visibility = b.bottomNav.visibility
        wireCamera()
    }

    /** Shows the service's state; called on every change. */
    private fun render() {
        val s = PttService.instance
        b.status.text = if (LocalDmrSession.active) LocalDmrSession.status() else s?.status ?: getString(R.string.offline)
        val room = s?.room.orEmpty()
        b.channelBtn.text = when {
            LocalDmrSession.active -> LocalDmrSession.title()
            !s?.joining.isNullOrEmpty() -> getString(R.string.entering_room, s.joining)
            room.isNotEmpty() -> room
            else -> getString(R.string.channel)
        }
        val count = s?.rosterCount ?: 0
        b.roomUsersBtn.text = getString(R.string.room_users_btn, count)
        b.roomUsersBtn.contentDescription =
            if (count == 0) getString(R.string.users_zero) else getString(R.string.users_in_room, count)
        renderPtt(s)
        renderLastHeard(s)
        b.dupBanner.visibility = if (s?.dupMsg != null) View.VISIBLE else View.GONE
        b.dupText.text = getString(R.string.dup_login)
        b.a11yBanner.visibility = if (prefs.a11yWarnHidden || a11yOn) View.GONE else View.VISIBLE
        b.pwrBanner.visibility = if (prefs.pwrWarnHidden || pwrExempt) View.GONE else View.VISIBLE
        b.pwrText.text = getString(R.string.pwr_warn)
        renderGps(s)
        if (s != null && (s.tx != PttService.TX_IDLE || s.keyAt > awakeAt || prefs.wakeOnRx && s.talker != null)) awake()
        renderCamera(s)
        device(s)
    }

    /** The PTT button: offline, on the air, a refusal, who is heard, or ready; and the RX meter. */
    private fun renderPtt(s: PttService?) {
        val (bg, text) = when {
            s == null || !(s.online || LocalDmrSession.active) -> R.drawable.ptt_offline to getString(R.string.ptt_offline)
            s.rfTalking -> R.drawable.ptt_rflink to getString(R.string.state_rf_link)
            s.tx == PttService.TX_ON -> R.drawable.ptt_active to getString(R.string.state_tx)
            s.tx == PttService.TX_WAIT -> R.drawable.ptt_active to "${getString(R.string.state_tx)}…"
            s.floorNote != null -> R.drawable.ptt_away to s.floorNote!!
            s.talker != null -> R.drawable.ptt_rx to "${getString(R.string.state_rx)}\n${s.talker}"
            s.watchRx != null -> R.drawable.ptt_other to "${getString(R.string.state_watch_room)}\n${s.watchRx}"
            else -> R.drawable.ptt_normal to getString(R.string.push_to_talk)
        }
        b.pttButton.setBackgroundResource(bg); b.pttButton.text = text
        val m = b.rxMeter
        m.visibility = if (prefs.rxMeterOn && s?.online == true) View.VISIBLE else View.GONE
        m.tx = s?.tx == PttService.TX_ON
        if (m.tx) { m.signal = -1; m.removeCallbacks(micMeter); m.post(micMeter) }
        else { m.signal = s?.rxSignal ?: -1; m.voice = s?.rxVoice ?: -1 }
        b.muteBadge.text = if (prefs.audioMuted) "🔇" else "🔊"
        // Always there, to mute the speaker; the mic-off mark shows a moderator's mute.
        b.muteBadge.visibility = View.VISIBLE
        b.muteBadge.setCompoundDrawablesRelativeWithIntrinsicBounds(if (s?.modMuted == true) R.drawable.ic_mic_off else 0, 0, 0, 0)
        b.recBadge.visibility = if (s?.recording == true) View.VISIBLE else View.GONE
        val link = when (s?.linkState) {
            "down" -> R.string.link_down_badge; "off" -> R.string.link_off_badge; "wait" -> R.string.link_wait_badge
            else -> 0
        }
        b.linkBadge.visibility = if (link != 0) View.VISIBLE else View.GONE
        if (link != 0) b.linkBadge.setText(link)
    }

    /** The bound PTT key talks like the button; the accessibility service passes it here too, so once per press. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val key = if (::prefs.isInitialized) prefs.pttKey else 0
        if (key != 0 && event.keyCode == key && ::b.isInitialized) {
            if (event.action == KeyEvent.ACTION_DOWN) PttService.instance?.externalPtt(true)
            else if (event.action == KeyEvent.ACTION_UP) PttService.instance?.externalPtt(false)
            return true
        }
        if (::b.isInitialized && boundKey(event)) return true
        return super.dispatchKeyEvent(event)
    }

    /** Last heard (who spoke, how long ago) or the activity log, as prefs.lastHeardMode says. */
    private fun renderLastHeard(s: PttService?) {
        val activity = prefs.lastHeardMode == "activity"
        b.lastHeardTitle.text = if (activity) "Activity log" else getString(R.string.last_heard_title)
        val lines = when {
            LocalDmrSession.active -> LocalDmrSession.heard.map { "${it.src} → TG ${it.dst} · ${ago(it.at)}" }
            s == null -> emptyList()
            activity -> s.activityLog.reversed()
            else -> s.lastHeard.entries.reversed().map { (u, ms) -> "$u · ${ago(ms)}" }
        }
        b.lastHeardList.removeAllViews()
        for (l in lines.ifEmpty { listOf(getString(R.string.last_heard_empty)) }) {
            b.lastHeardList.addView(TextView(this).apply { text = l; setPadding(0, 4, 0, 4) })
        }
    }

    private fun ago(ms: Long): String {
        val min = (System.currentTimeMillis() - ms) / 60_000
        return when {
            min < 1 -> getString(R.string.heard_just_now)
            min < 60 -> getString(R.string.heard_mins, min.toInt())
            else -> getString(R.string.heard_hours, (min / 60).toInt())
        }
    }

    /** The room picker, the local-DMR profiles after the rooms: a picked room is joined, a profile entered. */
    private fun pickRoom() {
        val s = PttService.instance ?: return
        val rooms = s.rooms
        val dmr = LocalDmr.profiles(this)
        if (rooms.isEmpty() && dmr.isEmpty()) return
        val items = rooms + dmr.map { "📶 ${it.name}" }
        Dialogs.showSized(AlertDialog.Builder(this, R.style.RoomDialog)
            .setTitle(R.string.channel)
            .setSingleChoiceItems(ArrayAdapter(this, R.layout.item_compact_choice, items),
                if (LocalDmrSession.active) -1 else rooms.indexOf(s.room)) { d, which ->
                d.dismiss()
                if (which >= rooms.size) LocalDmrSession.enter(this, dmr[which - rooms.size])
                else {
                    LocalDmrSession.leave()
                    if (rooms[which] != s.room) s.joinRoom(rooms[which])
                }
            })
    }

    private fun showRoster() {
        val s = PttService.instance ?: return
        val bld = AlertDialog.Builder(this, R.style.RoomDialog)
            .setTitle(getString(R.string.room_users_desc, s.room))
            .setPositiveButton(android.R.string.ok, null)
        if (s.roster.isEmpty()) bld.setMessage(R.string.users_zero)
        else bld.setAdapter(ArrayAdapter(this, R.layout.item_compact, s.roster.map { if (it in s.muted) "$it 🔇" else it })) { _, i -> s.pcCall(s.roster[i]) }
        Dialogs.showSized(bld)
    }

    private fun confirmExit() {
        if (PttService.instance?.rfLink?.enabled == true) return confirmRfStop()
        Dialogs.showSized(AlertDialog.Builder(this, R.style.RoomDialog)
            .setTitle(R.string.exit_title)
            .setMessage(R.string.exit_confirm)
            .setPositiveButton(R.string.exit_ok) { _, _ -> exitApp() }
            .setNegativeButton(android.R.string.cancel, null))
    }

    /** The user leaves (prefs.userExited): the service stops and the app closes. */
    private fun exitApp() {
        prefs.userExited = true
        stopService(Intent(this, PttService::class.java))
        finishAffinity()
    }

    // ---- new rooms ----

    /** At most hourly, asks the central for this account's rooms; rooms not seen before are offered. */
    private fun checkNewRooms() {
        if (prefs.username.isEmpty() || System.currentTimeMillis() - prefs.roomCheckAtMs < ROOM_CHECK_MS) return
        thread {
            val rooms = PlanClient.fetchRooms(prefs.centralUrl, prefs.username, prefs.password, prefs.deviceId)
                ?: return@thread
            runOnUiThread { if (!isDestroyed) offerNewRooms(rooms) }
        }
    }

    private fun offerNewRooms(rooms: List<PlanClient.RoomItem>) {
        // The first check only learns the rooms there are.
        val first = prefs.roomCheckAtMs == 0L
        prefs.roomCheckAtMs = System.currentTimeMillis()
        val seen = prefs.seenRoomIds + rooms.map { it.key }
        val fresh = rooms.filter { it.key !in prefs.seenRoomIds }
        if (first || fresh.isEmpty()) { prefs.seenRoomIds = seen; return }
        Dialogs.showSized(AlertDialog.Builder(this, R.style.RoomDialog)
            .setTitle(getString(R.string.new_rooms_title, fresh.size))
            .setMessage(fresh.joinToString("\n") { it.room })
            .setPositiveButton(R.string.new_rooms_add) { _, _ -> addRooms(rooms, fresh, seen) }
            .setNegativeButton(R.string.new_rooms_skip) { _, _ -> prefs.seenRoomIds = seen })
    }

    /** Subscribes to the [fresh] rooms beside the ones on, as the room manager saves; the link then reconnects. */
    private fun addRooms(rooms: List<PlanClient.RoomItem>, fresh: List<PlanClient.RoomItem>, seen: Set<String>) {
        val keys = rooms.filter { it.on || it in fresh }.map { it.key }
        thread {
            val ok = PlanClient.saveSubscriptions(prefs.centralUrl, prefs.username, prefs.password, keys, prefs.deviceId)
            runOnUiThread {
                if (!ok) { Toast.makeText(this, R.string.new_rooms_failed, Toast.LENGTH_SHORT).show(); return@runOnUiThread }
                prefs.seenRoomIds = seen
                Toast.makeText(this, getString(R.string.new_rooms_added, fresh.size), Toast.LENGTH_SHORT).show()
                PttService.instance?.connect()
            }
        }
    }

    companion object {
        private const val ROOM_CHECK_MS = 60 * 60 * 1000L
    }

    // ---- bound keys and the idle screen ----
    /** The channel keys step through the rooms; the SOS key asks the SOS confirm. */
    private fun boundKey(e: KeyEvent): Boolean {
        val code = e.keyCode
        if (code == 0 || code !in setOf(prefs.chUpKey, prefs.chDownKey, prefs.sosKey)) return false
        if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) when (code) {
            prefs.chUpKey -> PttService.instance?.stepRoom(1)
            prefs.chDownKey -> PttService.instance?.stepRoom(-1)
            else -> confirmSos()
        }
        return true
    }

    private fun confirmSos() {
        Dialogs.showSized(AlertDialog.Builder(this, R.style.RoomDialog)
            .setTitle(R.string.sos_button)
            .setMessage(R.string.sos_confirm)
            .setPositiveButton(R.string.sos_send) { _, _ -> PttService.instance?.sendSos() }
            .setNegativeButton(android.R.string.cancel, null))
    }

    // prefs.dimIdle dims the screen after this long without use; prefs.dblTapWake then wants two taps.
    private val dimMs = 30_000L
    private val dimLevel = 0.05f
    private val doubleTapMs = 400L
    private var dimmed = false
    private var awakeAt = 0L
    private var lastTapAt = 0L
    private val dim = Runnable { dimmed = true; brightness(dimLevel) }

    private fun brightness(v: Float) { window.attributes = window.attributes.apply { screenBrightness = v } }

    /** In use: full brightness, and the idle wait starts over. */
    private fun awake() {
        awakeAt = System.currentTimeMillis()
        b.root.removeCallbacks(dim)
        if (dimmed) { dimmed = false; brightness(android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) }
        if (prefs.dimIdle) b.root.postDelayed(dim, dimMs)
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        if (::b.isInitialized) awake()
    }

    /** Dimmed, with double-tap wake on: a touch does nothing until a second one follows quickly. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!dimmed || !prefs.dblTapWake) return super.dispatchTouchEvent(ev)
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            if (ev.eventTime - lastTapAt < doubleTapMs) awake()
            lastTapAt = ev.eventTime
        }
        return true
    }

    // ---- GPS, SOS and the trip map ----
    // The talker's and this phone's positions the map last followed.
    private var followed: List<Any?>? = null

    /** The GPS badge while sharing, the SOS banner, and in Trip mode the map. */
    private fun renderGps(s: PttService?) {
        b.gpsBadge.visibility = if (s?.gpsOn == true) View.VISIBLE else View.GONE
        val sos = s?.sosBy
        b.sosBanner.visibility = if (sos != null) View.VISIBLE else View.GONE
        if (sos != null) b.sosBanner.text = s?.sosAckBy?.let { getString(R.string.sos_acked, it) } ?: getString(R.string.sos_sent, sos)
        val map = tripMap
        if (map == null || s == null || b.mapArea.visibility != View.VISIBLE) return
        map.update(s.positions, s.myPos, s.talkerId, prefs.username, s.talkerPos, s.talkerPos != null)
        val now = listOf(s.talkerPos?.toList(), s.myPos?.toList())
        if (now != followed) { followed = now; map.follow(s.talkerPos, s.myPos) }
    }

    // ---- Photos, camera view and PiP ----

    private fun wireCamera() {
        val photo = View.OnClickListener { startActivity(Intent(this, PhotoCaptureActivity::class.java)) }
        b.btnPhoto.setOnClickListener(photo)
        b.navCamera.setOnClickListener(photo)
        b.btnVideo.setOnClickListener { cameraOffer("back") }
        b.btnActionCam.setOnClickListener { cameraOffer("action") }
        b.photoPreviewWrap.setOnClickListener { PttService.instance?.closePhoto() }
        b.pipStop.setOnClickListener { PttService.instance?.pipStop() }
    }

    /** Offers [cam] to the room's view, or stops the one streaming. */
    private fun cameraOffer(cam: String) {
        val s = PttService.instance ?: return
        if (!s.online) return
        if (s.camLive == null) Toast.makeText(this, R.string.cam_room_notice, Toast.LENGTH_SHORT).show()
        s.camToggle(cam)
    }

    /** The camera badge and buttons, a room photo with its countdown, the PiP's live view. */
    private fun renderCamera(s: PttService?) {
        val live = s?.camLive
        b.camBadge.visibility = if (live != null) View.VISIBLE else View.GONE
        b.btnVideo.setText(if (live != null && live != "action") R.string.btn_video_off else R.string.btn_video_on)
        b.btnActionCam.visibility = if (prefs.actionCamUrl.isBlank()) View.GONE else View.VISIBLE
        b.btnActionCam.setText(if (live == "action") R.string.btn_actioncam_on else R.string.btn_actioncam)
        val photo = s?.roomPhoto
        b.photoPreviewWrap.visibility = if (photo != null) View.VISIBLE else View.GONE
        if (photo != null) {
            b.photoPreview.setImageBitmap(photo)
            val left = ((s.roomPhotoUntil - System.currentTimeMillis() + 999) / 1000).toInt().coerceAtLeast(0)
            (b.photoPreviewWrap.getChildAt(1) as TextView).text = getString(R.string.photo_sent_label) + " · " +
                s.roomPhotoBy + "\n" + getString(R.string.photo_close_in, left)
        }
        val pip = s?.pipFrame
        b.pipWrap.visibility = if (pip != null) View.VISIBLE else View.GONE
        if (pip != null) { b.pipImage.setImageBitmap(pip); b.pipImage.rotation = s.pipRot.toFloat() }
    }

    // ---- the central's heartbeat: the update offer, kiosk, obsolete apps ----

    /** Offers the update last stored (the gateway's welcome or the central), keeps lock-task mode while
     *  the policy's kiosk is on, and asks once about each obsolete app installed here. */
    private fun device(s: PttService?) {
        Updater.maybeUpdate(this, prefs.otaCode, prefs.otaName.ifBlank { null }, prefs.otaUrl, force = false)
        val locked = getSystemService(ActivityManager::class.java).lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
        if (DeviceAdmin.Kiosk.wanted != locked) runCatching { if (locked) stopLockTask() else startLockTask() }
        s?.obsolete?.firstOrNull { it.first !in prefs.obsoleteAsked && installed(it.first) }?.let { askObsolete(it.first, it.second) }
    }

    private fun installed(pkg: String) = runCatching { packageManager.getPackageInfo(pkg, 0) }.isSuccess

    private fun askObsolete(pkg: String, label: String) {
        prefs.obsoleteAsked = prefs.obsoleteAsked + pkg
        Dialogs.showSized(AlertDialog.Builder(this, R.style.RoomDialog)
            .setTitle(R.string.obsolete_title)
            .setMessage(getString(R.string.obsolete_msg, label))
            .setPositiveButton(R.string.obsolete_remove) { _, _ -> removeObsolete(pkg) }
            .setNegativeButton(R.string.obsolete_keep, null))
    }

    /** Hides [pkg] where this app is the device owner, else opens its uninstall. */
    private fun removeObsolete(pkg: String) {
        if (!DeviceAdmin.isOwner(this)) {
            runCatching { startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg"))) }
                .onFailure { Toast.makeText(this, R.string.obsolete_failed, Toast.LENGTH_LONG).show() }
            return
        }
        val hidden = DeviceAdmin.hidePackage(this, pkg, true)
        Toast.makeText(this, if (hidden) R.string.obsolete_hidden else R.string.obsolete_failed, Toast.LENGTH_LONG).show()
    }

    /** Exit in kiosk mode: the policy's PIN first; a wrong one keeps the app. */
    private fun askKioskPin() {
        val pin = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD; hint = "PIN"
        }
        Dialogs.showSized(AlertDialog.Builder(this, R.style.RoomDialog)
            .setTitle(R.string.kiosk_pin)
            .setView(pin)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (DeviceAdmin.Kiosk.unlocks(pin.text.toString())) { runCatching { stopLockTask() }; confirmExit() }
                else Toast.makeText(this, R.string.kiosk_pin_wrong, Toast.LENGTH_LONG).show()
            }
            .setNegativeButton(android.R.string.cancel, null))
    }

    // ---- RF link ----
    /** Exit while the RF link runs: the link is switched off on the way out, or the app stays. */
    private fun confirmRfStop() {
        Dialogs.showSized(AlertDialog.Builder(this, R.style.RoomDialog)
            .setTitle(R.string.rf_stop_title)
            .setMessage(R.string.rf_stop_msg)
            .setPositiveButton(R.string.rf_stop_yes) { _, _ ->
                PttService.instance?.let { it.rfLink?.stop(); it.bridgeArm(false) }
                exitApp()
            }
            .setNegativeButton(R.string.rf_stop_no, null))
    }
}
