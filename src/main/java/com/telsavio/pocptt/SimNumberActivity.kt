/*
 * Shows a one-field form that saves either a SIM number or free text about remaining usage days,
 * chosen by the mode extra. The companion's start packs mode, carrier, iccid and seed into the
 * Intent, and onCreate reads them back. onCreate builds the whole view tree in code, sizes text
 * from the smallest screen width, and prefills the box from seed or the stored Prefs value. Save
 * writes to Prefs and finishes. Number mode saves only when SimCodes.parseNumber returns non-null,
 * while expiry mode treats empty input as a cancel.
 */
package com.telsavio.pocptt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * จอรับ "เบอร์ของซิม" หรือ "วันใช้งานคงเหลือ" ที่ผู้ใช้พิมพ์เองจากที่เห็นบนจอ
 * แล้วบันทึกลง Prefs
 */
class SimNumberActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        ScreenLock.apply(this)
        super.onCreate(savedInstanceState)
        val p = Prefs(this)

        // Any mode other than "expiry", including a missing extra, falls back to number mode.
        val modeExpiry = intent.getStringExtra(EXTRA_MODE) == MODE_EXPIRY
        val carrier = intent.getStringExtra(EXTRA_CARRIER).orEmpty()
        val iccid = intent.getStringExtra(EXTRA_ICCID).orEmpty()   // ใช้ตอนกดบันทึกเฉย ๆ
        val seed = intent.getStringExtra(EXTRA_SEED).orEmpty()     // ค่าที่ใส่ไว้ก่อน ตอนเปิดมาเพื่อดู/แก้

        val sw = resources.configuration.smallestScreenWidthDp
        // The base size steps down with the smallest width, e.g. 340dp gives 30sp and 300dp gives
        // 26sp. Every other size on this screen is a fraction of baseSp.
        val baseSp = when {
            sw >= 360 -> 34f; sw >= 320 -> 30f; sw >= 280 -> 26f; else -> 22f
        }
        // The box is shrunk for expiry text, e.g. 34 × 0.62 ≈ 21.1sp at the largest step.
        val boxSp = if (modeExpiry) baseSp * 0.62f else baseSp
        val dp = resources.displayMetrics.density

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // 10dp is converted to pixels and truncated, e.g. 25px at density 2.5.
            setPadding((10 * dp).toInt(), (10 * dp).toInt(), (10 * dp).toInt(), (10 * dp).toInt())
        }

        root.addView(label(
            if (modeExpiry) "วันใช้งานคงเหลือ" else "เบอร์ของซิมนี้", baseSp * 0.7f, bold = true))
        if (carrier.isNotEmpty()) root.addView(label(carrier, baseSp * 0.5f))
        root.addView(label(
            if (modeExpiry) "พิมพ์ข้อความที่เห็นบนจอ" else "พิมพ์เบอร์ที่เห็นบนจอ", baseSp * 0.45f))

        val box = EditText(this).apply {
            // Number mode gets the phone keypad, and expiry mode gets multi-line free text.
            inputType = if (modeExpiry) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        else InputType.TYPE_CLASS_PHONE
            setTextSize(TypedValue.COMPLEX_UNIT_SP, boxSp)
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            hint = if (modeExpiry) "เช่น ใช้ได้ถึง 31/12/2569" else "0812345678"
            // ใส่ค่า seed (ถ้าไม่มีใช้ค่าที่บันทึกไว้) + วางเคอร์เซอร์ท้ายสุด
            setText(seed.ifEmpty { if (modeExpiry) p.simExpiry else p.simNumber })
            // Places the cursor after the prefilled text, with 0 when text is null.
            setSelection(text?.length ?: 0)
        }
        root.addView(box, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = (8 * dp).toInt()
        })

        root.addView(Button(this).apply {
            text = "บันทึก"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, baseSp * 0.6f)
            setOnClickListener {
                // Null text becomes an empty string, and surrounding spaces are trimmed before any
                // check.
                val raw = box.text?.toString()?.trim().orEmpty()
                if (modeExpiry) {
                    // Empty expiry input just closes, so carrier and simCheckedAt are left
                    // untouched too.
                    if (raw.isEmpty()) { finish(); return@setOnClickListener }
                    // Stores at most 300 characters and records when the text was saved.
                    p.simExpiry = raw.take(300); p.simExpiryAt = System.currentTimeMillis()
                    Toast.makeText(this@SimNumberActivity, "บันทึกวันคงเหลือแล้ว", Toast.LENGTH_LONG).show()
                } else {
                    val num = SimCodes.parseNumber(raw)
                    // An unparsable number writes nothing and keeps the screen open for
                    // correction.
                    if (num == null) {
                        Toast.makeText(this@SimNumberActivity,
                            "อ่านเป็นเบอร์มือถือไทยไม่ได้ (06/08/09 สิบหลัก)", Toast.LENGTH_LONG).show()
                        return@setOnClickListener
                    }
                    p.simNumber = num
                    // An empty iccid keeps whatever ICCID is already stored.
                    if (iccid.isNotEmpty()) p.simIccid = iccid
                    p.simState = "manual"
                    Toast.makeText(this@SimNumberActivity,
                        "บันทึก $num แล้ว — ส่งขึ้นศูนย์กลางในไม่กี่วินาที", Toast.LENGTH_LONG).show()
                }
                // This shared tail runs for both modes only after a successful save.
                if (carrier.isNotEmpty()) p.simCarrier = carrier
                p.simCheckedAt = System.currentTimeMillis()
                finish()
            }
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = (10 * dp).toInt()
        })

        root.addView(Button(this).apply {
            text = "ยกเลิก"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, baseSp * 0.5f)
            // Cancel finishes without writing anything.
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        setContentView(ScrollView(this).apply {
            // The scroll wrapper lets the form fit small screens, and fill-viewport stretches
            // short content to full height.
            isFillViewport = true
            addView(root, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
    }

    private fun label(s: String, sp: Float, bold: Boolean = false) = TextView(this).apply {
        text = s; setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); gravity = Gravity.CENTER
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    companion object {
        /**
         * The mode values are public for callers, while the extra keys stay private so that only
         * start builds the Intent.
         */
        const val MODE_NUMBER = "number"
        const val MODE_EXPIRY = "expiry"
        private const val EXTRA_MODE = "mode"
        private const val EXTRA_CARRIER = "carrier"
        private const val EXTRA_ICCID = "iccid"
        private const val EXTRA_SEED = "seed"     // ค่าเดิม สำหรับ prefill เวลา "แก้"

        /**
         * @param seed ค่าที่จะใส่ไว้ในช่องก่อน
         *             ไม่ใส่ → ใช้ค่าที่บันทึกไว้ใน Prefs
         */
        fun start(ctx: Context, mode: String, carrier: String, iccid: String = "", seed: String = "") {
            // FLAG_ACTIVITY_NEW_TASK allows launching from a non-Activity Context. The default
            // empty seed and iccid are treated by onCreate as absent.
            ctx.startActivity(Intent(ctx, SimNumberActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_MODE, mode)
                .putExtra(EXTRA_CARRIER, carrier)
                .putExtra(EXTRA_ICCID, iccid)
                .putExtra(EXTRA_SEED, seed))
        }
    }
}
