package com.telsavio.pocptt

import console.Phone
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** First run: the launcher shows the consent screen; accepting opens the main screen, refusing closes the app. */
@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private val phone = Phone()

    @Test
    fun acceptOpensMainScreenAndIsRemembered() {
        phone.launch()
        assertTrue(phone.top is ConsentActivity)
        phone.tap(phone.find("ยอมรับและเริ่มใช้งาน"))
        assertTrue(phone.top is MainActivity)
        assertTrue(phone.screen().contains("[pttButton]"))
        assertTrue(Prefs(RuntimeEnvironment.getApplication()).consentAccepted)

        // The next start goes straight to the main screen.
        phone.quit(); phone.launch()
        assertTrue(phone.top is MainActivity)
    }

    @Test
    fun refuseClosesTheApp() {
        phone.launch()
        phone.tap(phone.find("ไม่ยอมรับ (ออกจากแอป)"))
        assertNull(phone.top)
    }
}
