/*
 * Drives the app's local-DMR feature end to end through the simulated phone, against the DMR
 * master that the test servers run on 127.0.0.1. A profile is filled in and tested in the settings
 * dialog. A saved profile becomes a session picked from the channel button. The vocoder's crash
 * breadcrumb is checked at the next start. Each test looks at both sides: the phone's screen and
 * prefs, and the master's clients map (keyed by DMR ID) and its list of received bursts. A second
 * DmrLink plays another radio user who feeds or echoes bursts, and the last test checks DmrFrame's
 * burst layout directly from hex.
 */
package com.telsavio.pocptt

import com.telsavio.pocptt.audio.Breadcrumb
import com.telsavio.pocptt.audio.DmrFrame
import com.telsavio.pocptt.audio.Vocoder
import com.telsavio.pocptt.net.DmrLink
import com.telsavio.pocptt.net.DmrServers
import console.Wav
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Local DMR against the stand-in DMR master: profiles and their test, the session, the vocoder's quarantine. */
@RunWith(RobolectricTestRunner::class)
class LocalDmrTest : AppTest() {
    /**
     * The application context shared by the LocalDmr, Vocoder, DmrServers and Breadcrumb calls, so
     * they read the same storage the UI writes.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * alice's DMR ID: typed into every profile, used as the key into the master's clients, and
     * used as the source that bursts are filtered by.
     */
    private val alice = 5200101
    private fun tap(what: String) = phone.tap(phone.find(what))
    private fun type(field: String, text: String) = phone.type(phone.find(field), text)
    /**
     * Polls through until, with the awaited string as its label, so a failure names the text that
     * never appeared.
     */
    private fun shows(s: String) = until(s) { phone.screen().contains(s) }

    /** Picks [net] in the profile dialog's server spinner, then fills in the stand-in master. */
    private fun fillProfile(net: String, name: String, password: String) {
        // The server spinner shows BrandMeister before a pick, so tapping that label opens the
        // list and [net] is then chosen from it; the short wait lets the dialog react to the new
        // net before its fields are typed into.
        tap("BrandMeister"); tap(net)
        phone.waitMs(100)
        // Loopback host and the master's port from servers, so the tested login reaches the master
        // that this test inspects.
        type("ชื่อโปรไฟล์", name); type("โฮสต์", "127.0.0.1"); type("พอร์ต", "${servers.dmrPort}")
        type("DMR ID", "$alice"); type("รหัสผ่าน", password)
    }

    @Test
    fun profileTestShowsTheLoginStepsTheMastersRefusalAndAnXlxModuleLinked() {
        phone.openSettings()
        tap("local-DMR"); tap("+ เพิ่มโปรไฟล์")
        fillProfile("กำหนดเอง", "สถานีบ้าน", "passw0rd")
        type("TG", "91")
        shows("จะเข้า TG 91")
        tap("ทดสอบ")
        shows("🟢 เชื่อมต่อสำเร็จ")
        val log = phone.screen()
        val steps = listOf("→ ส่งคำขอล็อกอิน…", "✅ เซิร์ฟเวอร์รับ DMR ID · ส่งรหัสผ่าน…", "✅ รหัสผ่านถูกต้อง · ส่งข้อมูลสถานี…", "🟢 เชื่อมต่อสำเร็จ")
        // Each step must appear, and zipWithNext checks the first index of each neighbouring pair,
        // so four steps give three order checks; the whole screen is the failure message.
        assertTrue(log, steps.all { it in log } && steps.zipWithNext().all { (x, y) -> log.indexOf(x) < log.indexOf(y) })
        // While the tested link is up, the master lists alice as a running client.
        assertTrue(servers.dmrMaster.clients[alice]!!.running)
        tap("OK")
        // Closing the result ends the test login, and the master removes her entry asynchronously,
        // hence the polling.
        until("logged out") { servers.dmrMaster.clients[alice] == null }

        // The edit dialog is still there: a wrong password is refused by the master.
        type("รหัสผ่าน", "wrong")
        // The wrong password is tested from the same dialog, without saving it.
        tap("ทดสอบ")
        shows("❌ เซิร์ฟเวอร์ปฏิเสธรหัสผ่าน")
        tap("OK")
        type("รหัสผ่าน", "passw0rd")
        tap("บันทึก")
        // single() fails unless exactly one profile exists, so the refused test must not have
        // saved one.
        val saved = LocalDmr.profiles(app).single()
        assertEquals(listOf(LocalDmr.Net.CUSTOM, "127.0.0.1", servers.dmrPort, "$alice", "91"),
            listOf(saved.net, saved.host, saved.port, saved.dmrId, saved.defaultTg))
        shows("TextView: สถานีบ้าน")

        // An XLX profile with module B links TG 4002 once logged in.
        tap("+ เพิ่มโปรไฟล์")
        fillProfile("XLX reflector", "XLX บี", "passw0rd")
        // The module is typed as a lowercase b, while the master is later expected to record it as
        // B.
        type("โมดูล XLX", "b")
        shows("จะเข้า TG 4002")
        tap("ทดสอบ")
        shows("→ ขอเข้าโมดูล XLX:4002")
        // The module and the options string are the master's record of what the XLX login asked
        // for.
        until("module B linked") { servers.dmrMaster.clients[alice]?.module == "B" }
        assertEquals("XLX:4002", servers.dmrMaster.clients[alice]!!.options)
    }

