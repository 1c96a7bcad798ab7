/*
 * Shows each SettingsUi dialog by calling it on the settings activity, then pumping the phone so
 * that it is on screen before the taps. Checks what each dialog hands its callback: the picked
 * index or value, the text exactly as typed, live previews, and the slider's starting value back
 * on Cancel or Back.
 */
package com.telsavio.pocptt

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings dialogs give their callbacks what the callers expect. */
@RunWith(RobolectricTestRunner::class)
class SettingsUiTest : AppTest() {
    /**
     * Holds the last value any callback gave and is shared by every dialog in a test, so each
     * assertion reads what the latest call left.
     */
    private var got: Any? = null

    private fun settings() = phone.openSettings()
    /** Shows a dialog as a row's tap would: the phone runs on after it. */
    private fun show(dialog: () -> Unit) { dialog(); phone.pump() }

    private fun tap(what: String) = phone.tap(phone.find(what))

    @Test
    fun choiceGivesTheIndexStepsTheValueAndTextTheRawText() {
        val act = settings()
        show { SettingsUi.choice(act, "t", arrayOf("a", "b"), 0) { got = it } }
        tap("b")
        assertEquals(1, got)

        show { SettingsUi.steps(act, "t", intArrayOf(400, 800, 1600), 1000, { "$it ms" }) { got = it } }
        assertTrue(phone.screen().contains("[x]: 800 ms"))   // the step nearest 1000
        tap("1600 ms")
        assertEquals(1600, got)

        show { SettingsUi.text(act, "t", "old", "ph") { got = it } }
        phone.type(phone.find("ph"), " new ")
        tap("บันทึก")
        assertEquals(" new ", got)
        show { SettingsUi.text(act, "t", "old", "ph") { got = it } }
        tap("Cancel")
        // Cancel never calls back, so got still holds the " new " saved by the dialog before.
        assertEquals(" new ", got)
    }

    @Test
    fun choiceLivePreviewsAndCommitsOnlyOnOk() {
        val act = settings()
        val previews = ArrayList<Int>()
        show { SettingsUi.choiceLive(act, "t", arrayOf("a", "b", "c"), 0, { previews += it }) { got = it } }
        tap("b"); tap("Cancel")
        assertNull(got)
        show { SettingsUi.choiceLive(act, "t", arrayOf("a", "b", "c"), 0, { previews += it }) { got = it } }
        phone.key(KeyEvent.KEYCODE_DPAD_DOWN)   // the D-pad moves onto b
        tap("c"); tap("OK")
        // The previews are the tap on b in the cancelled dialog, then the D-pad onto b, then the
        // tap on c. Cancel does not clear them.
        assertEquals(listOf(1, 1, 2), previews)
        assertEquals(2, got)
    }

    @Test
    fun sliderIsLiveAndCancelOrBackRestoresTheStartingValue() {
        val act = settings()
        show { SettingsUi.slider(act, "t", 50, 10, 100, { "$it%" }) { got = it } }
        phone.seekBar().progress = 20
        // Progress counts from the minimum, so 10 + 20 = 30.
        assertEquals(30, got)
        assertTrue(phone.screen().contains("30%"))
        tap("Cancel")
        // Cancel calls back once more with the starting 50.
        assertEquals(50, got)

        show { SettingsUi.slider(act, "t", 50, 10, 100, { "$it%" }) { got = it } }
        phone.seekBar().progress = 80
        phone.back()
        assertEquals(50, got)

        show { SettingsUi.slider(act, "t", 50, 10, 100, { "$it%" }) { got = it } }
        phone.seekBar().progress = 0
        tap("OK")
        // Progress 0 is the minimum, 10.
        assertEquals(10, got)
    }
}
