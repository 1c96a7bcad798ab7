package com.telsavio.pocptt

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

// Full-screen, vibrating, beeping "Allow camera?" prompt for the receiving side.
// DEFAULT IS DENY: if they ignore/miss the prompt, the camera is refused
// (the answer goes to PttService via onCamConsent).
@Suppress("DEPRECATION")
class CameraConsentActivity : Activity() {
    private val ui = Handler(Looper.getMainLooper())
    private var tone: ToneGenerator? = null
    private var vibrator: Vibrator? = null
    private var answered = false

    private val beep = object : Runnable {
        override fun run() {
            try { tone?.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 700) } catch (_: Throwable) {}
            ui.postDelayed(this, 1600)
        }
    }
    // No answer within 25s = DENY.
    private val autoDeny = Runnable { answer(false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        ScreenLock.apply(this)
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        setContentView(buildView(intent.getStringExtra("cam")))
        startAlert()
        ui.postDelayed(autoDeny, 25000)
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun buildView(cam: String?): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.parseColor("#0E1417"))
        setPadding(dp(24), dp(28), dp(24), dp(28))

        addView(TextView(this@CameraConsentActivity).apply {
            text = "📷 คำขอดูกล้อง"
            setTextColor(Color.parseColor("#FFB020"))
            textSize = 22f; gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(10))
        })
        addView(TextView(this@CameraConsentActivity).apply {
            text = "ศูนย์สั่งการขอเปิดกล้องของคุณเพื่อดูภาพสด" +
                   if (cam != null) "\n(กล้อง: $cam)" else ""
            setTextColor(Color.parseColor("#E8EEF0")); textSize = 16f; gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(24))
        })

        val allow = Button(this@CameraConsentActivity).apply {
            text = "อนุญาต"; setTextColor(Color.WHITE); textSize = 18f
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58))
                .apply { bottomMargin = dp(14) }
            setOnClickListener { answer(true) }
        }
        val deny = Button(this@CameraConsentActivity).apply {
            text = "ปฏิเสธ"; setTextColor(Color.WHITE); textSize = 18f
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58))
            setOnClickListener { answer(false) }  // default = refuse
        }
        FocusHighlight.decision(allow, Color.parseColor("#27C86A"))
        FocusHighlight.decision(deny,  Color.parseColor("#E5484D"))
        addView(allow); addView(deny)
        // Default focus = DENY (the safe default): a center-click refuses the
        // camera unless the user deliberately moves focus up to Allow.
        deny.isFocusableInTouchMode = true
        deny.requestFocus()
    }

    private fun startAlert() {
        // User-set alert volume, clamped to 0..100.
        val pct = Prefs(this).alertVolPct.coerceIn(0, 100)
        try { tone = ToneGenerator(AudioManager.STREAM_MUSIC, pct) } catch (_: Throwable) { tone = null }
        ui.post(beep)
        try {
            val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            v.vibrate(longArrayOf(0, 400, 350, 400, 350), 0)
            vibrator = v
        } catch (_: Throwable) { vibrator = null }
    }

    private fun answer(allow: Boolean) {
        if (answered) return
        answered = true
        ui.removeCallbacks(beep); ui.removeCallbacks(autoDeny)
        try { tone?.stopTone(); tone?.release() } catch (_: Throwable) {}
        try { vibrator?.cancel() } catch (_: Throwable) {}
        PttService.instance?.onCamConsent(allow)
        finish()
    }

    override fun onBackPressed() = answer(false)  // back = refuse (safe default)
    override fun onDestroy() { super.onDestroy(); answer(false) }  // never leave a pending grant hanging
}
