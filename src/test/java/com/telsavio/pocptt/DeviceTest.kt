/*
 * Checks how the app acts on the device section the test central returns: an offered update, a key
 * template, a kiosk and obsolete-app policy, and a ring, plus the DMR ID claim and log out. Each
 * test fills servers.data.device before launch or before a new connect, then waits with shows or
 * until for the screen, prefs or platform state to follow. phone.owner decides whether the app
 * acts as device owner. As owner it applies the policy, hides apps and installs updates; otherwise
 * it only opens ordinary intents. Kiosk settings are process-wide in DeviceAdmin.Kiosk, so
 * kioskOff resets them after every test.
 */
package com.telsavio.pocptt

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.view.KeyEvent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The central's heartbeat and what it asks of the device; the DMR ID claim and log out. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest : AppTest() {
    /**
     * Shorthands that find a view by its shown text or name, then tap it or type into it.
     */
    private fun tap(what: String) = phone.tap(phone.find(what))
    private fun type(field: String, text: String) = phone.type(phone.find(field), text)
    /** Waits until the screen or a new toast shows [s]. */
    private fun shows(s: String) = until(s) { phone.screen().contains(s) }
    // The kiosk state lives in the app's process, which outlives a test here.
    @After
    fun kioskOff() { DeviceAdmin.Kiosk.wanted = false; DeviceAdmin.Kiosk.pin = "" }

    /**
     * Only versionCode varies between calls. The url is relative, and the opened intent shows it
     * joined to servers.centralUrl.
     */
    private fun update(code: Int) = JSONObject().put("versionCode", code).put("versionName", "0.129.41").put("url", "/update.apk")

    @Test
    fun updateIsOfferedItsLinkOpenedOfferedAgainInTheSettingsAndAsOwnerInstalledAndNoneAbove483IsTheLatest() {
        login("alice", "alice123")
        servers.data.device = JSONObject().put("update", update(484))
        phone.launch()
        shows("มีเวอร์ชันใหม่ 0.129.41")
        // Not yet device owner, so Download only opens the link as a VIEW intent.
        tap("ดาวน์โหลด")
        assertTrue(phone.screen().contains("opened: android.intent.action.VIEW ${servers.centralUrl}/update.apk"))
        // As device owner, accepting downloads the signed APK and hands it to the package installer.
        phone.owner(true)
        tap("settings"); tap("ตรวจหาอัปเดต")
        shows("มีเวอร์ชันใหม่ 0.129.41")
        tap("ดาวน์โหลด")
        until("installer") { phone.installer().contains("installed") }
        // The gateway's welcome now offers nothing above this build.
        servers.data.device = JSONObject().put("update", update(483))
        // connect() makes a fresh login so the changed device section is read; online() waits for
        // it before the settings check.
        svc.connect(); online()
        tap("ตรวจหาอัปเดต")
        shows("ใช้เวอร์ชันล่าสุด")
    }

    @Test
    fun keyTemplateFillsTheUnboundPttKeyAndWithForceReplacesABoundOne() {
        login("alice", "alice123")
        // F3 is bound to channel-down beforehand, to check that a template without force leaves an
        // existing binding alone.
        prefs.chDownKey = KeyEvent.KEYCODE_F3
        // Per the assertions, the empty key fills pttKey with F1 and "down" would fill chDownKey
        // with F2.
        servers.data.device = JSONObject().put("key_template", JSONObject().put("", KeyEvent.KEYCODE_F1).put("down", KeyEvent.KEYCODE_F2))
        // Opening the key binding page is what lets the template apply here. The page is then
        // reopened to check it lists F1 by the activity's keyName.
        val act = phone.openSettings(); tap("ผูกปุ่ม")
        until("template") { prefs.pttKey == KeyEvent.KEYCODE_F1 }
        assertEquals(KeyEvent.KEYCODE_F3, prefs.chDownKey)   // bound here: kept
        phone.back(); tap("ผูกปุ่ม")
        assertTrue(phone.screen().contains("TextView: " + act.keyName(KeyEvent.KEYCODE_F1)))

        phone.quit()
        // The template is edited in place while the app is closed. With force set, the relaunch
        // replaces both bound keys, pttKey with F4 and chDownKey with F2.
        servers.data.device.getJSONObject("key_template").put("", KeyEvent.KEYCODE_F4).put("force", true)
        phone.launch()
        until("forced template") { prefs.pttKey == KeyEvent.KEYCODE_F4 && prefs.chDownKey == KeyEvent.KEYCODE_F2 }
    }

    @Test
    fun asDeviceOwnerKioskKeepsLockTaskExitWantsThePinAndTheObsoleteAppIsAskedOnceAndHidden() {
        login("alice", "alice123")
        phone.owner(true); kioskAndObsolete()
        phone.launch()
        shows("แอป PTT รุ่นเก่า เลิกใช้แล้ว")
        // polState records that the app is owner and applied kiosk, and the top activity runs in
        // lock task.
        assertEquals("owner,kiosk", prefs.polState)
        assertTrue(shadowOf(phone.top).isLockTask)
        // As owner, uninstall hides the obsolete package through DevicePolicyManager, checked with
        // AdminReceiver as the admin component.
        tap("ถอนการติดตั้ง")
        assertTrue(phone.screen().contains("toast: ซ่อนแอปเก่าแล้ว"))
        val dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager::class.java)
        assertTrue(dpm.isApplicationHidden(ComponentName(phone.top!!, AdminReceiver::class.java), "com.example.oldptt"))
        phone.waitMs(300)
        assertNull(phone.screen(), phone.dialog)   // asked once

        // Exit asks for the PIN. A wrong one keeps MainActivity in lock task, and the policy's
        // 1234 ends lock task before the normal exit confirm.
        tap("exit"); type("PIN", "0000"); tap("OK")
        assertTrue(phone.screen().contains("toast: PIN ไม่ถูกต้อง"))
        assertTrue(phone.top is MainActivity && shadowOf(phone.top).isLockTask)
        tap("exit"); type("PIN", "1234"); tap("OK")
        assertFalse(shadowOf(phone.top).isLockTask)
        tap("ออก")
        assertNull(phone.top)
    }

    /** The policy asks for kiosk with PIN 1234; com.example.oldptt, installed here, is obsolete. */
    private fun kioskAndObsolete() {
        phone.installApp("com.example.oldptt")
        servers.data.device = JSONObject().put("policy", JSONObject().put("kiosk", true).put("pin", "1234"))
            .put("obsolete_packages", JSONArray().put(JSONObject().put("pkg", "com.example.oldptt").put("label", "PTT รุ่นเก่า")))
    }

    @Test
    fun notDeviceOwnerThePolicyIsNotAppliedAndTheObsoleteAppsUninstallOpens() {
        login("alice", "alice123"); kioskAndObsolete()
        phone.launch()
        shows("แอป PTT รุ่นเก่า เลิกใช้แล้ว")
        // Without owner rights the policy is recorded as not_owner and no lock task starts.
        // Uninstall opens a DELETE intent and exit asks no PIN.
        assertEquals("not_owner", prefs.polState)
        assertFalse(shadowOf(phone.top).isLockTask)
        tap("ถอนการติดตั้ง")
        assertTrue(phone.screen().contains("opened: android.intent.action.DELETE package:com.example.oldptt"))
        tap("exit")
        assertTrue(phone.screen().contains("ออกจากแอป?"))   // no PIN asked
    }

    @Test
    fun ringFromTheCentralOrTheGatewayRingsThePhone() {
        login("alice", "alice123")
        servers.data.device = JSONObject().put("ring", true)
        phone.launch()
        // The ringtone and the vibration, as the phone shows them.
        fun rang() = phone.screen().let { it.contains("tone: TONE_SUP_RINGTONE, 5000 ms") && it.contains("vibration: 5000 ms") }
        // The central's ring flag and the gateway's ring must both show the same 5000 ms tone and
        // vibration.
        until("central's ring") { rang() }
        online()
        assertTrue(servers.gateway.ring("alice"))
        until("gateway's ring") { rang() }
    }

    @Test
    fun dmrIdIsClaimedOrRefusedByTheCentralAndLogOutLeavesAnEmptyAccountOffline() {
        login("alice", "alice123")
        phone.openSettings(); online()
        tap("บัญชี")
        // An accepted claim is stored in prefs.dmrId and shown on the page. A refused one leaves
        // the earlier 5200199 in place.
        tap("DMR ID"); type("DMR ID", "5200199"); tap("บันทึก")
        shows("ได้ DMR ID 5200199 แล้ว")
        assertEquals(5200199, prefs.dmrId)
        assertTrue(phone.screen().contains("TextView: 5200199"))
        tap("DMR ID"); type("DMR ID", "5200102"); tap("บันทึก")
        shows("DMR ID 5200102 เป็นของผู้ใช้อื่น")
        assertEquals(5200199, prefs.dmrId)

        // Log out empties username, password and dmrId, takes the service offline and leaves the
        // account page without alice.
        tap("ออกจากระบบ / เปลี่ยนผู้ใช้")
        assertEquals("" to "", prefs.username to prefs.password)
        assertEquals(0, prefs.dmrId)
        until("offline") { svc.status == "ออฟไลน์" && !svc.online }
        val s = phone.screen()
        assertTrue(s, s.contains("[title] AppCompatTextView: บัญชี") && !s.contains("alice"))
    }
}
