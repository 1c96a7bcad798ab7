package com.telsavio.pocptt

import com.telsavio.pocptt.audio.Vocoder
import console.Phone
import org.junit.After
import org.robolectric.RuntimeEnvironment
import servers.Servers

/** The app on the phone stand-in, with the stand-in servers running. */
abstract class AppTest {
    // The central tells the device nothing at its heartbeat unless a test sets what (data.device).
    val servers = Servers().start().apply { data.device = org.json.JSONObject() }
    val phone = Phone().also { Phone.serversExample = servers.dmrListPort }
    val prefs = Prefs(RuntimeEnvironment.getApplication()).apply {
        consentVersion = Prefs.CONSENT_VERSION
        centralUrl = servers.centralUrl
    }
    val svc: PttService get() = PttService.instance!!

    fun login(user: String, pass: String) { prefs.username = user; prefs.password = pass }

    /** Lets the app run until [cond] holds (10 s at most). */
    fun until(what: String, ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "no $what; screen:\n${phone.screen()}" }
            phone.waitMs(50)
        }
    }

    fun text(id: String) = (phone.find(id) as android.widget.TextView).text.toString()
    /** A view of the top activity, shown or not. */
    fun view(id: Int): android.view.View = phone.top!!.findViewById(id)

    fun online() = until("online") { PttService.instance?.online == true && PttService.instance?.room?.isNotEmpty() == true }

    /** alice logged in, the app started and in a room. */
    fun aliceOnline() { login("alice", "alice123"); phone.launch(); online() }

    /** bob, as another device, joined to [room]. */
    fun bobJoined(room: String = "ห้องหลัก") =
        Peer(servers.gatewayUrl, "bob", "bob123").apply { await { has("welcome") }; join(room); await { has("joined") } }

    /** The vocoder's shim outlives the app from one test to the next: none stays bound. */
    @After
    fun tearDown() { phone.quit(); servers.stop(); Vocoder.remove(RuntimeEnvironment.getApplication()) }
}
