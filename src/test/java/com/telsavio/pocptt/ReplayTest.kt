/*
 * Checks the replay screen of the recorded room ทีมเหนือ. The phone is logged in as one user while
 * a Peer, logged in as another, talks a fixed one-second tone sequence there. talk returns only
 * after the phone's service sees the talk end with the talker in lastHeard, so the recording
 * exists before openReplay. The phone's speaker is redirected to a WAV file, so playback is
 * compared sample by sample with the talked words. rejoin goes to ห้องหลัก and back, which
 * produces a fresh join and so the room's announcement.
 */
package com.telsavio.pocptt

import console.Wav
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Recordings of the recorded room (ทีมเหนือ) and its announcement, through the replay buttons. */
@RunWith(RobolectricTestRunner::class)
class ReplayTest : AppTest() {
    /**
     * Created when the class is constructed, so the WAV outputs below have a directory.
     */
    private val dir = File("target/replay-test").apply { mkdirs() }
    /**
     * 16000 samples, one second at 16 kHz: a tone stepping among 180, 240, 300 and 360 Hz every
     * 2400 samples, amplitude 9000.
     */
    private val words = ShortArray(16000) { (9000 * sin(2 * PI * (180 + 60 * (it / 2400 % 4)) * it / 16000)).toInt().toShort() }

    /**
     * Passwords follow the user123 form, so bob logs in with bob123.
     */
    private fun loginAs(user: String) { login(user, "${user}123"); phone.launch(); online(); join("ทีมเหนือ") }

    /** [user] talks [words] into ทีมเหนือ from another device; the phone hears it end. */
    private fun talk(user: String) {
        val p = Peer(servers.gatewayUrl, user, "${user}123")
        p.await { p.has("welcome") }
        p.join("ทีมเหนือ"); p.await { p.has("joined") }
        p.talk(words)
        // talker becomes null once the floor is free, and lastHeard holds the talker afterwards.
        until("$user's talk") { svc.talker == null && user in svc.lastHeard }
    }

    private fun openReplay() { phone.tap(phone.find("replayBtn")); until("replay") { phone.top is ReplayActivity } }

    private fun join(room: String) { phone.tap(phone.find("channelBtn")); phone.tap(phone.find(room)); until(room) { svc.room == room } }

    private fun rejoin() { join("ห้องหลัก"); join("ทีมเหนือ") }

    /**
     * Only the latest toast is compared, so an earlier matching toast does not count.
     */
    private fun toast(t: String) = until("toast $t") { ShadowToast.getTextOfLatestToast() == t }

    @Test
    fun aTalkIsListedWithItsTalkerAndLengthAndPlaysOnTheListenersSpeaker() {
        loginAs("bob")
        assertEquals("● บันทึก", text("recBadge"))
        talk("alice")
        openReplay()
        val row = phone.find("alice") as android.widget.Button
        // The row ends with the talker and a length of one second, matching the 16000 samples
        // talked.
        assertTrue(row.text.toString(), row.text.endsWith("·   alice   ·   1 วิ"))
        // bob is not staff: no announcement box.
        assertFalse(phone.screen().contains("CheckBox"))
        val out = File(dir, "replay.wav").also { phone.speaker(it) }
        phone.tap(row)
        phone.waitMs(300)
        // While playing, the row's label starts with ▶.
        assertTrue(row.text.startsWith("▶"))
        // Playback is exactly the talked samples, with nothing added or lost.
        assertArrayEquals(words, Wav.read(out))
        phone.waitMs(1000)
        // After playback the label returns to the text kept in the row's tag.
        assertEquals(row.tag, row.text.toString())
    }

    @Test
    fun staffSetsATalkAsTheAnnouncementTheNextJoinHearsOnceAndClearingStopsIt() {
        loginAs("alice")
        talk("bob")
        openReplay()
        // A second tap on 📢 clears what the first set, so the rejoin below plays nothing.
        phone.tap(phone.find("📢"))
        phone.tap(phone.find("📢"))
        phone.back()
        val out = File(dir, "announce.wav").also { phone.speaker(it) }
        rejoin()
        phone.waitMs(500)
        assertEquals(0, Wav.read(out).size)

        openReplay()
        phone.tap(phone.find("📢"))
        assertTrue(phone.screen().contains("toast: ตั้งเป็นประกาศของห้องแล้ว"))
        phone.back()
        rejoin()
        // Waits until the whole announcement has been written to the speaker file.
        until("announcement") { Wav.read(out).size >= words.size }
        rejoin()
        phone.waitMs(500)
        // The second rejoin adds no samples, so the file holds the announcement exactly once.
        assertArrayEquals(words, Wav.read(out))
    }

    @Test
    fun withNothingToListReplaySaysWhyAndAFailedLoadSaysSoOnce() {
        loginAs("bob")
        phone.tap(phone.find("replayBtn"))
        // ทีมเหนือ has no recordings yet, so replay is refused with a toast.
        toast("ไม่มีบันทึกเสียงในห้องนี้")
        join("ห้องหลัก")
        // In the unrecorded room, the replay row answers with a toast and the main screen stays on
        // top.
        phone.tap(phone.find("btnReplayRow"))
        toast("ห้องนี้ไม่ได้บันทึกเสียง")
        assertTrue(phone.top is MainActivity)

        join("ทีมเหนือ")
        talk("alice")
        openReplay()
        // The servers go down after the list has loaded, so playing the row fails.
        servers.stop()
        val row = phone.find("alice") as android.widget.Button
        val shown = ShadowToast.shownToastCount()
        phone.tap(row)
        phone.waitMs(300)
        assertEquals("เล่นไม่สำเร็จ", ShadowToast.getTextOfLatestToast())
        // Exactly one toast is added for the failure.
        assertEquals(shown + 1, ShadowToast.shownToastCount())
        assertEquals(row.tag, row.text.toString())
    }
}
