/*
 * Builds a consent screen entirely in code, without a layout resource: a ScrollView wraps one
 * vertical column that holds a title, explanatory text, one entry per permission, a policy link
 * and two buttons. Accepting stores Prefs.CONSENT_VERSION through Prefs and then starts
 * MainActivity as the root of a fresh task. Refusing, by button or by Back, calls finishAffinity.
 * ScreenLock.apply runs before super.onCreate and before the view is built.
 */
package com.telsavio.pocptt

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Privacy notice and consent screen, shown before the app can be used.
 */
class ConsentActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called ahead of super.onCreate and setContentView, so whatever it sets on this activity
        // is in place before the window content exists.
        ScreenLock.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(buildView())
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating, e.g. 14 dp at
     * density 2.75 gives 38.5, stored as 38 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * One permission entry is a single TextView: icon and title, joined by two spaces, on the
     * first line and the body on the next; 14 dp of bottom padding separates entries.
     */
    private fun bullet(icon: String, title: String, body: String): TextView =
        TextView(this).apply {
            text = "$icon  $title\n$body"
            setTextColor(Color.parseColor("#D6DEE1"))
            textSize = 14f
            setPadding(0, 0, 0, dp(14))
            setLineSpacing(dp(2).toFloat(), 1f)
        }

    private fun buildView(): View {
        // A ScrollView takes only one direct child, so every element is added to col and this
        // ScrollView is what onCreate receives as content.
        val scroll = ScrollView(this).apply { setBackgroundColor(Color.parseColor("#0E1417")) }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(30), dp(24), dp(26))
        }
        scroll.addView(col)

        col.addView(TextView(this).apply {
            text = getString(R.string.app_name)
            setTextColor(Color.parseColor("#FFB020"))
            textSize = 26f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })
        col.addView(TextView(this).apply {
            text = "ความเป็นส่วนตัว — โปรดอ่านก่อนใช้งาน"
            setTextColor(Color.parseColor("#8A979D"))
            textSize = 13f
            setPadding(0, dp(4), 0, dp(20))
        })

        col.addView(TextView(this).apply {
            text = "แอปนี้เป็นเครื่องมือสื่อสารสำหรับงานภาคสนามที่มีศูนย์สั่งการ เพื่อให้ทำงานได้ แอปจำเป็นต้องเข้าถึงข้อมูลต่อไปนี้:"
            setTextColor(Color.parseColor("#E8EEF0"))
            textSize = 15f
            setPadding(0, 0, 0, dp(18))
        })

        col.addView(bullet("📍", "ตำแหน่ง (GPS)",
            "ส่งพิกัดของคุณให้ศูนย์สั่งการเห็นบนแผนที่ ตามโหมดที่ตั้งไว้ (ปิด / เมื่อกดพูด / ต่อเนื่อง)"))
        col.addView(bullet("🎙", "ไมโครโฟน",
            "ใช้สำหรับพูดสื่อสาร (Push-to-Talk)"))
        col.addView(bullet("📷", "กล้อง",
            "ใช้เฉพาะเมื่อศูนย์สั่งการร้องขอ และคุณต้องกด “อนุญาต” ทุกครั้ง จอดับจะไม่ส่งภาพ"))
        col.addView(bullet("🔔", "การแจ้งเตือน",
            "แสดงสถานะการเชื่อมต่อและคำขอต่าง ๆ"))

        col.addView(TextView(this).apply {
            text = "ข้อมูลทั้งหมดถูกส่งไปยังเซิร์ฟเวอร์ศูนย์สั่งการของหน่วยงานคุณเท่านั้น ไม่มีการขายหรือแบ่งปันให้บุคคลที่สาม"
            setTextColor(Color.parseColor("#E8EEF0"))
            textSize = 14f
            setPadding(0, dp(6), 0, dp(10))
        })

        val policy = "https://consent-portal.example/privacy"
        col.addView(TextView(this).apply {
            text = "อ่านนโยบายความเป็นส่วนตัวฉบับเต็ม: $policy"
            setTextColor(Color.parseColor("#5DADE2"))
            textSize = 13f
            setPadding(0, 0, 0, dp(24))
            // runCatching swallows the exception thrown when no installed app handles ACTION_VIEW
            // for the link, so a tap then does nothing instead of crashing.
            setOnClickListener {
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(policy)))
                }
            }
        })

        col.addView(Button(this).apply {
            text = "ยอมรับและเริ่มใช้งาน"
            setBackgroundColor(Color.parseColor("#27C86A"))
            setTextColor(Color.WHITE)
            textSize = 17f
            // Full width at a fixed 56 dp height, with a 12 dp gap before the refuse button.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)).apply {
                bottomMargin = dp(12)
            }
            setOnClickListener {
                // Acceptance is written before MainActivity is started, so the stored version is
                // already present when it runs.
                Prefs(this@ConsentActivity).consentVersion = Prefs.CONSENT_VERSION
                // NEW_TASK with CLEAR_TASK removes the existing task so MainActivity becomes its
                // root and Back cannot return here; finish() also ends this instance.
                startActivity(Intent(this@ConsentActivity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
        })

        col.addView(Button(this).apply {
            text = "ไม่ยอมรับ (ออกจากแอป)"
            setBackgroundColor(Color.parseColor("#1B262B"))
            setTextColor(Color.parseColor("#E5484D"))
            textSize = 15f
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50))
            // Refusing closes the app entirely.
            setOnClickListener { finishAffinity() }
        })

        // Centered small note below both buttons, pushed 16 dp down from the refuse button by its
        // top padding.
        col.addView(TextView(this).apply {
            text = "การกด “ยอมรับ” ถือว่าคุณยินยอมให้แอปเข้าถึงข้อมูลข้างต้นเพื่อการปฏิบัติงาน"
            setTextColor(Color.parseColor("#5C6B71"))
            textSize = 11f
            gravity = Gravity.CENTER
            setPadding(0, dp(16), 0, 0)
        })

        return scroll
    }

    /**
     * The suppression is needed because onBackPressed is deprecated on newer API levels;
     * overriding it stops Back from simply closing this screen and reaching whatever lies beneath.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back = refuse = exit.
        finishAffinity()
    }
}
