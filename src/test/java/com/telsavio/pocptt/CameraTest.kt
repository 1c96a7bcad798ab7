/*
 * Drives photo sending, remote camera requests, live view and private video calls end to end.
 * alice runs the app with its camera fed a solid orange image, bob connects as a second gateway
 * client, and the inner Video class opens extra video WebSockets to publish or receive frames.
 * Each test calls start() first, then taps views and waits with until or await for messages at
 * bob, frames at a Video client or a change of top activity. isOrange then checks that the picture
 * survives each path.
 */
package com.telsavio.pocptt

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import com.telsavio.pocptt.net.Protocol
import java.io.File
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Photos, camera requests and private calls: alice on the phone, bob as another device. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest : AppTest() {
    /**
     * Set only by start(), so every test must call start() before it touches bob.
     */
    private lateinit var bob: Peer
    /**
     * The one colour the camera sees; isOrange compares against its components 240, 120 and 30.
     */
    private val orange = Color.rgb(240, 120, 30)

    /** alice online with the camera seeing an orange picture; bob in her room. */
    private fun start() {
        // The image goes under target/camera-test, and parentFile.mkdirs() creates that folder
        // before the PNG is written.
        val img = File("target/camera-test/orange.png").apply { parentFile.mkdirs() }
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(orange) }
            .compress(Bitmap.CompressFormat.PNG, 100, img.outputStream())
        login("alice", "alice123")
        phone.launch()
        phone.camera(img)
        online()
        // bobJoined returns only after the gateway has answered with both "welcome" and "joined".
        bob = bobJoined()
    }

    /**
     * Only the centre pixel is checked, and each channel may differ from orange by up to 15 to
     * allow for JPEG loss. For example, red 225 passes (difference 15) but red 224 fails (16). The
     * decode starts at off so bytes ahead of the JPEG can be skipped.
     */
    private fun isOrange(jpeg: ByteArray, off: Int = 0) {
        val b = BitmapFactory.decodeByteArray(jpeg, off, jpeg.size - off)
        val p = b.getPixel(b.width / 2, b.height / 2)
        assertTrue(Integer.toHexString(p), Math.abs(Color.red(p) - 240) < 16 && Math.abs(Color.green(p) - 120) < 16 && Math.abs(Color.blue(p) - 30) < 16)
    }

    /** A video WebSocket client at [path] with [ticket], as the command centre or a call's peer speaks it. */
    private inner class Video(path: String, ticket: String, role: String) {
        /**
         * A copy-on-write list, because OkHttp's listener thread appends while the test thread
         * reads size and elements.
         */
        val frames = CopyOnWriteArrayList<ByteArray>()
        /**
         * The path from the gateway's reply is resolved against the gateway URL. The first message
         * sent is "vhello" with the role and ticket. Only binary messages are collected.
         */
        val ws: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(URI(servers.gatewayUrl).resolve(path).toString()).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames += bytes.toByteArray() }
            }).apply { send(JSONObject().put("t", "vhello").put("role", role).put("ticket", ticket).toString()) }
    }

    /**
     * Capture waits until the hint is gone, which is when a camera frame is on screen. The
     * destination is then chosen by its label [to].
     */
    private fun takePhoto(to: String) {
        phone.tap(phone.find("btnPhoto"))
        until("a camera frame") { view(R.id.hint).visibility == View.GONE }
        phone.tap(phone.find("btnCapture"))
        phone.tap(phone.find("btnSend"))
        phone.tap(phone.find(to))
        until("back on the main screen") { phone.top is MainActivity }
    }

    @Test
    fun photoGoesToTheRoomOrTheCentreOnlyIsSavedAndARoomPhotoShows() {
        start()
        takePhoto("👥 ทั้งกลุ่ม (คนในห้องเห็นด้วย)")
        bob.await { bob.has("photo") }
        val got = bob.messages.first { it.optString("t") == "photo" }
        assertEquals("alice", got.optString("user"))
        isOrange(Base64.decode(got.optString("data"), Base64.DEFAULT))

        takePhoto("🏢 ศูนย์สั่งการเท่านั้น")
        // The room photo also reaches the centre, so the centre holds 2, and index 1 is the
        // centre-only one.
        until("the centre has both") { servers.gateway.centrePhotos.size == 2 }
        // The pause gives any late room copy of the second photo time to reach bob before the
        // count is checked.
        phone.waitMs(300)
        assertEquals(1, bob.messages.count { it.optString("t") == "photo" })
        isOrange(servers.gateway.centrePhotos[1].second)
        // A copy of each in the phone's DCIM/Camera.
        val saved = shadowOf(RuntimeEnvironment.getApplication().contentResolver).insertStatements
            .map { File(phone.storage, "DCIM/Camera/" + it.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME)) }
        // There is one MediaStore insert per photo sent, and each file is found by its display
        // name.
        assertEquals(2, saved.size)
        saved.forEach { isOrange(it.readBytes()) }
        assertFalse(phone.screen().contains("บันทึกแกลเลอรีไม่ได้"))

        // bob's photo to the room shows on alice's screen with its countdown, and closes on a tap.
        val jpeg = servers.gateway.centrePhotos[0].second
        // Bob reuses the first centre photo's bytes, with rotation 0, no position, and toRoom
        // true.
        bob.send(Protocol.photo(Base64.encodeToString(jpeg, Base64.NO_WRAP), 0, null, null, true))
        until("bob's photo shown") { view(R.id.photoPreviewWrap).visibility == View.VISIBLE }
        // The countdown may already have ticked from 10 to 9 by the time the screen is read.
        assertTrue(phone.screen(), Regex("bob⏎ปิดใน (10|9) วินาที").containsMatchIn(phone.screen()))
        phone.tap(phone.find("photoPreviewWrap"))
        assertEquals(View.GONE, view(R.id.photoPreviewWrap).visibility)
    }

    @Test
    fun aCameraRequestIsAskedDeniedAnsweredNoAllowedStreamedAndHeldFromThePhotoScreen() {
        start()
        // The same request is sent twice: once to be denied and once to be allowed.
        val ask = JSONObject().put("t", "cam").put("action", "request").put("to", "alice").put("cam", "back").toString()
        bob.send(ask)
        until("the consent screen") { phone.top is CameraConsentActivity }
        phone.tap(phone.find("ปฏิเสธ"))
        bob.await { bob.has("cam") { it.optString("action") == "answer" } }
        // optBoolean defaults to true, so an answer without "on" also fails.
        assertFalse(bob.messages.last { it.optString("t") == "cam" }.optBoolean("on", true))

        // Clearing the messages makes the next await and last see only the second answer.
        bob.messages.clear()
        bob.send(ask)
        until("the consent screen") { phone.top is CameraConsentActivity }
        phone.tap(phone.find("อนุญาต"))
        bob.await { bob.has("cam") { it.optString("action") == "answer" } }
        val a = bob.messages.last { it.optString("t") == "cam" }
        assertTrue(a.toString(), a.optBoolean("on"))
        val sub = Video(a.getString("path"), a.getString("ticket"), "sub")
        until("frames at the subscriber") { sub.frames.size >= 3 }
        assertEquals(View.VISIBLE, view(R.id.camBadge).visibility)
        // The first 5 bytes of each received frame precede the JPEG.
        isOrange(sub.frames[0], 5)
        // Meanwhile the photo screen finds the camera held by the live view, and says so.
        phone.tap(phone.find("btnPhoto"))
        // CameraStreamer lets one part of the app hold the camera at a time, and the live view
        // holds it, so the photo screen reports that.
        assertTrue(text("hint"), text("hint").contains("การส่งภาพสด"))
    }

    @Test
    fun aStoppedLiveViewStaysClosedWhileFramesStillArrive() {
        start()
        // Bob offers his own camera, and the gateway replies with "start" carrying the path and
        // ticket to publish on.
        bob.send(Protocol.camOffer(true, "back"))
        bob.await { bob.has("cam") { it.optString("action") == "start" } }
        val s = bob.messages.first { it.optString("action") == "start" }
        val pub = Video(s.getString("path"), s.getString("ticket"), "pub")
        val out = java.io.ByteArrayOutputStream()
        Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        // Four bytes are put ahead of the JPEG, as a publisher's frames carry them.
        val frame = ByteString.of(*(byteArrayOf(2, 0, 0, 1) + out.toByteArray()))
        // Frames keep coming while the view is stopped.
        val sending = kotlin.concurrent.thread { while (pub.ws.send(frame)) Thread.sleep(5) }
        until("the live view") { view(R.id.pipWrap).visibility == View.VISIBLE }
        phone.tap(phone.find("pipStop"))
        // The pause lets more frames arrive after the stop, to show they do not reopen the view.
        phone.waitMs(300)
        assertEquals(View.GONE, view(R.id.pipWrap).visibility)
        pub.ws.close(1000, null); sending.join()
    }

    @Test
    fun privateCallsRingAreRejectedCancelledMissedAndConnectWithVideoBothWays() {
        start()
        fun call() = bob.send(Protocol.pc("call", "alice"))
        fun ended() = bob.await { bob.has("pc") { it.optString("action") == "end" } }

        // alice calls bob from the roster; bob rejects: her call screen closes.
        until("bob in the roster") { "bob" in svc.roster }
        phone.tap(phone.find("roomUsersBtn")); phone.tap(phone.find("bob"))
        bob.await { bob.has("pc") { it.optString("action") == "ring" && it.optString("from") == "alice" } }
        until("alice's call screen") { phone.top is PrivateVideoActivity }
        bob.send(Protocol.pc("reject", "alice"))
        until("alice's call ended") { phone.top is MainActivity && svc.pcPeer == null }

        // bob calls alice: her ring screen shows him; she rejects, which ends it at bob's too.
        call()
        until("the ring screen") { phone.top is PrivateRingActivity }
        assertTrue(phone.screen(), phone.screen().contains("TextView: bob"))
        phone.tap(phone.find("ปฏิเสธ"))
        ended()
        until("ring screen closed") { phone.top is MainActivity }

        // bob cancels: a missed call on alice's phone.
        bob.messages.clear()
        call()
        until("the ring screen") { phone.top is PrivateRingActivity }
        bob.send(Protocol.pc("hangup", "alice"))
        until("ring screen closed") { phone.top is MainActivity }
        // missedCalls holds a JSON array, and its first entry must name bob as the caller.
        assertEquals("bob", org.json.JSONArray(prefs.missedCalls).getJSONObject(0).getString("from"))

        // accepted: connected; bob's camera reaches alice's call screen, hers reaches bob.
        bob.messages.clear()
        // Messages were cleared, so the awaits below match only this call's replies.
        call()
        until("the ring screen") { phone.top is PrivateRingActivity }
        phone.tap(phone.find("รับสาย"))
        bob.await { bob.has("pc") { it.optString("action") == "connected" } }
        until("alice's call screen") { phone.top is PrivateVideoActivity }
        bob.send(Protocol.pcCam(true))
        bob.await { bob.has("pc") { it.optString("role") == "pub" } }
        val pub = bob.messages.first { it.optString("role") == "pub" }
        val up = Video(pub.getString("path"), pub.getString("ticket"), "pub")
        val out = java.io.ByteArrayOutputStream()
        Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(orange) }.compress(Bitmap.CompressFormat.JPEG, 90, out)
        // A frame is sent on every check, because until re-runs the block until peerView has a
        // drawable.
        until("bob's frames on alice's screen") {
            up.ws.send(ByteString.of(*(byteArrayOf(2, 0, 0, 1) + out.toByteArray())))
            (view(R.id.peerView) as android.widget.ImageView).drawable != null
        }
        // This turns on alice's camera, which gives bob a subscriber ticket with "on" set to true.
        phone.tap(phone.find("myCam"))
        bob.await { bob.has("pc") { it.optString("role") == "sub" && it.optBoolean("on") } }
        val s = bob.messages.first { it.optString("role") == "sub" }
        val down = Video(s.getString("path"), s.getString("ticket"), "sub")
        until("alice's frames at bob") { down.frames.isNotEmpty() }
        // Offset 5 skips the bytes ahead of the JPEG, as at the subscriber in the camera-request
        // test.
        isOrange(down.frames[0], 5)
    }
}
