/*
 * Tests room features that the service gets from the central and the gateway: new rooms offered
 * after a check, the calling channel that pulls the phone in on activity and returns it after a
 * quiet spell, a chirp for talk in another of the user's rooms, and the recording and link badges.
 * alice is the mutable users entry in the servers' data, so a test can change her rooms between
 * checks. aliceIn brings the phone online as alice and returns bob as a Peer that already has its
 * welcome. recheck forces another room check.
 */
package com.telsavio.pocptt

import android.view.View
import com.telsavio.pocptt.audio.RogerBeep
import console.Wav
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** New rooms from the central, the calling channel, the other-room chirp and the room badges. */
@RunWith(RobolectricTestRunner::class)
class RoomExtrasTest : AppTest() {
    /**
     * A getter, so each use reads the current entry from the servers' data.
     */
    private val alice get() = servers.data.users.getValue("alice")

    private fun aliceIn(): Peer {
        aliceOnline()
        return Peer(servers.gatewayUrl, "bob", "bob123").apply { await { has("welcome") } }
    }

    /** Back to the main screen from the settings, where it checks again. */
    private fun recheck() {
        // A check stamps a later time, so lowering roomCheckAtMs to 1 lets the return from the
        // settings check again.
        prefs.roomCheckAtMs = 1
        phone.tap(phone.find("settings")); phone.back()
        // Gives the check time to answer before the dialog is tested.
        phone.waitMs(500)
    }

    @Test
    fun roomsAddedAtTheCentralAreOfferedOnceAndAddedToThePicker() {
        alice.rooms = listOf("ห้องหลัก")
        aliceIn()
        until("first check") { prefs.roomCheckAtMs > 1 }
        // Rooms already known at the first check are not offered.
        assertNull(phone.dialog)

        alice.rooms = listOf("ห้องหลัก", "ทีมเหนือ")
        recheck()
        until("offer") { phone.dialog != null }
        assertTrue(phone.screen().contains("มีห้องใหม่ 1 ห้อง"))
        // A skipped room is remembered and not offered again.
        phone.tap(phone.find("ข้าม"))
        recheck()
        assertNull(phone.dialog)

        alice.rooms = listOf("ห้องหลัก", "ทีมเหนือ", "Team South")
        recheck()
        until("offer") { phone.dialog != null }
        // Only the room added since the last offer is counted.
        assertTrue(phone.screen().let { it.contains("มีห้องใหม่ 1 ห้อง") && it.contains("Team South") })
        phone.tap(phone.find("เพิ่มเข้ารายการ"))
        // Adding subscribes alice at the central and then puts the room in the service's picker.
        until("subscribed") { "Team South" in alice.subs }
        until("in the picker") { "Team South" in svc.rooms }
        phone.tap(phone.find("channelBtn"))
        assertTrue(phone.screen().contains("Team South"))
    }

    @Test
    fun activityInTheCallingChannelMovesThePhoneThereAndBackAfterTheQuiet() {
        val bob = aliceIn()
        // The phone should return to its own room 2 s after the calling channel goes quiet.
        prefs.callChannel = "ทีมเหนือ"; prefs.callReturnSec = 2
        bob.join("ทีมเหนือ"); bob.await { bob.has("joined") }
        // 6400 silent samples, 400 ms, make up 20 frames of 320 samples.
        bob.talk(ShortArray(16 * 400))
        until("moved to the calling channel") { svc.room == "ทีมเหนือ" }
        until("back in its room", 5000) { svc.room == "ห้องหลัก" }

        // With auto-switch off, the same activity leaves the phone where it is.
        prefs.callAutoSwitch = false
        bob.talk(ShortArray(16 * 400))
        phone.waitMs(1000)
        assertEquals("ห้องหลัก", svc.room)
    }

    @Test
    fun talkInAnotherOfTheUsersRoomsChirpsOnlyWhenTheSettingIsOn() {
        val bob = aliceIn()
        val out = File("target/room-extras/speaker.wav").also { phone.speaker(it) }
        bob.join("ทีมเหนือ"); bob.await { bob.has("joined") }
        bob.talk(ShortArray(16 * 300))
        phone.waitMs(800)
        // The chirp is RogerBeep's pcm at the alert volume and must open the speaker file.
        val chirp = RogerBeep.pcm(0, prefs.alertVolPct)
        assertArrayEquals(chirp, Wav.read(out).copyOf(chirp.size))

        prefs.otherRoomChirp = false
        val before = Wav.read(out).size
        bob.talk(ShortArray(16 * 300))
        phone.waitMs(800)
        // Only samples written after the setting was turned off are checked, and they must all be
        // zero.
        assertTrue(Wav.read(out).drop(before).all { it.toInt() == 0 })
    }

    @Test
    fun recordedRoomsAndLinkHealthShowTheirBadges() {
        aliceIn()
        // ห้องหลัก is not recorded, so its badge is hidden.
        assertEquals(View.GONE, view(R.id.recBadge).visibility)
        svc.joinRoom("ทีมเหนือ")
        until("recording badge") { view(R.id.recBadge).visibility == View.VISIBLE }
        svc.joinRoom("Team South")
        until("link badge") { view(R.id.linkBadge).visibility == View.VISIBLE }
        assertEquals("⛔ ลิงก์ขาด", text("linkBadge"))
        // Team South shows a broken link and no recording badge.
        assertEquals(View.GONE, view(R.id.recBadge).visibility)
    }
}
