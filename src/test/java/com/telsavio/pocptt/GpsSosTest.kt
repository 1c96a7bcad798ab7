/*
 * Exercises position sharing, SOS and the trip map, with alice on the Robolectric phone and bob or
 * a centre user as Peer clients of the test gateway. Fixes are injected with phone.exec after the
 * main looper is advanced by the sharing interval. What the gateway stored per user is read back
 * through track(), so assertions compare latitudes in send order. Messages are checked both ways:
 * taps and keys on the phone are checked on the peer, and peer messages are checked on the phone's
 * banners, status line, roster and map.
 */
package com.telsavio.pocptt

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.telsavio.pocptt.net.Protocol
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Sharing the position, SOS and the trip map: alice on the phone, bob as another device. */
@RunWith(RobolectricTestRunner::class)
class GpsSosTest : AppTest() {
    /**
     * Set only by bobIn, so a test must call bobIn before using bob.
     */
    private lateinit var bob: Peer

    /**
     * The mode is set before going online, so sharing starts with the session.
     */
    private fun aliceSharing() { prefs.gpsMode = "continuous"; aliceOnline() }

    private fun bobIn() { bob = bobJoined() }

    /** The phone moves to [lat], [lon] an interval (10 s) after its last fix. */
    private fun fix(lat: Double, lon: Double) {
        // Advancing the looper clock by 10 s makes the next fix due before it is injected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        phone.exec("gps $lat $lon")
    }

    /** The latitudes of each gps / gpsbatch message alice sent, as the gateway kept them. */
    private fun track(): List<List<Double>> =
        servers.gateway.tracks["alice"].orEmpty().map { a -> (0 until a.length()).map { a.getJSONObject(it).getDouble("lat") } }

    @Test
    fun fixesAreAcknowledgedAndQueueWhileTheGatewayIsDown() {
        aliceSharing()
        assertEquals(View.VISIBLE, view(R.id.gpsBadge).visibility)
        fix(13.75, 100.50)
        until("first fix") { track().size == 1 }
        // The second goes out only once the first was acknowledged.
        fix(13.76, 100.51)
        until("second fix") { track().size == 2 }
        // gpsInFlight, read by reflection, drops to 0 once no fix is waiting for its
        // acknowledgement.
        until("its acknowledgement") { ReflectionHelpers.getField<Int>(svc, "gpsInFlight") == 0 }

        // With the gateway stopped, the next two fixes can only queue, so they must arrive
        // together after the restart.
        servers.gateway.stop()
        until("offline") { !svc.online }
        fix(13.77, 100.52)
        fix(13.78, 100.53)
        servers.gateway.start(0)   // back, on the port the central now names
        until("batch after the reconnect") { track().size == 3 }
        assertEquals(listOf(listOf(13.75), listOf(13.76), listOf(13.77, 13.78)), track())
    }

    @Test
    fun theCentresGpsBoostSendsFixesAtItsRateAndItsMuteShowsOnTheStatusLineAndInTheRoster() {
        aliceOnline()   // not sharing her position
        val centre = Peer(servers.gatewayUrl, "centre", "centre123")
        centre.await { centre.has("welcome") }
        // The centre's boost turns GPS on for alice though she does not share. Fixes 2 s apart
        // then both reach the gateway.
        centre.send("""{"t":"gpsboost","to":"alice","sec":60,"interval":2}""")
        until("boosted") { svc.gpsOn }
        phone.exec("gps 13.75 100.50")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        phone.exec("gps 13.76 100.51")
        until("both fixes") { track().size == 2 }

        // A mute from the centre shows on alice's status line, in svc.muted and as a mark next to
        // her name in the roster. Unmute clears all three.
        centre.send("""{"t":"mod","action":"mute","to":"alice"}""")
        until("muted") { phone.screen().contains("🔇 คุณถูกปิดเสียงในห้อง") && svc.muted == listOf("alice") }
        phone.tap(phone.find("roomUsersBtn"))
        assertTrue(phone.screen().contains("alice 🔇"))
        phone.back()
        centre.send("""{"t":"mod","action":"unmute","to":"alice"}""")
        until("unmuted") { phone.screen().contains("🔊 คุณถูกยกเลิกปิดเสียง") && svc.muted.isEmpty() }
    }