    @Test
    fun theServerListFillsHostAndPortAndAnXlxModulePickedGivesItsTg() {
        phone.openSettings()
        tap("local-DMR")
        // The reflector list loads asynchronously; picking from it before it is filled would find
        // no rows.
        until("the server list") { DmrServers.reflectors(app).isNotEmpty() }
        tap("+ เพิ่มโปรไฟล์"); tap("BrandMeister"); tap("XLX reflector")
        phone.waitMs(100)
        tap("เลือกเซิร์ฟเวอร์จากรายการ…"); tap("XLX บ้าน (DMR master บนเครื่องนี้)")
        // Picking the listed server fills both fields from that entry.
        assertEquals(listOf("127.0.0.1", "62031"), listOf(text("โฮสต์"), text("พอร์ต")))
        tap("เลือกโมดูลจากรายการ…"); tap("B · ทีมเหนือ")
        shows("จะเข้า TG 4002")
    }

    @Test
    fun theMainScreenEntersASessionShowsWhoIsHeardAndPttWithoutAVocoderSendsNothing() {
        // Stored directly with upsert, bypassing the dialog, so the channel picker lists it as 📶
        // บ้าน.
        LocalDmr.upsert(app, LocalDmr.Profile("p1", "บ้าน", LocalDmr.Net.CUSTOM, "127.0.0.1", servers.dmrPort,
            "$alice", "passw0rd", "91"))
        aliceOnline()
        tap("channelBtn"); tap("📶 บ้าน")
        // No vocoder file is installed in this test, so the session connects but reports that it
        // has no audio.
        shows("🟢 เชื่อมต่อแล้ว · ยังไม่มีเสียง (ไม่มี vocoder ในรุ่นนี้)")
        assertEquals("📶 บ้าน · TG 91", text("channelBtn"))

        // bob keys up on the master: a header, one voice burst, a terminator.
        val bob = DmrLink("127.0.0.1", servers.dmrPort, 5200102, "passw0rd", "HS1BBB")
        // bob logs in with his own DMR ID and must reach RUNNING before he transmits.
        bob.start()
        until("bob running") { bob.state == DmrLink.State.RUNNING }
        bob.beginTransmission()
        // Frame type 2 with a data-sync burst opens and closes the transmission, and frame type 1
        // carries a burst of three zero AMBE frames built by DmrFrame.
        bob.sendVoice(91, bob.dataSyncBurst(), 2, 1)
        bob.sendVoice(91, DmrFrame.build(ByteArray(9), ByteArray(9), ByteArray(9), ByteArray(6)), 1, 0)
        bob.sendVoice(91, bob.dataSyncBurst(), 2, 2)
        shows("5200102 → TG 91 · เมื่อสักครู่")
        // The three bursts count as one heard transmission.
        assertEquals(1, LocalDmrSession.heard.size)

        // PTT goes to the session, which cannot talk without a vocoder: its status shows, nothing is sent.
        phone.hold(phone.find("pttButton"))
        // The PTT button's text takes the session's no-audio status while it is held.
        assertTrue(text("pttButton").contains("ยังไม่มีเสียง"))
        phone.waitMs(300)
        phone.release()
        // After release the service is still idle, and the master holds no burst whose source is
        // alice.
        assertEquals(PttService.TX_IDLE, svc.tx)
        assertTrue(servers.dmrMaster.bursts.none { it.src == alice })
        bob.stop()

        // A room of the gateway leaves the session, which logs out of the master.
        tap("channelBtn"); tap("ห้องหลัก")
        // Leaving takes effect at once on the phone; the master's logout follows asynchronously.
        assertFalse(LocalDmrSession.active)
        until("logged out") { servers.dmrMaster.clients[alice] == null }
        assertEquals("ห้องหลัก", text("channelBtn"))
    }

