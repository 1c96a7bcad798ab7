package com.telsavio.pocptt.net

import android.content.Context
import android.util.Log
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Persistent store-and-forward queue for GPS fixes.
 *
 * Every fix is kept in memory and appended to an on-disk JSON-lines file, so the
 * queue survives process death. Fixes older than [MAX_AGE_SEC] can be purged.
 *
 * Once the queue exceeds [MAX_POINTS] it is thinned: SOS/PTT keyframes and the
 * newer half of the points are always kept, while every other point of the older
 * half is dropped.
 *
 * Threading: all mutation (offer/ack/purge) is serialised through `synchronized`.
 * File IO (append / rewrite) runs on a single background executor so callers
 * never block on disk.
 */
class GpsQueue(ctx: Context) {
    private val file = File(ctx.filesDir, "gps_queue.jsonl")
    private val tmp = File(ctx.filesDir, "gps_queue.tmp")
    private val pending = ArrayDeque<JSONObject>()
    private val io = Executors.newSingleThreadExecutor()

    init { load() }            // restore anything queued before a crash

    @Synchronized fun size(): Int = pending.size

    /** Oldest queued fix's `ts`, 0 if empty. */
    @Synchronized fun oldestTs(): Long = pending.peekFirst()?.optLong("ts", 0) ?: 0L

    /** Queue one fix: kept in memory and appended to the disk file. */
    @Synchronized fun offer(p: JSONObject) {
        pending.addLast(p)
        val line = p.toString()
        // The line is built under the lock, and the single-thread executor runs appends in offer
        // order, so the file keeps the queue's order.
        io.execute { runCatching { file.appendText(line + "\n") } }
        // Offering the 3001st point thins the queue, because thinning starts only once the size
        // exceeds MAX_POINTS.
        if (pending.size > MAX_POINTS) thin()
    }

    /** Non-destructive oldest-→-newest snapshot (≤ [max] items). */
    @Synchronized fun peek(max: Int): List<JSONObject> {
        if (pending.isEmpty()) return emptyList()
        val out = ArrayList<JSONObject>(minOf(max, pending.size))
        for (p in pending) { if (out.size >= max) break else out.add(p) }
        return out
    }

    /** Confirm the first [n] (peeked) points were sent — drop them and persist. */
    @Synchronized fun ack(n: Int) {
        var k = n
        // If n exceeds the size, the queue is emptied; if n ≤ 0, nothing is dropped but the file
        // is still rewritten.
        while (k > 0 && pending.isNotEmpty()) { pending.removeFirst(); k-- }
        rewrite()
    }

    /** Drop fixes older than [MAX_AGE_SEC] relative to [nowSec]. */
    @Synchronized fun purgeStale(nowSec: Long) {
        var dropped = 0
        while (true) {
            val head = pending.peekFirst() ?: break
            // A fix without `ts` counts as current and is never purged, and the scan stops at the
            // first fresh head.
            if (nowSec - head.optLong("ts", nowSec) > MAX_AGE_SEC) { pending.removeFirst(); dropped++ } else break
        }
        if (dropped > 0) { Log.i(TAG, "purged $dropped stale fix(es)"); rewrite() }
    }

    /**
     * Shrink the queue once it exceeds [MAX_POINTS]. Always keeps the newer half
     * and the PTT/SOS keyframes (`keepAll`); in the older half only every other
     * point is kept. Persists the result via rewrite().
     */
    @Synchronized private fun thin() {
        val all = pending.toList()
        // With 3001 points, half is 1500, so the even indices 0–1498 (750 points) plus any
        // keyframes are kept from the older half, and all 1501 newer points stay, about 2251 in
        // total.
        val half = all.size / 2
        val out = ArrayList<JSONObject>(all.size)
        all.forEachIndexed { i, p ->
            val keepAll = i >= half || p.optBoolean("ptt", false) || p.optBoolean("sos", false)
            if (keepAll || i % 2 == 0) out.add(p)
        }
        Log.i(TAG, "queue thinned ${all.size} -> ${out.size}")
        pending.clear(); pending.addAll(out); rewrite()
    }

    private fun rewrite() {
        // The text is snapshotted under the lock, so later appends queued on the executor land
        // after this rewrite.
        val text = pending.joinToString("") { it.toString() + "\n" }
        io.execute {
            runCatching {
                tmp.writeText(text)
                // If the rename fails, the file is written in place and the temp file is removed.
                if (!tmp.renameTo(file)) { file.writeText(text); tmp.delete() }  // atomic-ish swap
            }.onFailure { Log.w(TAG, "queue rewrite failed: $it") }
        }
    }

    private fun load() {
        if (!file.exists()) return
        runCatching {
            var bad = 0
            file.forEachLine { line ->
                if (line.isBlank()) return@forEachLine
                val o = runCatching { JSONObject(line) }.getOrNull()
                // Lines that are not JSON or lack `lat` are skipped, and they stay on disk until
                // the next rewrite.
                if (o != null && o.has("lat")) pending.addLast(o) else bad++
            }
            Log.i(TAG, "restored ${pending.size} queued fix(es)" + if (bad > 0) " ($bad unreadable)" else "")
        }.onFailure { Log.w(TAG, "queue load failed: $it") }
    }

    companion object {
        private const val TAG = "GpsQueue"
        /** Maximum age of a queued fix (7 days). */
        const val MAX_AGE_SEC = 604_800L
        /** Cap on retained points before thinning (keyframes & recent always kept). */
        const val MAX_POINTS = 3000
    }
}
