/*
 * Exercises the RF link setup screen reached from the settings, first on a phone with no radio
 * control port and then after phone.exec attaches a radio rooted at target/rf-test. Files in that
 * directory drive and record the radio: writing 1 or 0 to cos raises or drops its carrier, and ptt
 * reads 1 or 0 as the phone keys it. Radio.channel holds the last channel set, as transmit and
 * receive MHz to four decimals. Tests check the screen's messages, the saved prefs, the service's
 * gain previews and the gateway's rfLinks map, which maps a room to the user who linked it.
 */
package com.telsavio.pocptt

import android.widget.CheckBox
import com.telsavio.pocptt.net.Protocol
import console.Radio
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The RF link: its setup screen from the settings, and its switch, on this phone and with the radio stand-in. */
@RunWith(RobolectricTestRunner::class)
class RfLinkTest : AppTest() {
    private fun tap(what: String) = phone.tap(phone.find(what))
    private fun shows(s: String) = until(s) { phone.screen().contains(s) }

    private fun openSetup() {
        // Launches only when no activity is open, so the helper works both at a fresh start and
        // after backing out to the main screen.
        if (phone.top == null) phone.launch()
        tap("settings"); tap("ตั้งค่า RF Link")
        assertTrue(phone.top is RfLinkSetupActivity)
    }

    @Test
    fun setupScreenTellsThisPhoneHasNoRadioPreviewsAndSavesGainsAndRefusesAnOutOfBandChannel() {
        login("alice", "alice123")
        openSetup()
        online()
        assertEquals("RF Link ไม่ทำงาน", text("state"))
        tap("ทดสอบโมดูล")
        // Without a control port, the module test fails with a message instead of a reply.
        until("serial reply") { text("chMsg") == "❌ รุ่นนี้ไม่มีพอร์ตควบคุมวิทยุ" }
        tap("ตรวจวิทยุ")
        shows("PROF ไม่มีข้อมูลวิทยุในตัวของเครื่องรุ่นนี้")
        tap("OK")

        // Moving the sliders changes only the service's previews until save; the labels are
        // derived from the values, so 30 on the transmit slider reads 60%.
        phone.slide(80, "rxGain"); phone.slide(30, "txGain")
        assertEquals("80% (×9.8)", text("rxGainText"))
        assertEquals("60%", text("txGainText"))
        assertEquals(80, svc.rfPreviewRx); assertEquals(30, svc.rfPreviewTx)

        // 200 MHz is outside 134–174, so the channel is refused and rfTxMhz stays 0.
        phone.type(phone.find("chTx"), "200"); phone.type(phone.find("chRx"), "145.5")
        tap("สั่งใช้")
        assertEquals("❌ ความถี่ส่งต้องอยู่ระหว่าง 134–174 MHz", text("chMsg"))
        assertEquals(0f, prefs.rfTxMhz)

        tap("save")
        assertTrue(phone.screen().contains("toast: บันทึกระดับเสียงแล้ว"))
        // Saving persists both gains and marks the config as changed (cfgDirty).
        assertEquals(80, prefs.rfRxGain); assertEquals(30, prefs.rfTxGain); assertTrue(prefs.cfgDirty)
        // Leaving through save clears the previews and returns to the settings.
        assertNull(svc.rfPreviewRx); assertNull(svc.rfPreviewTx)
        assertTrue(phone.top is SettingsActivity)
    }

    @Test
    fun moduleOnTheControlPortAnswersTheTestAndHoldsTheChannelApplied() {
        // Attaches the radio backed by the target/rf-test files before the app starts.
        phone.exec("radio ${File("target/rf-test").absolutePath}")
        login("alice", "alice123")
        openSetup()
        tap("ทดสอบโมดูล")
        // The module's reply to the version query is shown as it arrives.
        until("version") { text("chMsg") == "✅ โมดูลวิทยุตอบแล้ว: +DMOVERQ:STAND-IN_V2.0" }
        phone.type(phone.find("chTx"), "145.5"); phone.type(phone.find("chRx"), "146")
        tap("สั่งใช้")
        // The message rounds receive to 146.0 MHz, while Radio.channel records both frequencies as
        // four-decimal strings.
        until("channel set") { text("chMsg") == "✅ ตั้งช่องแล้ว — ส่ง 145.5 / รับ 146.0 MHz" && Radio.channel == "145.5000 146.0000" }
    }