    @Test
    fun withTheVocoderPttSendsHerSpeechAndItPlaysBackWhereSheSpoke() {
        // Copies a prebuilt vocoder library to the path Vocoder loads from, so this session can
        // encode and decode.
        File("target/vocoder/libvocoder_standin.so").copyTo(Vocoder.installedFile(app))
        LocalDmr.upsert(app, LocalDmr.Profile("p1", "บ้าน", LocalDmr.Net.CUSTOM, "127.0.0.1", servers.dmrPort,
            "$alice", "passw0rd", "91"))
        aliceOnline()
        tap("channelBtn"); tap("📶 บ้าน")
        // Recording only starts once the session reports that it can transmit.
        until("ready to talk") { LocalDmrSession.canTransmit() }
        // 300 ms of silence, 600 ms of syllables, then the microphone's silence.
        phone.mic(File("target/dmr-mic.wav").also { f -> Wav.write(f, ShortArray(16 * 900) { i ->
            if (i < 16 * 300) 0 else (9000 * sin(2 * PI * (180 + 60 * (i / 2400 % 4)) * i / 16000)).toInt().toShort() }) })
        // At 16 samples per ms the WAV holds 14400 samples, the first 4800 of them zero; the tone
        // steps among 180, 240, 300 and 360 Hz every 2400 samples (150 ms). The 1200 ms hold
        // outlasts the 900 ms file.
        phone.hold(phone.find("pttButton"))
        phone.waitMs(1200)
        phone.release()
        // Data-sync bursts (frame type 2) are left out; 18 voice bursts at 60 ms each cover 1080
        // ms of the hold.
        val sent = servers.dmrMaster.bursts.filter { it.src == alice && it.frameType != 2 }
        assertTrue("${sent.size} bursts", sent.size >= 18)

        // bob sends her bursts back to the talkgroup, one every 60 ms: the speaker plays them.
        val out = File("target/dmr-speaker.wav").also { phone.speaker(it) }
        val bob = DmrLink("127.0.0.1", servers.dmrPort, 5200102, "passw0rd", "HS1BBB")
        bob.start()
        until("bob running") { bob.state == DmrLink.State.RUNNING }
        bob.beginTransmission()
        // Each of alice's bursts goes back with its own frame type, paced 60 ms apart like the
        // live stream.
        for (b in sent) { bob.sendVoice(91, b.data, b.frameType, 0); phone.waitMs(60) }
        // Gives the last bursts time to play before the speaker file is read.
        phone.waitMs(300)
        bob.stop()
        val pcm = Wav.read(out)
        // The first nonzero sample must fall between 4800 and 4960 (300 to 310 ms) and the last
        // between 14080 and 14399 (880 to 900 ms), and the file must reach 17600 samples (1100
        // ms).
        val sound = pcm.indices.filter { pcm[it].toInt() != 0 }
        // 16 kHz: her speech from 300 ms to 900 ms, silence before and after it.
        assertTrue("${sound.first()}..${sound.last()} of ${pcm.size}",
            sound.first() in 16 * 300..16 * 310 && sound.last() in 16 * 880 until 16 * 900 && pcm.size >= 16 * 1100)
    }

    @Test
    fun aCrumbLeftByACrashInTheVocoderQuarantinesItAtTheNextStart() {
        // Three bytes stand as the installed vocoder, so a later load attempt fails as too short.
        Vocoder.installedFile(app).writeBytes(byteArrayOf(1, 2, 3))
        // Leaves a crumb as though a vocoder decode were in progress and never left, which is what
        // the next start treats as a crash.
        Breadcrumb.enter(app, "vocoder decode #2 ()")
        login("alice", "alice123")
        phone.openAdvanced()
        // The next start quarantines the vocoder and records why in lastError.
        until("quarantined") { Vocoder.quarantined(app) && Vocoder.lastError.startsWith("หยุดใช้ชั่วคราว") }
        // The crumb is consumed by that start, so it cannot quarantine again.
        assertNull(Breadcrumb.pending(app))
        tap("DMR vocoder")
        shows("TextView: หยุดใช้ชั่วคราว: ครั้งที่แล้วแอปปิดตัวขณะเรียก vocoder")
        tap("เปิดใช้ vocoder อีกครั้ง")
        // Re-enabling tries to load the three-byte file and shows the load failure.
        shows("TextView: ไฟล์นี้ไม่ใช่ vocoder ที่โหลดได้: file too short")
        // Quarantine is lifted even though the load failed.
        assertFalse(Vocoder.quarantined(app))
        tap("ลบ vocoder")
    }

    @Test
    fun dmrFrameSplitsAndBuildsABurstBuiltByHand() {
        // Two hex digits per byte; an odd-length string drops its last digit.
        fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        val a = hex("A1A2A3A4A5A6A7A8A9"); val b = hex("B1B2B3B4B5B6B7B8B9"); val c = hex("C1C2C3C4C5C6C7C8C9")
        // 108 bits (AMBE 1, half of AMBE 2), the 48-bit voice sync, 108 bits (the other half, AMBE 3).
        val burst = hex("A1A2A3A4A5A6A7A8A9" + "B1B2B3B4B" + "755FD7DF75F7" + "5B6B7B8B9" + "C1C2C3C4C5C6C7C8C9")
        // The hex has 18+9+12+9+18 = 66 digits, a 33-byte burst; B is split after its ninth digit,
        // so the sync field starts in the middle of a byte.
        assertArrayEquals(burst, DmrFrame.build(a, b, c, hex("755FD7DF75F7")))
        val frames = DmrFrame.split(burst)!!
        assertArrayEquals(a, frames[0]); assertArrayEquals(b, frames[1]); assertArrayEquals(c, frames[2])
        // A burst one byte short of 33 is rejected with null.
        assertNull(DmrFrame.split(burst.copyOf(32)))
    }
}
