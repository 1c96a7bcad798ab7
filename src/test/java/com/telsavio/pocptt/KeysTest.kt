package com.telsavio.pocptt

import android.media.AudioManager
import android.view.KeyEvent
import console.Wav
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** PTT and rooms from keys, broadcasts and a Bluetooth headset; the key probe; smalltalk. */
@RunWith(RobolectricTestRunner::class)
class KeysTest : AppTest() {
    /** The transmit states the service went through, and whether SCO was on in each. */
    private val seen = ArrayList<Pair<Int, Boolean>>()
    private val am = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
    private val watch: () -> Unit = { PttService.instance?.let { seen += it.tx to am.isBluetoothScoOn } }

    private fun start() {
        aliceOnline()
        PttService.listen(watch)
    }

    /** It went on the air, and is idle again. */
    private fun talked() {
        assertTrue("$seen", seen.any { it.first == PttService.TX_ON })
        until("idle") { svc.tx == PttService.TX_IDLE }
        seen.clear()
    }

    @Test
    fun boundKeyTalksOnTheScreenAndThroughTheAccessibilityServiceAndChannelKeysStepRooms() {
        prefs.pttKey = KeyEvent.KEYCODE_F5; prefs.chUpKey = KeyEvent.KEYCODE_F6; prefs.chDownKey = KeyEvent.KEYCODE_F7
        start()
        phone.key(KeyEvent.KEYCODE_F5, 800)
        talked()
        // Screen off, the app in the background: the key reaches the service through accessibility.
        phone.power()
        phone.a11yKey(KeyEvent.KEYCODE_F5, 800)
        talked()
        assertTrue(phone.screen().contains("== MainActivity == screen on\n"))   // the key woke it
        val rooms = svc.rooms
        phone.key(KeyEvent.KEYCODE_F6)
        until("next room") { svc.room == rooms[1] && text("channelBtn") == rooms[1] }
        phone.key(KeyEvent.KEYCODE_F7)
        phone.key(KeyEvent.KEYCODE_F7)
        until("room before the first") { svc.room == rooms.last() }
        // On screen the service passes the key on to the app too: in toggle mode a press still starts talking.
        prefs.pttMode = Prefs.PTT_MODE_TOGGLE
        phone.a11yKey(KeyEvent.KEYCODE_F5)
        until("on the air") { svc.tx == PttService.TX_ON }
    }

    @Test
    fun broadcastsKeyAndUnkeyAndTheKnobStepsTheRoom() {
        prefs.pttDownAction = "test.PTT_DOWN"; prefs.pttUpAction = "test.PTT_UP"
        prefs.knobAction = ""   // as the knob row saves a blank entry: the default action
        start()
        phone.broadcast("test.PTT_DOWN")
        until("on the air") { svc.tx == PttService.TX_ON }
        phone.broadcast("test.PTT_UP")
        talked()
        val next = svc.rooms[1]
        phone.broadcast(Prefs.DEFAULT_KNOB)
        until("next room") { svc.room == next }
    }

    @Test
    fun keyProbeShowsThePressedKeysCodes() {
        login("alice", "alice123")
        phone.openAdvanced()
        phone.tap(phone.find(getString(R.string.advanced_ptt)))
        phone.tap(phone.find(getString(R.string.key_probe)))
        phone.a11yKey(KeyEvent.KEYCODE_F9)
        val sc = phone.screen()
        assertTrue(sc, sc.contains("toast: 🔑") && sc.contains("keyCode=${KeyEvent.KEYCODE_F9} scanCode=0"))
        phone.tap(phone.find(getString(R.string.key_probe)))
        phone.a11yKey(KeyEvent.KEYCODE_F9)
        assertTrue(!phone.screen().contains("toast"))
    }

    @Test
    fun smalltalkToggleFollowsItsKeyAndVoxOpensOnSpeechAndClosesAfterTheHang() {
        prefs.smalltalkMode = Prefs.SMALLTALK_TOGGLE; prefs.smalltalkKey = KeyEvent.KEYCODE_HEADSETHOOK
        prefs.smalltalkHangMs = 600
        start()
        phone.a11yKey(KeyEvent.KEYCODE_HEADSETHOOK)
        until("on the air") { svc.tx == PttService.TX_ON }
        phone.a11yKey(KeyEvent.KEYCODE_HEADSETHOOK)
        talked()

        // VOX picked on the smalltalk page: the microphone opens, its speech keys the room.
        val speech = ShortArray(16 * 800) { (9000 * sin(2 * PI * 220 * it / 16000)).toInt().toShort() }
        phone.mic(File("target/keys-test.wav").also { Wav.write(it, speech) })
        phone.tap(phone.find("settings")); phone.tap(phone.find("ตั้งค่าขั้นสูง"))
        phone.tap(phone.find("Smalltalk (ไมค์เปิด)"))
        phone.tap(phone.find("โหมดการใช้งาน (PTT)"))
        phone.tap(phone.find(Prefs.SMALLTALK_MODE_LABELS[Prefs.SMALLTALK_VOX]))
        until("VOX on the air") { svc.tx == PttService.TX_ON }
        val on = System.currentTimeMillis()
        until("status talking") { phone.screen().contains(getString(R.string.state_tx)) }
        until("silence closes it", 4000) { svc.tx == PttService.TX_IDLE }
        assertTrue(System.currentTimeMillis() - on in 600..2500)
        until("status listening") { phone.screen().contains(getString(R.string.state_listen)) }
        phone.waitMs(1000)
        assertEquals(PttService.TX_IDLE, svc.tx)
    }

    @Test
    fun bluetoothHeadsetButtonKeysTheRoomOverScoMicrophone() {
        start()
        phone.btPtt(800)
        assertTrue("$seen", seen.any { it.first == PttService.TX_ON && it.second })
        talked()
        assertTrue(!am.isBluetoothScoOn)
    }

    private fun getString(id: Int) = RuntimeEnvironment.getApplication().getString(id)
}