    @Test
    fun armedLinkTunesTheModuleToTheSavedChannelAtItsStart() {
        phone.exec("radio ${File("target/rf-test").absolutePath}")
        // The link is armed with a channel before the service starts, so tuning happens at its
        // start with no screen involved.
        prefs.rfLinkArmed = true; prefs.lastRoom = "ทีมเหนือ"; prefs.rfTxMhz = 145.5f; prefs.rfRxMhz = 146f
        aliceOnline()
        until("tuned") { Radio.channel == "145.5000 146.0000" && "📻 ตั้งช่องวิทยุ 145.5 MHz แล้ว" in svc.activityLog }
    }

    @Test
    fun switchIsRefusedWhereTheRoomAllowsNoLinkAndConfirmedWhereItDoesAndTheGatewayHearsIt() {
        val radio = File("target/rf-test").absoluteFile
        phone.exec("radio $radio")
        login("alice", "alice123")
        openSetup()
        online()
        // ห้องหลัก allows no RF link: refused, and the box clears.
        tap("rfLink")
        // The account may not link ห้องหลัก, so the switch is refused and unticked.
        assertTrue(phone.screen().contains("toast: บัญชีนี้ไม่มีสิทธิ์เปิด RF Link"))
        assertFalse((phone.find("rfLink") as CheckBox).isChecked)

        // Two backs reach the main screen, where the room is changed.
        phone.back(); phone.back()
        tap("channelBtn"); tap("ทีมเหนือ")
        until("joined") { text("channelBtn") == "ทีมเหนือ" }
        openSetup()
        // Where it does, it asks first; cancelled, the box clears and nothing is switched off.
        tap("rfLink")
        // Switching on asks for confirmation first.
        assertTrue(phone.screen().contains("เชื่อมเสียงระหว่างวิทยุกับห้องนี้?"))
        tap("Cancel")
        val s = phone.screen()
        assertTrue(s, !s.contains("ปิด RF Link แล้ว") && !(phone.find("rfLink") as CheckBox).isChecked)
        tap("rfLink"); tap("เปิด RF Link")
        // The gateway records alice as the link holder for ทีมเหนือ, and the arming is saved.
        until("gateway hears on") { servers.gateway.rfLinks["ทีมเหนือ"] == "alice" }
        assertTrue(prefs.rfLinkArmed)
        until("link ready") { text("state") == "พร้อม" }
        // Stopped and at once started again, the link polls the radio with one worker.
        svc.rfLink!!.stop(); assertNull(svc.rfLink!!.start())
        // After the stop and immediate restart, start's result is expected to be null, and once
        // the 200 ms have passed exactly one thread named rf-bridge exists.
        phone.waitMs(200)
        assertEquals(1, Thread.getAllStackTraces().keys.count { it.name == "rf-bridge" })

        // The radio's carrier talks into the room, and stops.
        phone.back(); phone.back()
        // A raised carrier makes the radio the room's talker, so the PTT button reports the
        // channel busy.
        File(radio, "cos").writeText("1")
        until("radio in the room") { text("pttButton") == "RF Link ใช้ช่องอยู่" }
        File(radio, "cos").writeText("0")
        until("radio done") { text("pttButton") == "กดเพื่อพูด" }
        // The room's audio keys the radio while it lasts.
        val bob = bobJoined("ทีมเหนือ")
        // bob's floor in the room keys the radio, and releasing it unkeys the radio.
        bob.send(Protocol.ptt(true))
        until("radio keyed") { File(radio, "ptt").readText() == "1" }
        bob.send(Protocol.ptt(false))
        until("radio unkeyed") { File(radio, "ptt").readText() == "0" }
        bob.close()

        openSetup()
        tap("rfLink")
        // Switching off needs no confirmation: a toast, the gateway's map empties, the service
        // stays online and the arming is cleared.
        assertTrue(phone.screen().contains("toast: ปิด RF Link แล้ว"))
        until("gateway hears off") { servers.gateway.rfLinks.isEmpty() }
        assertTrue(svc.online)
        assertFalse(prefs.rfLinkArmed)
    }
}
