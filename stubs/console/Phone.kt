// Stand-in for the phone: it does, under Robolectric, what Android and the user's fingers do for
// the app. It starts the launcher activity, then the activities and services the app asks
// Android to start (Robolectric records those requests), always works on the topmost activity,
// and reads the screen back as text. Its network reaches servers.example on this machine
// (servers.DmrList).
package console

import android.accessibilityservice.AccessibilityService
import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothAssignedNumbers
import android.bluetooth.BluetoothHeadset
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.hardware.Camera
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.vibrator.VibrationEffectSegment
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Checkable
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.security.KeyStore
import java.security.Permission
import java.time.Duration
import java.util.WeakHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers
import servers.DmrList

class Phone {
    private val app = RuntimeEnvironment.getApplication()
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var toastsSeen = 0
    private var held: View? = null

    init {
        network()
        mic(ShortArray(0)); SimShadow.card = null; SimShadow.replies.clear(); Radio.reset(); mediaPlayer()
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Gallery())
        PackageShadow.sign(app)
    }

    companion object {
        /** The port on 127.0.0.1 through which this machine serves servers.example (servers.DmrList): 8767, as
         *  servers.Servers starts it, or a test's. */
        @Volatile var serversExample = 8767
        private var routed = false

        /**
         * The phone's network: servers.example is reached through [serversExample] on this machine, as through a
         * proxy, and HTTPS trusts its certificate (a certificate the phone was given).
         */
        @Synchronized private fun network() {
            if (routed) return
            routed = true
            val direct = ProxySelector.getDefault()
            ProxySelector.setDefault(object : ProxySelector() {
                override fun select(uri: URI): List<Proxy> = if (uri.host != "servers.example") direct.select(uri)
                    else listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", serversExample)))
                override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) = direct.connectFailed(uri, sa, ioe)
            })
            val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("servers.example", DmrList.cert) }
            val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tm.trustManagers, null) }.socketFactory)
        }
    }

    /** The activity on top, or null once the app has closed. */
    val top: Activity? get() = activities.lastOrNull()?.get()

    /** The dialog showing over the top activity, if any: the newest still showing (one over another
     *  closes first), not one left by an activity under it or closed. */
    val dialog: Dialog? get() = ShadowDialog.getShownDialogs().lastOrNull { d ->
        d.isShowing && generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.none { it is Activity && it !== top }
    }

    fun service(name: String): Service? = services.values.map { it.get() }.firstOrNull { it.javaClass.simpleName == name }

    /** Starts the launcher activity, as tapping the app's icon does. */
    fun launch() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity")
        startActivity(intent)
        pump()
    }

    /** Runs one console command and returns the screen as it is afterwards. */
    fun exec(line: String): String {
        val words = line.trim().split(Regex("\\s+"), limit = 3)
        val arg = line.trim().substringAfter(' ', "").trim()
        val note = when (words[0]) {
            "", "screen" -> { waitMs(0); "" }
            "tap" -> { tap(find(arg)); "" }
            "long" -> { longPress(find(arg)); "" }
            "hold" -> { hold(find(arg)); "" }
            "release" -> { release(); "" }
            "type" -> { type(find(words.getOrElse(1) { "" }), words.getOrElse(2) { "" }.replace("\\n", "\n")); "" }
            "slide" -> { slide(words[1].toInt(), words.getOrNull(2)); "" }
            "key" -> { key(words[1].toInt(), words.getOrNull(2)?.toLong() ?: 0); "" }
            "back" -> { back(); "" }
            "a11ykey" -> { a11yKey(words[1].toInt(), words.getOrNull(2)?.toLong() ?: 0); "" }
            "broadcast" -> { broadcast(arg); "" }
            "btptt" -> { btPtt(words.getOrNull(1)?.toLong() ?: 0); "" }
            "power" -> { power(); "" }
            "wait" -> { waitMs(words[1].toLong()); "" }
            "png" -> { png(File(arg)); "wrote $arg\n" }
            "mic" -> { mic(File(arg)); "microphone: $arg\n" }
            "speaker" -> { speaker(File(arg)); "speaker → $arg\n" }
            "owner" -> { owner(arg != "off"); "device owner: ${if (arg != "off") "on" else "off"}\n" }
            "app" -> { installApp(arg); "installed: $arg\n" }
            "installer" -> installer()
            "sim" -> { sim(words[1], words[2].substringBefore(' '), words[2].substringAfter(' ', "")); "" }
            "ussd" -> { ussd(words[1], words.getOrElse(2) { "" }); "" }
            "allow" -> { allow(); "" }
            "gps" -> { gps(words[1].toDouble(), words[2].toDouble()); "" }
            "camera" -> { camera(File(arg)); "camera: $arg\n" }
            "pick" -> { pick(File(arg)); "picked: $arg\n" }
            "radio" -> { if (arg.isNotEmpty()) Radio.fit(File(arg)); "radio: ${Radio.dir}, module on ${Radio.port}, channel ${Radio.channel ?: "not set"}\n" }
            else -> "? commands: screen | tap X | long X | hold X | release | type X TEXT | slide N [X] | key CODE [MS] | back | a11ykey CODE [MS] | broadcast ACTION | btptt [MS] | power | wait MS | png FILE | mic WAV | speaker WAV | sim OPERATOR ICCID [NUMBER] | ussd CODE [TEXT] | allow | gps LAT LON | camera IMAGE | pick FILE | owner on|off | app PKG | installer | radio DIR | quit\n"
        }
        return note + screen()
    }

    // ---- what the user does ----

    /**
     * A visible view whose id name, text or (a field's) placeholder is [what], else a field whose
     * placeholder or a view whose text holds it, in the dialog when one shows.
     */
    fun find(what: String): View {
        val roots = listOfNotNull(dialog?.window?.decorView, top?.window?.decorView)
        for (root in roots) {
            val all = visible(root)
            (all.firstOrNull { idName(it) == what } ?: all.firstOrNull { (it as? TextView)?.text?.toString() == what }
                ?: all.firstOrNull { (it as? EditText)?.hint?.toString() == what }
                ?: all.firstOrNull { (it as? EditText)?.hint?.toString()?.contains(what) == true }
                ?: all.firstOrNull { (it as? TextView)?.text?.toString()?.contains(what) == true })?.let { return it }
        }
        error("no view '$what' on screen")
    }

    fun tap(v: View) = act {
        // An item of a list; a spinner's shown item is tapped as the spinner, which opens it.
        val list = v.parent as? AbsListView
        if (list != null) list.performItemClick(v, list.getPositionForView(v), list.getItemIdAtPosition(list.getPositionForView(v)))
        else { touch(v, MotionEvent.ACTION_DOWN); touch(v, MotionEvent.ACTION_UP) }
    }

    fun longPress(v: View) = act { clickable(v).performLongClick() }

    /** A finger on [v] lands on its nearest clickable parent when [v] itself is not clickable. */
    private fun clickable(v: View): View = if (v.isClickable || v.parent !is View) v else clickable(v.parent as View)

    /** Finger down on [v]; [release] lifts it. */
    fun hold(v: View) = act { touch(v, MotionEvent.ACTION_DOWN); held = v }

    fun release() = act { held?.let { touch(it, MotionEvent.ACTION_UP) }; held = null }

    /**
     * A finger on the middle of [v], scrolled into sight, as its window's touch dispatch hands it on: the
     * activity's (which sees every touch first) or the dialog's. A frame passes first, so the finger lands on
     * the screen as it is drawn.
     */
    private fun touch(v: View, action: Int) {
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
        v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true)
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val t = SystemClock.uptimeMillis()
        val e = MotionEvent.obtain(t, t, action, at[0] + v.width / 2f, at[1] + v.height / 2f, 0)
        val d = dialog
        if (d != null && v.rootView === d.window?.decorView) d.dispatchTouchEvent(e) else top?.dispatchTouchEvent(e)
    }

    fun type(v: View, text: String) = act { (v as EditText).setText(text) }

    /** Drags the slider [what] (its id name), else the slider of the dialog showing, to position [pos] (0 = its start). */
    fun slide(pos: Int, what: String? = null) = act { (what?.let { find(it) as SeekBar } ?: seekBar()).progress = pos }

    /** The slider of the dialog showing. */
    fun seekBar(): SeekBar {
        fun find(v: View): SeekBar? = v as? SeekBar
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(dialog?.window?.decorView ?: error("no dialog")) ?: error("no slider on screen")
    }

    /** Presses hardware key [code], holds it [holdMs] while the app runs, releases it. */
    fun key(code: Int, holdMs: Long = 0) = act {
        dispatch(KeyEvent(KeyEvent.ACTION_DOWN, code))
        holdFor(holdMs)
        dispatch(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    fun back() = key(KeyEvent.KEYCODE_BACK)

    /** Between a press and its release: [holdMs] while the app runs, else what is due now. */
    private fun holdFor(holdMs: Long) = if (holdMs > 0) waitMs(holdMs) else pump()

    // ---- keys, broadcasts and the headset, as Android hands them to the app ----
    private var a11y: AccessibilityService? = null
    private var screenOn = true

    /** Key [code] as the enabled accessibility service gets it (Android starts the service first). */
    fun a11yKey(code: Int, holdMs: Long = 0) = act {
        val svc = a11y ?: Robolectric.buildService(Class.forName("co.meltalio.pocptt.PttAccessibilityService")
            .asSubclass(AccessibilityService::class.java)).create().get().also { a11y = it }
        val onKey = AccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }
        // A key the service does not consume goes on to the app on screen.
        fun send(e: KeyEvent) { if (onKey.invoke(svc, e) != true && screenOn) dispatch(e) }
        send(KeyEvent(KeyEvent.ACTION_DOWN, code))
        holdFor(holdMs)
        send(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** A broadcast intent with [action], as another app or the handset's firmware sends it. */
    fun broadcast(action: String) = act { app.sendBroadcast(Intent(action)) }

    /** A connected Bluetooth headset's PTT button, held [holdMs]: its vendor AT command +XEVENT TALK,1 / TALK,0. */
    fun btPtt(holdMs: Long = 0) = act {
        shadowOf(app.getSystemService(AudioManager::class.java)).setIsBluetoothScoAvailableOffCall(true)
        fun talk(n: Int) = app.sendBroadcast(Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
            .addCategory("${BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY}.${BluetoothAssignedNumbers.PLANTRONICS}")
            .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD, "+XEVENT")
            .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, arrayOf<Any>("TALK", n)))
        talk(1)
        holdFor(holdMs)
        talk(0)
    }

    private var woke: PowerManager.WakeLock? = null

    /** A wake lock the app took that wakes the device turns the screen on, as Android does. */
    private fun wakeLock() {
        val w = ShadowPowerManager.getLatestWakeLock() ?: return
        if (w === woke || !w.isHeld) return
        woke = w
        if (!screenOn && ReflectionHelpers.getField<Int>(w, "mFlags") and PowerManager.ACQUIRE_CAUSES_WAKEUP != 0) power()
    }

    /** The power key: the screen goes off (the app's activity stops) or on again. */
    fun power() = act {
        screenOn = !screenOn
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(screenOn)
        activities.lastOrNull()?.let { c -> runCatching { if (screenOn) c.restart().start().resume() else c.pause().stop() } }
    }

    private fun dispatch(e: KeyEvent) {
        val d = dialog
        if (d != null) d.dispatchKeyEvent(e) else top?.dispatchKeyEvent(e)
    }

    /** Lets [ms] pass, in real time too, while the main looper runs: network replies land then. */
    fun waitMs(ms: Long) = act {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        while (last < end) {
            Thread.sleep(10)
            // The app's clock moves as far as the real one did.
            val t = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t - last))
            last = t
            pump()
        }
    }

    /** Runtime.exit from the app ends its process, not the phone. */
    private class ProcessExit : SecurityException()
    @Suppress("DEPRECATION")
    private object NoExit : SecurityManager() {
        val acting = ThreadLocal<Boolean>()
        override fun checkPermission(perm: Permission) {}
        override fun checkPermission(perm: Permission, context: Any?) {}
        override fun checkExit(status: Int) { if (acting.get() == true) throw ProcessExit() }
    }

    /** Runs what the user does, then what Android does about it. */
    @Suppress("DEPRECATION")
    private fun act(block: () -> Unit) {
        if (System.getSecurityManager() !== NoExit) runCatching { System.setSecurityManager(NoExit) }
        val outer = NoExit.acting.get() == true
        NoExit.acting.set(true)
        try { block(); pump() }
        catch (e: ProcessExit) { if (outer) throw e; restart() }
        finally { if (!outer) NoExit.acting.set(false) }
    }

    /** The process died: everything closes, then the alarms it left fire (an app relaunching itself). */
    private fun restart() {
        quit()
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        while (true) {
            val a = am.nextScheduledAlarm ?: break
            a.operation?.let { shadowOf(it).savedIntent }?.let { startActivity(it) }
        }
        pump()
    }

    // ---- microphone and speaker ----

    /**
     * The microphone: each time the app opens it, [wav] (16 kHz mono pcm16) plays from its start,
     * in real time as a microphone delivers it, then silence. Before any WAV is set: silence alone.
     */
    fun mic(wav: File) = mic(Wav.read(wav))

    private fun mic(pcm: ShortArray) {
        // Robolectric asks for the source on every read: one per AudioRecord, kept here.
        val sources = WeakHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
        ShadowAudioRecord.setSourceProvider { rec -> synchronized(sources) { sources.getOrPut(rec) {
            object : ShadowAudioRecord.AudioRecordSource {
                var pos = 0; var t0 = 0L
                override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                    if (t0 == 0L) t0 = System.nanoTime()
                    for (i in 0 until size) a[off + i] = if (pos + i < pcm.size) pcm[pos + i] else 0
                    pos += size
                    val due = t0 + pos * 1_000_000_000L / 16000 - System.nanoTime()
                    if (due > 0) Thread.sleep(due / 1_000_000, (due % 1_000_000).toInt())
                    return size
                }
            }
        } } }
    }

    private var speakerOut: Wav.Writer? = null
    private val speakerTap = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> speakerOut?.append(data) }

    /** What the speaker plays from now on goes to [wav]. */
    fun speaker(wav: File) {
        speakerOut?.close()
        speakerOut = Wav.Writer(wav)
        ShadowAudioTrack.removeAudioDataListener(speakerTap)
        ShadowAudioTrack.addAudioDataListener(speakerTap)
    }

    // ---- location ----

    /** The phone is now at [lat], [lon]: a fix from the GPS and from the network. */
    fun gps(lat: Double, lon: Double) = act {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) lm.simulateLocation(Location(p).apply {
            latitude = lat; longitude = lon; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * MediaPlayer: the URL the app sets is fetched then; a WAV file (16 kHz mono pcm16) goes to the
     * speaker as playback starts, and a failed fetch ends in the player's error as preparing it
     * does on a device. A call in a state the player does not allow errs as on a device, too.
     */
    private fun mediaPlayer() {
        val players = java.util.Collections.newSetFromMap(WeakHashMap<ShadowMediaPlayer, Boolean>())
        val played = java.util.Collections.newSetFromMap(WeakHashMap<MediaPlayer, Boolean>())
        ShadowMediaPlayer.setCreateListener { _, s -> players += s; s.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        ShadowMediaPlayer.setMediaInfoProvider { ds ->
            val url = ReflectionHelpers.getField<String>(ds, "dataSource")
            val pcm = runCatching {
                Wav.read(URL(url).openConnection().apply { connectTimeout = 3000; readTimeout = 3000 }.getInputStream().use { it.readBytes() })
            }.getOrNull()
            if (pcm == null) ShadowMediaPlayer.MediaInfo(0, -1).also {
                Handler(Looper.getMainLooper()).post {
                    players.filter { it.dataSource == ds && it.state == ShadowMediaPlayer.State.PREPARING }
                        .forEach { it.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO) }
                }
            } else ShadowMediaPlayer.MediaInfo(pcm.size / 16, 0).apply {
                // Offset 0 is where playback starts, and only later events run. Robolectric posts the
                // first one twice when start() is called from onPrepared: a player plays once.
                scheduleEventAtOffset(1) { mp, _ -> if (played.add(mp)) speakerOut?.append(Wav.bytes(pcm)) }
                // Kept: the player asks again while it prepares and plays.
                ShadowMediaPlayer.addMediaInfo(ds, this)
            }
        }
    }

    /** Draws the screen (and a showing dialog over it) into a PNG. */
    fun png(file: File) {
        val root = top?.window?.decorView ?: error("nothing on screen")
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        root.draw(c)
        dialog?.window?.decorView?.let { d ->
            c.save(); c.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f); d.draw(c); c.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // ---- SIM and permissions ----

    /** A SIM of [operator] (MCC+MNC, e.g. 52001) with [iccid] and line number [number] ("" = none) in the phone. */
    fun sim(operator: String, iccid: String, number: String) = act { SimShadow.card = SimShadow.Card(operator, iccid, number) }

    /** The carrier answers USSD [code] with [text]; an empty [text] makes it refuse the code. */
    fun ussd(code: String, text: String) { if (text.isEmpty()) SimShadow.replies.remove(code) else SimShadow.replies[code] = text }

    /** Answers the permission request of the top activity with Allow, as the user does on Android's prompt. */
    fun allow() = act {
        val a = top ?: return@act
        val req = shadowOf(a).lastRequestedPermission ?: return@act
        val perms = req.requestedPermissions
        shadowOf(app).grantPermissions(*perms)
        a.onRequestPermissionsResult(req.requestCode, perms, IntArray(perms.size) { PackageManager.PERMISSION_GRANTED })
    }

    // ---- what Android does ----

    /** Runs posted work, then starts / stops what the app asked for and closes finished activities. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        wakeLock()
        showCamera()
        val sa = shadowOf(app)
        while (true) {
            val i = sa.nextStartedActivity ?: break
            startActivity(i)
        }
        while (true) {
            val i = sa.nextStartedService ?: break
            val name = i.component?.className ?: continue
            val sc = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, i).create()
            }
            sc.withIntent(i).startCommand(0, 1)
        }
        while (true) {
            val i = sa.nextStoppedService ?: break
            services.remove(i.component?.className)?.destroy()
        }
        services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach { services.remove(it.key)?.destroy() }
        var closed = false
        for (c in activities.toList()) if (c.get().isFinishing) {
            activities.remove(c); closed = true
            runCatching { c.pause().stop().destroy() }
        }
        if (closed) activities.lastOrNull()?.let { runCatching { it.restart().start().resume() } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun startActivity(i: Intent) {
        if (i.action == Intent.ACTION_OPEN_DOCUMENT) fileRequest = i
        val name = i.component?.className ?: run { if (i.action != PackageManager.ACTION_REQUEST_PERMISSIONS) opened += i; return }
        // As Android does: an activity the manifest does not declare is not found.
        app.packageManager.resolveActivity(i, 0) ?: throw android.content.ActivityNotFoundException("no activity $name in the manifest")
        if (i.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            activities.forEach { runCatching { it.pause().stop().destroy() } }; activities.clear()
        }
        val below = activities.lastOrNull()
        runCatching { below?.pause() }
        @Suppress("UNCHECKED_CAST")
        activities += Robolectric.buildActivity(Class.forName(name) as Class<Activity>, i).setup()
        runCatching { below?.stop() }
    }

    /** The app's file request (ACTION_OPEN_DOCUMENT), until [pick] answers it. */
    private var fileRequest: Intent? = null

    /** Answers the file request of the screen on top with [file], as picking it in Android's file picker does. */
    fun pick(file: File) = act {
        val i = fileRequest ?: error("no file asked for")
        fileRequest = null
        shadowOf(top ?: error("no screen")).receiveResult(i, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
    }

    /** Stops the app's services and activities. */
    fun quit() {
        speakerOut?.close(); speakerOut = null
        activities.reversed().forEach { runCatching { it.pause().stop().destroy() } }; activities.clear()
        services.values.forEach { runCatching { it.destroy() } }; services.clear()
    }

    // ---- reading the screen ----

    fun screen(): String {
        val sb = StringBuilder()
        for (t in shadowOf(app).shownToasts.drop(toastsSeen)) sb.append("toast: ").append(toastText(t)).append('\n')
        toastsSeen = shadowOf(app).shownToasts.size
        // The tones the app started since the last look, and its vibration (Robolectric keeps the last one's parts).
        val tones = ShadowToneGenerator.getPlayedTones()
        for (t in tones.drop(tones.indexOfFirst { it === lastTone } + 1))
            sb.append("tone: ").append(toneName(t.type())).append(", ").append(t.duration().toMillis()).append(" ms\n")
        lastTone = tones.lastOrNull() ?: lastTone
        val buzz = ReflectionHelpers.getStaticField<MutableList<VibrationEffectSegment>>(ShadowVibrator::class.java, "vibrationEffectSegments")
        if (buzz.isNotEmpty()) sb.append("vibration: ").append(buzz.sumOf { it.duration }).append(" ms\n")
        buzz.clear()
        for (i in opened) sb.append("opened: ").append(i.action).append(' ').append(i.dataString ?: "").append('\n')
        opened.clear()
        val a = top ?: return sb.append("(app closed)\n").toString()
        // The window's own brightness below full (0..1) is the screen dimmed.
        val dim = a.window.attributes.screenBrightness.let { it >= 0 && it < 1 }
        sb.append("== ").append(a.javaClass.simpleName).append(" == screen ")
            .append(if (!screenOn) "off" else if (dim) "on, dimmed" else "on").append('\n')
        visible(a.window.decorView).forEach { line(it)?.let { l -> sb.append(l).append('\n') } }
        dialog?.let { d ->
            sb.append("-- dialog --\n")
            visible(d.window!!.decorView).forEach { line(it)?.let { l -> sb.append("  ").append(l).append('\n') } }
        }
        return sb.toString()
    }

    private var lastTone: ShadowToneGenerator.Tone? = null

    private fun toneName(type: Int): String = ToneGenerator::class.java.fields
        .firstOrNull { it.name.startsWith("TONE_") && it.getInt(null) == type }?.name ?: "tone $type"

    private fun toastText(t: Toast): String =
        runCatching { ReflectionHelpers.getField<String>(shadowOf(t), "text") }.getOrNull() ?: ""

    private fun visible(root: View): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    private fun idName(v: View): String? =
        if (v.id == View.NO_ID) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    private fun line(v: View): String? {
        val id = idName(v)
        // An empty field shows its placeholder in brackets; a switch shows even without text.
        val text = (v as? TextView)?.text?.toString()?.replace('\n', '⏎')
            ?.ifEmpty { (v as? EditText)?.hint?.let { "($it)" } ?: "" }
            ?: v.contentDescription?.toString()   // a picture (a badge) shows what it stands for
        if (text.isNullOrEmpty() && v !is Checkable && (id == null || v !is TextView)) return null
        val check = if (v is Checkable) (if (v.isChecked) " [x]" else " [ ]") else ""
        return "${id?.let { "[$it] " } ?: ""}${v.javaClass.simpleName}$check: ${text ?: ""}"
    }

    // ---- camera and gallery ----

    /** The phone's shared storage: a picture the app saves to MediaStore lands in RELATIVE_PATH/DISPLAY_NAME here. */
    val storage = File("target/phone")

    private inner class Gallery : ContentProvider() {
        private var n = 0
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val f = File(storage, "${values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)}/${values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)}")
            val u = Uri.withAppendedPath(uri, "${++n}")
            shadowOf(app.contentResolver).registerOutputStreamSupplier(u) { f.parentFile?.mkdirs(); FileOutputStream(f) }
            return u
        }
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private var cameraImage: Bitmap? = null
    private var cameraShownAt = 0L

    /**
     * The camera: from now on the phone's back and front cameras see [image] (JPEG or PNG), and
     * the app may use them (the user allowed it).
     */
    @Suppress("DEPRECATION")
    fun camera(image: File) {
        cameraImage = image.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: error("not an image: $image")
        ShadowCamera.clearCameraInfo()
        for ((id, facing) in listOf(0 to Camera.CameraInfo.CAMERA_FACING_BACK, 1 to Camera.CameraInfo.CAMERA_FACING_FRONT))
            ShadowCamera.addCameraInfo(id, Camera.CameraInfo().also { it.facing = facing; it.orientation = 0 })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /** Each camera showing a preview gets the image, as NV21 at its preview size, every 100 ms. */
    @Suppress("DEPRECATION")
    private fun showCamera() {
        val img = cameraImage ?: return
        val t = System.currentTimeMillis()
        if (t - cameraShownAt < 100 || CameraShadow.previewing.isEmpty()) return
        cameraShownAt = t
        for (c in CameraShadow.previewing) {
            val size = c.previewSize()
            c.invokePreviewCallback(nv21(Bitmap.createScaledBitmap(img, size.width, size.height, true)))
        }
    }

    private fun nv21(b: Bitmap): ByteArray {
        val w = b.width; val h = b.height
        val px = IntArray(w * h).also { b.getPixels(it, 0, w, 0, 0, w, h) }
        val out = ByteArray(w * h * 3 / 2)
        for (y in 0 until h) for (x in 0 until w) {
            val p = px[y * w + x]; val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val bl = p and 0xFF
            out[y * w + x] = (((66 * r + 129 * g + 25 * bl + 128) shr 8) + 16).toByte()
            if (y % 2 == 0 && x % 2 == 0) {
                val i = w * h + (y / 2) * w + x
                out[i] = (((112 * r - 94 * g - 18 * bl + 128) shr 8) + 128).toByte()
                out[i + 1] = (((-38 * r - 74 * g + 112 * bl + 128) shr 8) + 128).toByte()
            }
        }
        return out
    }

    // ---- device owner, other apps, the package installer ----

    /** Intents for other apps (a link, an uninstall, the system installer), shown once on the screen. */
    private val opened = ArrayList<Intent>()
    /** What the package installer did with the sessions the app handed it. */
    private val installs = ArrayList<String>().also { log ->
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) { log += "session $id: created" }
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) { log += "session $id: ${if (success) "installed" else "failed"}" }
        })
    }

    /** Makes the app the device owner (Robolectric's DevicePolicyManager), or no longer. */
    fun owner(on: Boolean) = act {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(if (on) ComponentName(app.packageName, "com.telsavio.pocptt.AdminReceiver") else null)
    }

    /** Another app, known by its package name only, is installed on the phone. */
    fun installApp(pkg: String) = act {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
    }

    /** What the package installer was handed, session by session. */
    fun installer(): String {
        pump()
        return installs.joinToString("") { "installer: $it\n" }.ifEmpty { "installer: nothing handed\n" }
    }
}
