package com.telsavio.pocptt

import android.app.AppOpsManager
import android.content.res.Configuration
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatDelegate
import com.telsavio.pocptt.audio.RogerBeep
import console.Phone
import console.Wav
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** The advanced settings screen, opened from the settings screen, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class AdvancedSettingsTest : AppTest() {
    private val dir = File("target/advanced-test").apply { mkdirs() }
    private fun tap(what: String) = phone.tap(phone.find(what))
    private fun type(field: String, text: String) = phone.type(phone.find(field), text)
    private fun shows(s: String) = until(s) { phone.screen().contains(s) }
    private fun assertShows(vararg s: String) { val sc = phone.screen(); for (x in s) assertTrue(sc, sc.contains(x)) }

    @Test
    fun serversAreSetAndTheServiceReconnectsWithEach() {
        login("alice", "alice123")
        prefs.centralUrl = "http://127.0.0.1:1"   // no central answers
        phone.openAdvanced()
        tap("เซิร์ฟเวอร์")
        // A blank signalling URL is the default one, not "".
        tap("เซิร์ฟเวอร์สัญญาณ"); type("wss://…/ws", " "); tap("บันทึก")
        assertEquals(Prefs.DEFAULT_URL, prefs.serverUrl)
        tap("เซิร์ฟเวอร์สัญญาณ")
        assertUriField("wss://…/ws")
        type("wss://…/ws", servers.gatewayUrl); tap("บันทึก")
        online()
        assertEquals(3, svc.rooms.size)   // alice's rooms, through the signalling URL

        // Two gateways (and a line without a URL, left out): the first one's account logs in.
        tap("เกตเวย์นอกศูนย์")
        type("ชื่อ | wss://… | user | pass", "ทีม | ${servers.gatewayUrl} | bob | bob123\nสำรอง | ${servers.gatewayUrl} | alice | alice123\nไม่มี URL")
        tap("บันทึก")
        until("bob's rooms") { svc.online && svc.rooms.size == 2 }

        // The central's plan comes before the off-central gateways: alice again.
        tap("ศูนย์กลาง")
        assertUriField("https://central.example")
        type("https://central.example", servers.centralUrl); tap("บันทึก")
        until("alice's plan") { svc.online && svc.rooms.size == 3 }
        assertShows("TextView: ${servers.centralUrl}", "TextView: 2", "TextView: ${servers.gatewayUrl}")
    }

    /** The field with placeholder [hint] opens a text keyboard for URLs. */
    private fun assertUriField(hint: String) =
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, (phone.find(hint) as EditText).inputType)

    @Test
    fun modePttTalkAndSoundSettingsShowTheirValuesAndAreStored() {
        login("alice", "alice123")
        phone.openAdvanced()
        online()
        tap("โหมดใช้งาน"); tap("Trip")
        assertShows("TextView: Trip")
        tap("ปุ่ม PTT ขั้นสูง"); tap("โหมดปุ่มพูด"); tap(Prefs.PTT_MODE_LABELS[1])
        assertShows("TextView: ${Prefs.PTT_MODE_LABELS[1]}")
        phone.back()
        tap("เสียงพูด")
        tap("เวลาพูดสูงสุด (TOT)"); tap("90 วินาที")
        tap("ความดังไมค์"); phone.seekBar().progress = 70
        assertEquals(70, prefs.micGainLevel)   // live, before OK
        tap("OK")
        assertShows("TextView: 90 วินาที", "TextView: 70%")
        phone.back()

        tap("เสียงแจ้ง"); tap("เสียงท้ายคีย์")
        tap("จังหวะที่ให้ดัง"); tap(Prefs.BEEP_MODE_LABELS[Prefs.BEEP_EOT]); tap("OK")
        tap("ความดัง"); phone.seekBar().progress = 80; tap("OK")
        val out = File(dir, "speaker.wav").also { phone.speaker(it) }
        tap("โทนเสียง"); tap(RogerBeep.TONE_LABELS[2])
        phone.waitMs(500)
        val want = RogerBeep.pcm(2, 80)
        assertArrayEquals(want, Wav.read(out).copyOf(want.size))   // the tone's preview at the volume set
        tap("OK")
        assertShows("TextView: ${Prefs.BEEP_MODE_LABELS[Prefs.BEEP_EOT]}", "TextView: ${RogerBeep.TONE_LABELS[2]}", "TextView: 80%")
        phone.back()
        tap("ความดังเสียงแจ้งเตือน"); phone.seekBar().progress = 40; tap("OK")
        tap("เสียงพร้อมใช้งาน"); tap("เสียงประกาศของห้อง")
        assertShows("TextView: ${Prefs.BEEP_MODE_LABELS[Prefs.BEEP_EOT]}", "TextView: 40%")
        assertEquals(listOf(Prefs.ACTION_TRIP, 1, 90, 70, Prefs.BEEP_EOT, 2, 80, 40, false, false),
            listOf(prefs.actionMode, prefs.pttMode, prefs.totSec, prefs.micGainLevel, prefs.rogerBeepMode,
                prefs.rogerBeepTone, prefs.rogerBeepVol, prefs.alertVolPct, prefs.readyChimeOn, prefs.announcementsOn))

        // Closing the screen sends the TOT and mic gain to the gateway; the main screen shows the Trip map.
        phone.back(); phone.back(); phone.back()
        assertTrue(phone.top is MainActivity)
        assertEquals(View.VISIBLE, view(R.id.mapArea).visibility)
        val cfg = aliceConfig()
        assertEquals(listOf(90, 70), listOf(cfg.getInt("tot"), cfg.getInt("mic_gain")))
    }

    @Test
    fun themeAndScreenTimeoutApplyAndTheOsTimeoutShows() {
        val app = RuntimeEnvironment.getApplication()
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 600_000)
        val act = phone.openAdvanced()
        // A page opens at its top, however far down the list before it was.
        val scroll = act.findViewById<View>(R.id.rows).parent as ScrollView
        scroll.scrollTo(0, 10_000)
        tap("หน้าจอ")
        assertEquals(0, scroll.scrollY)
        assertShows("TextView: 10 นาที")   // the system's own timeout

        // The screen comes back in the dark theme.
        tap("ธีม"); tap("มืด")
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.themeMode)
        assertEquals(Configuration.UI_MODE_NIGHT_YES, phone.top!!.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)

        // Without the write permission, a timeout shorter than the system's asks for it.
        fun writeSettings(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, mode)
        writeSettings(AppOpsManager.MODE_IGNORED)
        tap("หน้าจอ")
        tap("ดับจอเมื่อว่าง"); tap("1 นาที")
        assertShows("แก้ไขการตั้งค่าระบบ")
        tap("เปิดหน้าตั้งค่า")
        writeSettings(AppOpsManager.MODE_ALLOWED)
        tap("ดับจอเมื่อว่าง"); tap("2 นาที")
        assertEquals(120_000, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT))
        assertShows("TextView: 2 นาที")
    }

    @Test
    fun wakeOnRxSwitchedOffLeavesTheScreenOffForBobsTalk() {
        login("alice", "alice123")
        phone.openAdvanced()
        online()
        tap("หน้าจอ"); tap("เปิดจอเมื่อมีเสียงเข้า")
        assertFalse(prefs.wakeOnRx)
        phone.power()
        val bob = bobJoined()
        bob.send(com.telsavio.pocptt.net.Protocol.ptt(true))
        until("bob heard") { svc.talker != null }
        assertEquals(null, ShadowPowerManager.getLatestWakeLock())
    }

    @Test
    fun densityRowShowsTheDisplayAndKeepsAChoiceWhereAllowed() {
        val act = phone.openAdvanced()
        tap("หน้าจอ")
        assertShows("TextView: ${DisplayDensity.current(act)} dpi · ${DisplayDensity.currentSize(act)}")
        tap("ความหนาแน่นจอ"); tap("82 dpi")
        assertShows("toast: ต้องมีสิทธิ์ ${DisplayDensity.PERM}")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(DisplayDensity.PERM)
        tap("ความหนาแน่นจอ"); tap("82 dpi")
        assertEquals(82, prefs.uiDensity)
    }

    @Test
    fun idleDimsTheScreenATapBrightensItAndWithDoubleTapWakeOnlyTheSecondTapDoes() {
        prefs.dimIdle = true
        aliceOnline()
        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        fun dimmed() = phone.screen().contains("== MainActivity == screen on, dimmed")
        idle(); assertTrue(dimmed())
        tap("status"); assertFalse(dimmed())
        prefs.dblTapWake = true
        idle(); tap("status"); assertTrue(dimmed())
        tap("status"); assertFalse(dimmed())
    }

    @Test
    fun vocoderIsImportedTestedKeptOverANonVocoderAndRemoved() {
        val act = phone.openAdvanced()
        assertShows("TextView: ยังไม่มี")
        tap("DMR vocoder")
        assertShows("TextView: —", "TextView: ยังไม่ได้ติดตั้ง vocoder")
        tap("นำเข้า vocoder")
        phone.pick(File("target/vocoder/libvocoder_standin.so"))
        shows("toast: ติดตั้ง vocoder แล้ว")
        assertShows("TextView: 🟢 พร้อมใช้")
        // The self-test encodes its 1000 Hz tone and decodes it: the stand-in gives a tone of its pitch back.
        tap("ทดสอบ vocoder")
        until("the test's report") { phone.dialog != null }
        assertShows("ถอดได้ 160 sample · ดังสุด 7998 / 32767 · ความถี่ราว 950 Hz")
        tap("OK")
        // A text file is no vocoder: why shows, and the one installed stays.
        tap("นำเข้า vocoder")
        phone.pick(File(dir, "notes.txt").apply { writeText("บันทึก\n".repeat(20)) })
        shows("toast: ไฟล์นี้ไม่ใช่ vocoder ที่โหลดได้: invalid ELF header")
        assertShows("TextView: 🟢 พร้อมใช้")
        tap("ลบ vocoder")
        assertShows("TextView: —", "TextView: ยังไม่ได้ติดตั้ง vocoder")

        // Where the codec's patents apply, the section is a notice.
        shadowOf(act.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("us")
        phone.back(); phone.back()
        tap("ตั้งค่าขั้นสูง")
        assertShows("TextView: ไม่เปิดในประเทศนี้")
        tap("DMR vocoder")
        assertShows("TextView: ไม่เปิดให้ใช้ในประเทศนี้")
    }

    @Test
    fun gpsSetOfflineReachesTheGatewayAfterItsWelcome() {
        login("alice", "alice123")
        prefs.centralUrl = "http://127.0.0.1:1"   // no central, no gateway: offline
        phone.openAdvanced()
        tap("ตำแหน่ง (GPS)")
        tap("ส่งตำแหน่ง"); tap("ต่อเนื่อง")
        tap("ส่งทุก"); tap("30 วิ")
        assertShows("TextView: ต่อเนื่อง", "TextView: 30 วิ")
        phone.back(); phone.back()
        prefs.serverUrl = servers.gatewayUrl
        svc.connect()
        online()
        until("sent") { !prefs.cfgDirty }
        val cfg = aliceConfig()
        assertEquals(listOf("continuous", 30), listOf(cfg.getString("gps_mode"), cfg.getInt("gps_interval")))
    }

    /** The settings the gateway keeps for alice, as another login of hers is welcomed with them. */
    private fun aliceConfig(): JSONObject {
        val peer = Peer(servers.gatewayUrl, "alice", "alice123")
        peer.await { peer.has("welcome") }
        peer.close()
        return peer.messages.first { it.optString("t") == "welcome" }.getJSONObject("config")
    }

    @Test
    fun autoStartTogglesItsPref() {
        phone.openAdvanced()
        tap("ระบบ"); tap("เปิดแอปเองเมื่อเปิดเครื่อง")
        assertFalse(prefs.autoStart)
        tap("เปิดแอปเองเมื่อเปิดเครื่อง")
        assertTrue(prefs.autoStart)
    }
}

/** The advanced screen as the app opens it: the main screen's gear, then its row in the settings. */
fun Phone.openAdvanced(): AdvancedSettingsActivity {
    openSettings()
    tap(find("ตั้งค่าขั้นสูง"))
    return top as AdvancedSettingsActivity
}
