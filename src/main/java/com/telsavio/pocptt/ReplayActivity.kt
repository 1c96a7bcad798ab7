/*
 * Lists recorded voice clips passed in as a JSON string extra, streams a clip when its row is
 * tapped, and lets staff mark a clip from the last hour as the room's announcement. onCreate reads
 * the extras, parse turns the JSON into Item values, and build creates one Button per item, newest
 * first. play, setRow and stop share rows, player and playingIdx. play always calls stop first, so
 * only one MediaPlayer is kept in player, and stop releases the old one on a background thread.
 * Announcement changes go to PttService.instance when it is non-null.
 */
package com.telsavio.pocptt

import android.app.Activity
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReplayActivity : Activity() {

    /**
     * ts is in seconds: it is multiplied by 1000 for Date and compared with the current time
     * divided by 1000. dur is shown truncated to whole seconds.
     */
    data class Item(val id: Int, val ts: Long, val actor: String, val dur: Double, val url: String)

    private var staff = false
    /**
     * Zero means no announcement; it starts from the extra and the checkboxes update it.
     */
    private var announceId = 0
    private var player: MediaPlayer? = null
    private val rows = ArrayList<Button>()
    /**
     * Index into rows of the row that is loading or playing, or -1 when there is none.
     */
    private var playingIdx = -1

    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    private val dfmt = SimpleDateFormat("d MMM", Locale.getDefault())

    override fun onCreate(b: Bundle?) {
        ScreenLock.apply(this)
        super.onCreate(b)
        staff = intent.getBooleanExtra("staff", false)
        announceId = intent.getIntExtra("announce_id", 0)
        val items = parse(intent.getStringExtra("items"))
        setContentView(build(items))
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun parse(json: String?): List<Item> {
        val out = ArrayList<Item>()
        // A null string parses as an empty list. Malformed JSON is swallowed, so the result keeps
        // whatever items were added before the failure. Missing id or ts fields become 0.
        runCatching {
            val arr = JSONArray(json ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(
                    Item(
                        o.optInt("id"), o.optLong("ts"),
                        o.optString("actor", "—"), o.optDouble("dur", 0.0),
                        o.optString("url")
                    )
                )
            }
        }
        return out
    }

    private fun build(items: List<Item>): View {
        val sc = ScrollView(this).apply { setBackgroundColor(Color.parseColor("#0E1417")) }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(10))
        }
        sc.addView(col)

        col.addView(TextView(this).apply {
            text = "⏪ ฟังย้อนหลัง"
            setTextColor(Color.parseColor("#FFB020"))
            textSize = 18f
            setPadding(0, 0, 0, dp(2))
        })
        col.addView(TextView(this).apply {
            text = if (items.isEmpty()) "ไม่มีบันทึกเสียงในห้องนี้"
            else "${items.size} รายการ — แตะเพื่อฟัง"
            setTextColor(Color.parseColor("#8A979D"))
            textSize = 12f
            setPadding(0, 0, 0, dp(8))
        })

        val nowS = System.currentTimeMillis() / 1000
        val annChecks = ArrayList<CheckBox>()
        // i is the position in the sorted list, which matches the order of rows because rows.add
        // runs in the same loop. For ts values 100, 300 and 200, rows[0] is the 300 clip and
        // play(0, …) targets it.
        for ((i, rec) in items.sortedByDescending { it.ts }.withIndex()) {
            val label =
                "${dfmt.format(Date(rec.ts * 1000))} ${fmt.format(Date(rec.ts * 1000))}" +
                        "   ·   ${rec.actor}   ·   ${rec.dur.toInt()} วิ"
            val btn = Button(this).apply {
                text = label
                // The tag keeps the plain label so setRow can restore it after adding a prefix.
                tag = label
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                textSize = 14f
                setTextColor(Color.parseColor("#E8EEF0"))
                setBackgroundColor(Color.parseColor("#182226"))
                minHeight = 0
                minimumHeight = 0
                setPadding(dp(10), 0, dp(10), 0)
                // Zero width with weight 1 lets the button share a horizontal row with the
                // checkbox; the else branch replaces these params with full width.
                layoutParams =
                    LinearLayout.LayoutParams(0, dp(36), 1f).apply { bottomMargin = dp(3) }
                setOnClickListener { play(i, rec.url) }
            }
            rows.add(btn)

            // A clip is young if it is at most one hour old. With now at 10000 and ts at 6400 the
            // age is exactly 3600, so it counts; a ts of 0 never does.
            val young = rec.ts > 0 && (nowS - rec.ts) <= 3600
            if (staff && young) {
                // หัวหน้า: ไอคอนลำโพง = ตั้งเป็นประกาศของห้อง (กลับใหม่ได้ทุกเมื่อ)
                val rowL = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    layoutParams =
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { bottomMargin = dp(3) }
                }
                val chk = CheckBox(this).apply {
                    text = "📢"
                    textSize = 13f
                    setTextColor(Color.parseColor("#FFB020"))
                    isChecked = rec.id == announceId
                    setPadding(dp(8), 0, dp(4), 0)
                }
                annChecks.add(chk)
                chk.setOnClickListener {
                    // The checkboxes act like a radio group that can also be cleared: checking one
                    // unchecks the others in annChecks, and unchecking the current one clears the
                    // room announcement.
                    if (chk.isChecked) {
                        announceId = rec.id
                        PttService.instance?.setAnnouncement(rec.id)
                        for (c in annChecks) if (c !== chk) c.isChecked = false
                        Toast.makeText(this, "ตั้งเป็นประกาศของห้องแล้ว", Toast.LENGTH_SHORT).show()
                    } else {
                        announceId = 0
                        PttService.instance?.clearAnnouncement()
                        Toast.makeText(this, "ยกเลิกประกาศแล้ว", Toast.LENGTH_SHORT).show()
                    }
                }
                rowL.addView(btn)
                rowL.addView(chk)
                col.addView(rowL)
            } else {
                btn.layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(36)
                    ).apply { bottomMargin = dp(3) }
                col.addView(btn)
            }
        }

        col.addView(Button(this).apply {
            text = "ออก"
            setBackgroundColor(Color.parseColor("#3a2c52"))
            setTextColor(Color.WHITE)
            textSize = 17f
            layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(54)
                ).apply { topMargin = dp(10) }
            setOnClickListener { finish() }
        })
        // The first row, which is the newest clip, gets initial focus before FocusHighlight is
        // applied to the whole tree.
        if (rows.isNotEmpty()) rows[0].requestFocus()
        FocusHighlight.apply(sc)
        return sc
    }

    /** สถานะของแถว: "idle" | "loading" | "playing" */
    private fun setRow(idx: Int, state: String) {
        val b = rows.getOrNull(idx) ?: return
        // If no String tag is present, the current text is used as the base, including any prefix
        // it already has.
        val base = b.tag as? String ?: b.text.toString()
        when (state) {
            "loading" -> {
                b.text = "⏳ กำลังโหลด…  $base"
                b.setBackgroundColor(Color.parseColor("#7a5c1a"))
            }
            "playing" -> {
                b.text = "▶  $base"
                b.setBackgroundColor(Color.parseColor("#1e5a2e"))
            }
            else -> {
                b.text = base
                b.setBackgroundColor(Color.parseColor("#182226"))
            }
        }
    }

    /** แตะ = หยุดตัวเดิมแล้วเล่นทันที (ไม่มี dialog) */
    private fun play(idx: Int, url: String) {
        // Resets the previous row to idle and hands off the previous player before the new one
        // starts loading.
        stop()
        playingIdx = idx
        setRow(idx, "loading")
        val p = MediaPlayer()
        // Called after prepareAsync finishes, so the row shows loading until streaming can
        // actually start.
        p.setOnPreparedListener {
            it.start()
            setRow(idx, "playing")
        }
        p.setOnCompletionListener {
            setRow(idx, "idle")
            // stop() here leaves the player allocated; it is released when the next stop() runs.
            it.stop()
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        p.setOnErrorListener { _, _, _ ->
            setRow(idx, "idle")
            runOnUiThread {
                Toast.makeText(this, "เล่นไม่สำเร็จ", Toast.LENGTH_SHORT).show()
            }
            true
        }
        runCatching { p.setDataSource(url); p.prepareAsync() }
        player = p
    }

    /**
     * ปล่อยเครื่องเล่นนอก main thread: ล้าง listener → reset → release ใน thread เดียว
     */
    private fun stop() {
        if (playingIdx >= 0) {
            setRow(playingIdx, "idle")
            playingIdx = -1
        }
        val p = player
        // player is cleared at once on the calling thread, so a later play or stop never touches
        // this instance again.
        player = null
        if (p != null) {
            Thread {
                runCatching {
                    // Listeners are removed first so that late callbacks from the old player
                    // cannot change rows while a new clip plays.
                    p.setOnPreparedListener(null)
                    p.setOnCompletionListener(null)
                    p.setOnErrorListener(null)
                }
                runCatching { p.reset() }
                runCatching { p.release() }
            }.start()
        }
    }

    /**
     * Releases any active player when the screen goes away; back press stops playback before the
     * activity finishes.
     */
    override fun onDestroy() { super.onDestroy(); stop() }
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { stop(); super.onBackPressed() }
}
