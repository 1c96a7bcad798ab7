package com.telsavio.pocptt.ptt

import android.view.KeyEvent

/**
 * The keys that count as PTT when none is bound (prefs.pttKey = 0).
 */
object PttController {
    /** Keycodes PoC handsets' PTT side keys send: the spare function keys. */
    val DEFAULT_KEYCODES: Set<Int> = setOf(KeyEvent.KEYCODE_F11, KeyEvent.KEYCODE_F12)
    /** Linux scancodes of side keys (KEY_PROG1, KEY_PROG2) that reach Android with no keycode of their own. */
    val PTT_SCANCODES: Set<Int> = setOf(148, 149)
}
