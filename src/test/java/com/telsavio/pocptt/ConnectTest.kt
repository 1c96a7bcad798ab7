/*
 * Drives the app on a Robolectric phone against the test central and gateway, and checks the
 * screen texts, the service state and prefs that result. Each test starts from the AppTest helpers
 * (login, aliceOnline, online). Actions are taps, a second client or a boot broadcast. until waits
 * on a condition before the next step, so the assertions that follow read a settled state. Peer
 * objects are extra clients opened on servers.gatewayUrl, used to put another user in a room or to
 * log the same user in twice.
 */
package com.telsavio.pocptt

import android.content.Intent
import android.os.Looper
import android.view.View
import com.telsavio.pocptt.net.OffGateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Logging in to the gateway, rooms, roster, duplicate login and exit. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest : AppTest() {

    @Test
    fun logsInThroughTheCentralAndOffersThePlansRooms() {
        // The status and channel button are read straight after aliceOnline, so that helper must
        // return only once the service is online and in its first room.
        aliceOnline()
        assertEquals("ออนไลน์", text("status"))
        assertEquals("ห้องหลัก", text("channelBtn"))
        // The channel button opens the room list. All three plan rooms must appear in the screen
        // dump, including the Latin-named one. shown is also the failure message, so a miss prints
        // the whole screen.
        phone.tap(phone.find("channelBtn"))
        val shown = phone.screen()
        for (room in listOf("ห้องหลัก", "ทีมเหนือ", "Team South")) assertTrue(shown, shown.contains(room))
    }

    @Test
    fun wrongPasswordShowsTheLoginFailure() {
        // The wrong password is stored before launch, so the very first login attempt is the
        // refused one.
        login("alice", "nope")
        phone.launch()
        until("refusal") { text("status") == "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง" }
        // The extra half second checks that the refusal leaves the service offline rather than it
        // coming back online.
        phone.waitMs(500)
        assertFalse(svc.online)
        assertEquals("ออฟไลน์ — พูดไม่ได้", text("pttButton"))
    }

    @Test
    fun offCentralGatewayConnectsAndItsWrongPasswordFails() {
        // One off-central gateway entry pointing at the test gateway as bob is serialised into
        // prefs before launch. The login that follows uses it.
        prefs.offGatewaysJson = OffGateway.listToJson(listOf(OffGateway("gw", servers.gatewayUrl, "bob", "bob123")))
        phone.launch()
        online()
        assertEquals("ห้องหลัก", svc.room)

        // Only the password changes, and connect() is called again, so this refused login happens
        // on the off-central path.
        prefs.offGatewaysJson = OffGateway.listToJson(listOf(OffGateway("gw", servers.gatewayUrl, "bob", "wrong")))
        svc.connect()
        until("login failure") { text("status") == "เข้าสู่ระบบไม่สำเร็จ" }
        phone.waitMs(4000)   // past the reconnect delay: a refused login is not retried
        assertEquals("เข้าสู่ระบบไม่สำเร็จ", text("status"))
    }

    @Test
    fun pickedRoomIsJoinedAndItsRosterListed() {
        aliceOnline()
        phone.tap(phone.find("channelBtn"))
        phone.tap(phone.find("ทีมเหนือ"))
        until("joined") { text("channelBtn") == "ทีมเหนือ" }
        // Joining also stores the room as lastRoom. The roster count is 1, alice alone.
        assertEquals("ทีมเหนือ", prefs.lastRoom)
        assertEquals("👥 1", text("roomUsersBtn"))

        val bob = Peer(servers.gatewayUrl, "bob", "bob123")
        // bob waits for the gateway's welcome before he joins. His join then raises the phone's
        // count to 2 without any action on the phone.
        bob.await { bob.has("welcome") }
        bob.join("ทีมเหนือ")
        until("bob in the roster") { text("roomUsersBtn") == "👥 2" }
        phone.tap(phone.find("roomUsersBtn"))
        val roster = phone.screen()
        assertTrue(roster, roster.contains("alice") && roster.contains("bob"))
        bob.close()
    }

    @Test
    fun secondLoginShowsTheDuplicateBannerAndRetryTakesItBack() {
        aliceOnline()
        // A second session with alice's own credentials makes the phone show the duplicate banner
        // and go offline.
        val other = Peer(servers.gatewayUrl, "alice", "alice123")
        until("duplicate banner") { view(R.id.dupBanner).visibility == View.VISIBLE }
        assertFalse(svc.online)
        phone.waitMs(4000)   // no automatic reconnect that would push the other device out
        assertEquals(0, other.closeCode)

        // Retry takes the account back. The phone comes online, the banner hides, and this time
        // the other session is closed, with code 4409 where it was 0 before.
        phone.tap(phone.find("dupRetry"))
        online()
        assertEquals(View.GONE, view(R.id.dupBanner).visibility)
        other.await { other.closeCode == 4409 }
    }

    @Test
    fun bootStartsTheServiceOnlyWithAutoStart() {
        login("alice", "alice123")
        val app = RuntimeEnvironment.getApplication()
        // idle() runs the main looper so the boot receiver has finished before prefs and the
        // started service are read.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("started", prefs.bootStartResult)
        assertEquals(PttService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        // With autoStart off, the receiver records "off" and starts nothing. The earlier
        // nextStartedService call already consumed the first start, so null here means no new one.
        prefs.autoStart = false
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("off", prefs.bootStartResult)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun exitStopsTheServiceAndClosesTheApp() {
        aliceOnline()
        // Exit, then the confirm button. Afterwards no service instance, no activity and
        // userExited set.
        phone.tap(phone.find("exit"))
        phone.tap(phone.find("ออก"))
        assertNull(PttService.instance)
        assertNull(phone.top)
        assertTrue(prefs.userExited)
    }
}