    @Test
    fun sosIsConfirmedAckedSeenByTheRoomAndCancelled() {
        prefs.sosKey = KeyEvent.KEYCODE_F1
        aliceSharing()
        fix(13.75, 100.50)
        bobIn()
        // The SOS key first asks for confirmation. After sending, the banner waits for an
        // acknowledgement, and bob sees a start carrying alice's last fix, 13.75.
        phone.key(KeyEvent.KEYCODE_F1)
        assertTrue(phone.screen().contains("ส่งสัญญาณขอความช่วยเหลือฉุกเฉินไปยังศูนย์สั่งการ?"))
        phone.tap(phone.find("ส่ง SOS"))
        assertEquals("🆘 SOS จาก alice — รอศูนย์รับทราบ", text("sosBanner"))
        bob.await { bob.has("sos") { it.optString("state") == "start" && it.optString("by") == "alice" && it.optDouble("lat") == 13.75 } }
        until("acked") { text("sosBanner") == "✅ Bangkok รับทราบ SOS แล้ว" }

        // Tapping the banner cancels the SOS, hides the banner and sends bob a cancel.
        phone.tap(phone.find("sosBanner"))
        assertEquals(View.GONE, view(R.id.sosBanner).visibility)
        bob.await { bob.has("sos") { it.optString("state") == "cancel" && it.optString("by") == "alice" } }

        // A peer's SOS and its cancel show and hide the same banner on the phone.
        bob.send(Protocol.sos(13.7, 100.4))
        until("bob's SOS") { view(R.id.sosBanner).visibility == View.VISIBLE && text("sosBanner") == "🆘 SOS จาก bob — รอศูนย์รับทราบ" }
        bob.send(Protocol.sosCancel())
        until("bob's cancel") { view(R.id.sosBanner).visibility == View.GONE }
    }

    @Test
    fun tripMapShowsWhereTheTalkerTalkedFrom() {
        prefs.actionMode = Prefs.ACTION_TRIP
        aliceSharing()
        fix(13.75, 100.50)
        bobIn()
        // bob shares his position with everyone, then talks.
        bob.send(Protocol.setConfig("continuous", 10, 0, 100, 60, true))
        // The fix carries ts in seconds. Waiting for gpsack before talking makes sure the gateway
        // holds bob's position when he keys up.
        bob.send(Protocol.gps(JSONObject().put("lat", 13.80).put("lon", 100.60).put("ts", System.currentTimeMillis() / 1000), 1))
        bob.await { bob.has("gpsack") }
        bob.talk(ShortArray(8000))
        val map = view(R.id.mapView) as MapView
        // Finds the map marker with the given title and returns its position as [lat, lon], or
        // null if there is none.
        fun at(title: String) = map.overlays.filterIsInstance<Marker>().firstOrNull { it.title == title }?.position?.let { listOf(it.latitude, it.longitude) }
        until("bob on the map") { at("bob") == listOf(13.80, 100.60) }
        // alice's own marker stays at her own fix while bob's is placed.
        assertEquals(listOf(13.75, 100.50), at("ฉัน"))

        // The map is moved far away first, so recentering must bring the centre back inside the
        // box spanned by the two positions.
        map.controller.setCenter(org.osmdroid.util.GeoPoint(0.0, 0.0))
        phone.tap(phone.find("mapRecenter"))
        phone.waitMs(500)
        val c = map.mapCenter
        assertTrue("$c", c.latitude in 13.75..13.80 && c.longitude in 100.50..100.60)
    }
}
