/*
 * Walks the settings screen, opened from the main screen's gear, against the test servers: the
 * account and its check with the central, key binding, SSIDs and APRS symbol, subscribed and
 * watched rooms, AllStar rooms, problem reports and clearing data. Each test drives widgets by
 * their visible text or id through the simulated phone, then checks prefs, the service svc or the
 * servers' records. The file also defines Phone.openSettings, which LocalDmrTest calls too; it
 * launches the app, taps the gear and returns the SettingsActivity on top.
 */
package com.telsavio.pocptt

import android.view.KeyEvent
import console.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings screen, opened from the main screen's gear, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    private fun openSettings() = phone.openSettings()
    private fun tap(what: String) = phone.tap(phone.find(what))
    private fun type(field: String, text: String) = phone.type(phone.find(field), text)
    /** Waits until the screen or a new toast shows [s]. */
    private fun shows(s: String) = until(s) { phone.screen().contains(s) }

    @Test
    fun accountIsSetAndCheckedWithTheCentral() {
        openSettings()
        tap("บัญชี")
        tap("ชื่อผู้ใช้"); type("username", "ops.alice"); tap("บันทึก")
        tap("รหัสผ่าน"); type("password", "alice123"); tap("บันทึก")
        // The org code comes after a username typed with its prefix: the login is not ops.ops.alice.
        tap("ใช้รหัสองค์กร"); type("org", "OPS"); tap("บันทึก")
        // The username row shows the text as typed, org code or not.
        assertTrue(phone.screen().contains("TextView: ops.alice"))
        tap("บันทึกและตรวจบัญชี")
        // With the org code on, the central refuses the check.
        shows("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง")

        // A second tap on the row, and the same username and password now log in.
        tap("ใช้รหัสองค์กร")
        tap("บันทึกและตรวจบัญชี")
        shows("เข้าสู่ระบบแล้ว")
        // A successful check stores the DMR ID the central gives for the account.
        assertEquals(5200101, prefs.dmrId)
        assertTrue(phone.screen().contains("TextView: 5200101"))
        online()   // the service logs in with the checked account
    }

    @Test
    fun accountCheckRefusesAnEmptyUsernameAndTellsAnUnreachableCentral() {
        openSettings()
        tap("บัญชี")
        tap("บันทึกและตรวจบัญชี")
        // An empty username is refused before anything is sent.
        shows("ใส่ชื่อผู้ใช้ก่อน")
        // Port 1 on loopback gives an unreachable central; a failed check leaves dmrId at 0.
        login("alice", "alice123"); prefs.centralUrl = "http://127.0.0.1:1"
        tap("บันทึกและตรวจบัญชี")
        shows("เข้าระบบไม่ได้")
        assertEquals(0, prefs.dmrId)
    }

    @Test
    fun keyIsBoundByPressingItClearedByLongPressAndBackCancels() {
        val act = openSettings()
        tap("ผูกปุ่ม")
        tap("ปุ่มพูด (PTT)")
        // The key pressed while the dialog waits is bound, and its name shows on the row.
        phone.key(KeyEvent.KEYCODE_F1)
        assertEquals(KeyEvent.KEYCODE_F1, prefs.pttKey)
        assertTrue(phone.screen().contains("TextView: " + act.keyName(KeyEvent.KEYCODE_F1)))

        // A long press clears the binding to 0.
        phone.longPress(phone.find("ปุ่มพูด (PTT)"))
        assertEquals(0, prefs.pttKey)
        tap("ปุ่มพูด (PTT)")
        phone.back()
        val s = phone.screen()
        // Back cancels the wait with a toast and leaves the key binding screen, titled ผูกปุ่ม,
        // with no dialog.
        assertTrue(s, s.contains("toast: ยกเลิกการผูกปุ่ม") && s.contains("[title] AppCompatTextView: ผูกปุ่ม"))
        assertNull(phone.dialog)
        assertEquals(0, prefs.pttKey)
    }

    @Test
    fun ssidAprsSsidAndSymbolShowOnTheirRows() {
        openSettings()
        tap("บัญชี"); tap("หมายเลขเครื่อง / SSID")
        tap("หมายเลขเครื่อง"); tap("2")
        // The APRS SSID, not set yet, follows the device number: 2 + 7.
        assertTrue(phone.screen().contains("TextView: -9 (รถยนต์)"))
        tap("APRS SSID"); tap("-5 (สมาร์ตโฟน)")
        tap("สัญลักษณ์ APRS (icon)"); tap("รถยนต์")
        val s = phone.screen()
        for (v in listOf("TextView: 2", "TextView: -5 (สมาร์ตโฟน)", "TextView: รถยนต์")) assertTrue(s, s.contains(v))
        // The prefs hold the device number, the APRS SSID as a number and the symbol's code.
        assertEquals(listOf(2, 5, "/>"), listOf(prefs.ssid, prefs.aprsSsid, prefs.aprsSymbol))
    }

    @Test
    fun roomsCallingChannelAndWatchingAreSaved() {
        // alice's config at the gateway starts with watch_gain 50; the end of the test checks that
        // the 30 set on the phone is still in prefs after a reconnect.
        servers.data.users.getValue("alice").config.put("watch_gain", 50)   // kept at the gateway
        login("alice", "alice123")
        openSettings()
        online()
        tap("ห้องที่รับฟัง")
        shows("Team South · Bangkok")
        // Team South was subscribed, so tapping it unticks it, and saving leaves the other two.
        tap("Team South · Bangkok"); tap("บันทึก")
        shows("บันทึกแล้ว")
        assertEquals(setOf("ห้องหลัก", "ทีมเหนือ"), servers.data.users.getValue("alice").subs.toSet())
        // The service's picker follows once it is online again with the new list.
        until("the picker without it") { svc.online && svc.rooms == listOf("ห้องหลัก", "ทีมเหนือ") }

        tap("ช่องเรียก"); tap("ห้องช่องเรียก"); tap("ทีมเหนือ")
        assertEquals("ทีมเหนือ", prefs.callChannel)
        phone.back()

        tap("เฝ้าฟังห้องอื่น")
        tap("เปิดเฝ้าฟัง")
        until("watching") { svc.watchOn }
        // Turning watching on reaches the central's record for alice.
        assertEquals(true, servers.central.watchOn["alice"])
        tap("ความดังห้องเฝ้าฟัง")
        phone.seekBar().progress = 20   // 10 + 20
        tap("OK")
        // The seek bar's offset of 10 is added, so prefs hold 30.
        assertEquals(30, prefs.watchGainPct)
        tap("เลือกห้องที่เฝ้าฟัง")
        shows("ทีมเหนือ · Bangkok")
        tap("ทีมเหนือ · Bangkok"); tap("บันทึก")
        shows("บันทึกแล้ว")
        // The central's watch set replaces the earlier one with the single room picked.
        assertEquals(setOf("ทีมเหนือ"), servers.central.watch["alice"])

        // The gain set here outlasts a reconnect.
        phone.back(); tap("บัญชี"); tap("บันทึกและตรวจบัญชี")
        // A fresh account check reconnects the service; the short wait lets any reconnect work
        // finish before the gain is read.
        shows("เข้าสู่ระบบแล้ว"); online(); phone.waitMs(300)
        assertEquals(30, prefs.watchGainPct)
    }

    @Test
    fun logoutLeavesNoRoomOrRosterOnTheMainScreen() {
        aliceOnline()
        tap("settings"); tap("บัญชี"); tap("ออกจากระบบ / เปลี่ยนผู้ใช้")
        phone.back(); phone.back()
        until("offline") { text("status") == "ออฟไลน์" }
        // Logging out resets the channel button and the roster count to their empty labels.
        assertEquals(listOf("ห้อง", "👥 0"), listOf(text("channelBtn"), text("roomUsersBtn")))
    }

    @Test
    fun aslRoomsAreListedMovedAddedAndARefusalTold() {
        login("alice", "alice123")
        openSettings()
        tap("ห้อง AllStar")
        // The AllStar list shows each room's node and target node.
        shows("โหนด 51234 → 2560")
        tap("ASL ห้องหลัก"); type("ปลายทาง", "2561"); tap("บันทึก")
        shows("โหนด 51234 → 2561")
        // Saving the edit closes its dialog.
        assertNull(phone.dialog)
        tap("+ เพิ่มห้อง"); type("ชื่อห้อง", "ห้องใหม่"); type("โหนด", "51235"); type("ปลายทาง", "2562"); tap("บันทึก")
        shows("โหนด 51235 → 2562")
        // The central's list holds the edited target and the new room's target, in that order.
        assertEquals(listOf("2561", "2562"), servers.data.asl.map { it.targetNode })

        // A wrong password: the list cannot load, and adding tells the central's refusal.
        prefs.password = "wrong"
        // A wrong password is put straight into prefs, so only the central's answers change.
        phone.back(); tap("ห้อง AllStar")
        shows("โหลดห้อง AllStar ไม่ได้")
        tap("+ เพิ่มห้อง"); type("ชื่อห้อง", "x"); tap("บันทึก")
        shows("user หรือรหัสผ่านไม่ถูกต้อง")
        // On the central's refusal, the add dialog stays open.
        assertTrue(phone.dialog != null)
    }

    @Test
    fun reportReachesTheGatewayAndClearDataRestartsAtConsent() {
        login("alice", "alice123")
        openSettings()
        online()
        tap("แจ้งปัญหา"); tap("เสียง"); type("รายละเอียด", "ไม่มีเสียง"); tap("บันทึก")
        // The gateway answers with a report number, #1 for the first report.
        shows("ได้รับเรื่องแล้ว #1")

        tap("ล้างข้อมูลทั้งหมด"); tap("ล้างข้อมูล")
        assertTrue(phone.top is ConsentActivity)
        // Clearing data returns to consent with the username emptied.
        assertEquals("", prefs.username)
    }

    @Test
    fun clearDataWipesWithoutTheServiceRunning() {
        openSettings()
        // No service instance exists, and clearing still works without one.
        assertNull(PttService.instance)
        prefs.lastRoom = "ห้องหลัก"
        tap("ล้างข้อมูลทั้งหมด"); tap("ล้างข้อมูล")
        assertTrue(phone.top is ConsentActivity)
        assertEquals("", prefs.lastRoom)
    }
}

/** The settings screen as the app opens it: the main screen's gear. */
fun Phone.openSettings(): SettingsActivity {
    // Launches each time, so the gear is tapped on a main screen.
    launch()
    tap(find("settings"))
    return top as SettingsActivity
}
