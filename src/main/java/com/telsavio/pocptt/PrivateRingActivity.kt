/*
 * Shows an incoming private call and passes the user's choice to the running PttService, closing
 * when that service stops reporting a ringing call. onCreate and onNewIntent read the caller id
 * from PttService.instance.pcRinging, fall back to the intent extra or the earlier value, and
 * rebuild the layout. A poll on the main looper watches pcRinging every half second. The answered
 * flag is shared by answer, the poll and onDestroy, so pcAccept or pcReject runs at most once per
 * instance.
 */
package com.telsavio.pocptt

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Full-screen incoming-call screen for a private call, shown above the lock screen.
 *  Tap รับสาย to accept or ปฏิเสธ to reject. Closes by itself once the call stops ringing. */
class PrivateRingActivity : Activity() {
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Set when the user decides and also when the poll sees ringing stop, so any later answer call
     * does nothing.
     */
    private var answered = false
    private var from = ""
    /**
     * Reposts itself every 500 ms. Once there is no service instance or pcRinging is null, it
     * marks the screen answered so onDestroy sends no reject, then finishes.
     */
    private val tick = object : Runnable { override fun run() {
        if (PttService.instance?.pcRinging == null) { answered = true; finish(); return }
        ui.postDelayed(this, 500)
    } }

    override fun onCreate(b: Bundle?) {
        ScreenLock.apply(this)
        super.onCreate(b)
        // These calls exist only from API 27. The window flags below are added on every version,
        // which also covers older releases, and FLAG_KEEP_SCREEN_ON keeps the display on while
        // ringing.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true) }
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Prefers the service's live caller id. If there is no service and no "from" extra, the
        // caller id is an empty string.
        from = PttService.instance?.pcRinging ?: intent.getStringExtra("from") ?: ""
        setContentView(buildView(PttService.instance?.pcRingingName ?: ""))
        ui.post(tick)
    }
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        // Keeps the previous caller id when the service no longer reports one. The poll is already
        // running, so it is not posted again.
        from = PttService.instance?.pcRinging ?: from
        setContentView(buildView(PttService.instance?.pcRingingName ?: ""))
    }
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * A smallest width under 320dp switches to compact padding, text and button sizes, and drops
     * the subtitle line.
     */
    private fun small() = resources.configuration.smallestScreenWidthDp < 320

    // Name is the headline; the caller id is shown below it, smaller and muted.
    // Without a distinct name, the caller id itself becomes the headline.
    private fun buildView(name: String): View {
        // The comparison ignores case. For example, name "Bob" with from "bob" counts as no
        // distinct name, so the caller id becomes the headline and no second line is added.
        val hasName = name.isNotEmpty() && !name.equals(from, true)
        val pad = if (small()) 10 else 24
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#0E1417")); setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
        }
        val who = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = android.view.Gravity.CENTER }
        who.addView(TextView(this).apply { text = "📞 สายเรียกเข้า"; setTextColor(Color.parseColor("#2FA8FF")); textSize = if (small()) 16f else 22f; gravity = android.view.Gravity.CENTER; setPadding(0, 0, 0, dp(4)) })
        who.addView(TextView(this).apply { text = if (hasName) name else from; setTextColor(Color.parseColor("#E8EEF0")); textSize = if (small()) 20f else 26f; gravity = android.view.Gravity.CENTER; maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
        if (hasName) who.addView(TextView(this).apply { text = from; setTextColor(Color.parseColor("#8A9BA3")); textSize = if (small()) 12f else 15f; gravity = android.view.Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        if (!small()) who.addView(TextView(this).apply { text = "กำลังโทรหาคุณ"; setTextColor(Color.parseColor("#8A9BA3")); textSize = 15f; gravity = android.view.Gravity.CENTER; setPadding(0, dp(6), 0, 0) })
        // Height 0 with weight 1 makes the ScrollView take the space above the buttons, so long
        // text scrolls while both buttons stay on screen.
        root.addView(ScrollView(this).apply { isFillViewport = true; addView(who); layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f) })
        val btnH = dp(if (small()) 46 else 58)
        val accept = Button(this).apply { text = "รับสาย"; setTextColor(Color.WHITE); textSize = if (small()) 16f else 18f
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, btnH).apply { bottomMargin = dp(if (small()) 8 else 14) }
            setOnClickListener { answer(true) } }
        val reject = Button(this).apply { text = "ปฏิเสธ"; setTextColor(Color.WHITE); textSize = if (small()) 16f else 18f
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, btnH)
            setOnClickListener { answer(false) } }
        // Highlight whichever button has focus.
        FocusHighlight.decision(accept, android.graphics.Color.parseColor("#27C86A"))
        FocusHighlight.decision(reject, android.graphics.Color.parseColor("#E5484D"))
        root.addView(accept); root.addView(reject)
        // isFocusableInTouchMode lets requestFocus succeed in touch mode, so focus starts on
        // accept.
        accept.apply { isFocusableInTouchMode = true; requestFocus() }
        return root
    }
    private fun answer(accept: Boolean) {
        // Repeated taps, a back press, or onDestroy after a decision return here without calling
        // the service again.
        if (answered) return
        answered = true
        ui.removeCallbacks(tick)
        val s = PttService.instance
        if (accept) s?.pcAccept() else s?.pcReject()
        finish()
    }
    override fun onBackPressed() = answer(false)                   // back = reject
    /**
     * Removes the poll first. Then, if the screen closes with no decision while the service still
     * reports ringing, the call is rejected.
     */
    override fun onDestroy() { ui.removeCallbacks(tick); super.onDestroy(); if (!answered && PttService.instance?.pcRinging != null) answer(false) }
}
