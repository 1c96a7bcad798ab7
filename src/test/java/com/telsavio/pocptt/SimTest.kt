package com.telsavio.pocptt

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The SIM checks: the SIM screen, asking the carrier, manual entry, a changed card at start. */
@RunWith(RobolectricTestRunner::class)
class SimTest : AppTest() {
    private fun tap(what: String) = phone.tap(phone.find(what))
    private fun type(field: String, text: String) = phone.type(phone.find(field), text)
    private fun shows(s: String) = until(s) { phone.screen().contains(s) }
    private fun top() = phone.top!!.javaClass.simpleName

    @Test
    fun simScreenShowsTheCardAndStoresTheNumberFromTheCarrierOrTypedByHand() {
        phone.launch()
        phone.allow()   // the main screen's request, phone state among it
        phone.sim("52001", "8966011234567890123", "0811111111")
        tap("settings"); tap("ข้อมูลซิม")
        val s = phone.screen()
        assertTrue(s, s.contains("ค่าย: AIS  (52001)") && s.contains("ICCID: 8966011234567890123") && s.contains("0811111111"))

        phone.ussd("*545#", "หมายเลขของท่านคือ 66812345678")
        tap("สอบถามเบอร์")
        phone.allow()   // calling, asked for on the first USSD
        tap("ถามวันคงเหลือ")   // while the number is asked: no second question
        shows("📞 หมายเลขของท่านคือ 66812345678")
        assertEquals("0812345678", prefs.simNumber)
        assertEquals("AIS", prefs.simCarrier)
        assertEquals("8966011234567890123", prefs.simIccid)

        phone.ussd("*545#", "ขออภัย ระบบไม่สามารถให้บริการได้")
        tap("สอบถามเบอร์")
        shows("📞 ขออภัย")
        assertEquals("0812345678", prefs.simNumber)
        tap("กรอกเบอร์เอง")
        type("0812345678", "02 123 4567")   // a Bangkok landline
        tap("บันทึก")
        shows("อ่านเป็นเบอร์มือถือไทยไม่ได้")
        assertEquals("SimNumberActivity", top())
        type("0812345678", "089-123-4567")
        tap("บันทึก")
        assertEquals("0891234567", prefs.simNumber)
        assertEquals("manual", prefs.simState)
        assertEquals("SimInfoActivity", top())
        phone.back()
        assertTrue(phone.screen().contains("TextView: 0891234567"))   // the settings' SIM row
    }

    @Test
    fun expiryFromTheCarriersReplyOrTypedIsStoredAndShown() {
        // carol's gateway config carries a SIM alert: the SIM screen opens by itself.
        login("carol", "carol123")
        phone.sim("52001", "8966011234567890123", "")
        phone.launch()
        until("the SIM screen") { top() == "SimInfoActivity" }
        shows("ซิมของเครื่องนี้ใกล้หมดอายุ")

        phone.ussd("*121#", "ยอดเงินคงเหลือ 25.00 บาท ใช้ได้ถึง 31/12/2569")
        tap("ถามวันคงเหลือ")
        phone.allow()
        shows("📞 ยอดเงินคงเหลือ 25.00 บาท ใช้ได้ถึง 31/12/2569")
        assertEquals("ยอดเงินคงเหลือ 25.00 บาท ใช้ได้ถึง 31/12/2569", prefs.simExpiry)
        assertTrue(prefs.simExpiryAt > 0)
        assertEquals("", prefs.simNumber)   // an answer about the days left is no number

        tap("กรอกวันคงเหลือเอง")
        assertEquals(prefs.simExpiry, text("ใช้ได้ถึง"))   // the stored answer, ready to edit
        type("ใช้ได้ถึง", "เหลือ 30 วัน")
        tap("บันทึก")
        shows("บันทึกวันคงเหลือแล้ว")
        assertEquals("เหลือ 30 วัน", prefs.simExpiry)
        tap("กรอกวันคงเหลือเอง")
        assertEquals("เหลือ 30 วัน", text("ใช้ได้ถึง"))
    }

    @Test
    fun anotherCardAtStartShowsTheSimChangedScreenAndTheSameCardNothing() {
        prefs.simIccid = "8966011111111111111"; prefs.simNumber = "0811111111"; prefs.simCarrier = "AIS"
        prefs.simCheckedAt = System.currentTimeMillis()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
        phone.sim("52005", "8966052222222222222", "")
        phone.ussd("*102*9#", "เบอร์ของคุณ 092-222-2222")
        phone.ussd("*101*9#", "ใช้ได้ถึง 15/01/2570")
        newProcess()
        phone.launch()
        until("the SIM-changed screen") { top() == "SimChangedActivity" }
        val s = phone.screen()
        assertTrue(s, s.contains("เบอร์: 0922222222") && s.contains("ค่าย: dtac") && s.contains("ใช้ได้ถึง 15/01/2570"))
        assertEquals("8966052222222222222", prefs.simIccid)

        // The card now known and checked: the next start asks the carrier nothing.
        phone.ussd("*102*9#", "เบอร์ของคุณ 0933333333")
        phone.quit(); newProcess(); phone.launch()
        phone.waitMs(300)
        assertEquals("MainActivity", top())
        assertEquals("0922222222", prefs.simNumber)
    }

    @Test
    fun parseNumberReadsAThaiMobileNumberOutOfText() {
        assertEquals("0812345678", SimCodes.parseNumber("หมายเลขของท่านคือ 0812345678"))
        assertEquals("0912345678", SimCodes.parseNumber("Your number: 66912345678."))
        assertEquals("0612345678", SimCodes.parseNumber("+66 61-234-5678"))
        assertEquals("0812345678", SimCodes.parseNumber("ยอด 10.00 บาท เบอร์ 081 234 5678"))
        for (bad in listOf(null, "", "ใช้ได้ถึง 31/12/2569", "0212345678", "0712345678", "081234567",
                           "08123456789", "6681234567890"))
            assertNull(bad, SimCodes.parseNumber(bad))
    }

    /** A new process: SimWatch's check of an earlier start (or test) is gone with it. */
    private fun newProcess() = ReflectionHelpers.setStaticField(SimWatch::class.java, "running", false)
}
