/*
 * Shows a dialog-styled screen saying the SIM's number changed, with the new number, the carrier
 * when one is named, and the carrier's days-left reply or a line saying none came. show() packs
 * the three strings as extras under the private keys and starts the activity. onCreate reads them
 * back and builds the views in code. Its one button finishes the screen.
 */
package com.telsavio.pocptt

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * จอ "เบอร์ของซิมเปลี่ยน": ค่าย เบอร์ใหม่ และคำตอบวันคงเหลือจากค่ายตามที่ได้มา
 * (theme SimDialog) — SimWatch เปิดเมื่อพบเบอร์ใหม่
 */
class SimChangedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        ScreenLock.apply(this)
        super.onCreate(savedInstanceState)
        // A missing extra reads as empty. The number line then shows a bare label, and the carrier
        // line is left out.
        val carrier = intent.getStringExtra(EXTRA_CARRIER).orEmpty()
        val number = intent.getStringExtra(EXTRA_NUMBER).orEmpty()
        val expiry = intent.getStringExtra(EXTRA_EXPIRY).orEmpty()
        val pad = resources.getDimensionPixelSize(R.dimen.sim_head_pad)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        root.addView(TextView(this, null, 0, R.style.SimDialog_Title).apply { text = "📇 เบอร์ของซิมเปลี่ยน" })
        root.addView(line("📞 เบอร์: $number"))
        if (carrier.isNotEmpty()) root.addView(line("🏢 ค่าย: $carrier"))
        // The carrier's answer as it came; an empty one means none came.
        root.addView(line(if (expiry.isNotEmpty()) "📅 $expiry" else "📅 ค่ายไม่ได้ตอบวันคงเหลือ"))
        root.addView(Button(this).apply {
            text = "ตกลง"
            // getDimension already gives pixels, so COMPLEX_UNIT_PX keeps the size from being
            // scaled a second time.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sim_btn_text))
            setOnClickListener { finish() }
        })
        setContentView(root)
    }

    /**
     * Each row takes its look from SimDialog_Item, passed as the constructor's default style
     * resource.
     */
    private fun line(s: String) = TextView(this, null, 0, R.style.SimDialog_Item).apply { text = s }

    companion object {
        /**
         * onCreate reads these keys back, so they must match the ones show() writes.
         */
        private const val EXTRA_CARRIER = "carrier"
        private const val EXTRA_NUMBER = "number"
        private const val EXTRA_EXPIRY = "expiry"

        /** [ctx] may be the application context: the screen opens in a new task. */
        fun show(ctx: Context, carrier: String, number: String, expiry: String) {
            ctx.startActivity(Intent(ctx, SimChangedActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_CARRIER, carrier)
                .putExtra(EXTRA_NUMBER, number)
                .putExtra(EXTRA_EXPIRY, expiry))
        }
    }
}
