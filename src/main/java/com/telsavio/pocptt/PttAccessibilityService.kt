/*
 * Receives hardware key events through an accessibility service and passes them to PttService in a
 * fixed order. It first logs the event and reports key presses while key probing is on, then wakes
 * the service on any key press. Keys the service claims for one-to-one calls are handled and
 * consumed, and only after that is the key compared against the PTT keys. PTT presses and releases
 * go to the service but are still passed on to other apps.
 */
package com.telsavio.pocptt

import android.accessibilityservice.AccessibilityService
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import com.telsavio.pocptt.ptt.PttController

/**
 * PTT 按键捕获后备通道。
 *
 * 启用此无障碍服务后，硬件按键事件会先经过这里：PTT 键转给 PttService，
 * 但**不消费**（返回 false），让按键继续传给前台应用；一对一通话的按键则由
 * 服务处理并吃掉。
 */
open class PttAccessibilityService : AccessibilityService() {

    /**
     * Created on the first key event, not when the service object is constructed.
     */
    private val prefs by lazy { Prefs(this) }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        if (Log.isLoggable("PttA11y", Log.DEBUG) || prefs.keyProbe) {
            // 打印事件字段（开了 keyProbe 或该 tag 的日志级别时）
            Log.i("PttA11y", "key ${if (event.action == KeyEvent.ACTION_DOWN) "DOWN" else "UP  "} " +
                    "keyCode=${event.keyCode} (${KeyEvent.keyCodeToString(event.keyCode)}) " +
                    "scanCode=${event.scanCode} device=${event.deviceId} " +
                    "src=0x${Integer.toHexString(event.source)} bound=${prefs.pttKey}")
        }
        // 按键探测开着时：把每次按下报告给服务，供设置页识别按的是哪个键。
        if (prefs.keyProbe && event.action == KeyEvent.ACTION_DOWN) {
            PttService.instance?.reportKey(
                event.keyCode, event.scanCode, event.deviceId, event.source, prefs.pttKey)
        }
        // 按下任意键时唤醒
        if (event.action == KeyEvent.ACTION_DOWN)
            PttService.instance?.wakeOnKey()
        // 一对一通话的按键由服务处理（优先于 PTT 键判断）。
        val svc = PttService.instance
        // "== true" turns a missing service into false, so the key falls through to the PTT check,
        // where the safe calls do nothing.
        if (svc?.isSmalltalkKey(event.keyCode) == true) {
            // Actions other than down and up send nothing, but they are still consumed below.
            when (event.action) {
                KeyEvent.ACTION_DOWN -> svc.smalltalkKeyEvent(true)
                KeyEvent.ACTION_UP -> svc.smalltalkKeyEvent(false)
            }
            return true  // 吃掉，不传给前台应用
        }
        // PTT 键：用户自定义键或默认 keycode，另外按 scanCode 匹配；
        // 不是 PTT 键就返回 false，让事件照常传给系统。
        val keys = if (prefs.pttKey != 0) setOf(prefs.pttKey) else PttController.DEFAULT_KEYCODES
        // The scancode match applies even when a custom key is set, so a known PTT scancode always
        // counts as PTT.
        val isPtt = event.keyCode in keys || event.scanCode in PttController.PTT_SCANCODES
        if (!isPtt) return false

        when (event.action) {
            KeyEvent.ACTION_DOWN -> PttService.instance?.externalPtt(true)
            KeyEvent.ACTION_UP -> PttService.instance?.externalPtt(false)
        }
        return false  // 不消费，让前台应用也收到
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // 不需要窗口内容事件。
    }

    override fun onInterrupt() {
        // 无需处理。
    }

    /**
     * Only logs; no other setup happens on connect.
     */
    override fun onServiceConnected() {
        Log.i("PttA11y", "PTT accessibility service connected")
    }
}
