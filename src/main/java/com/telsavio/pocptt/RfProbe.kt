package com.telsavio.pocptt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import com.telsavio.pocptt.audio.AudioEngine
import java.io.File
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * RF diagnostic probe: checks whether the radio's control nodes (COS, PTT, amp,
 * serial) and the speaker->mic audio path are reachable from the app.
 * [probe] only reads; [keyTest] briefly asserts PTT and always releases it.
 */
object RfProbe {

    data class Report(
        val cosReadable: Boolean,
        val cos: Int?,            // null if unreadable
        val pttWritable: Boolean,
        val ttyReadable: Boolean,
        val ampA: Int?,
        val ampB: Int?,
        val audio: String,        // summary
        val lines: List<String>,  // human-readable per-control
    )

    /** Resolved profile. null = no profile for this device. */
    private val prof: RfProfile? get() = RfProfile.resolve()

    /**
     * Any failure, including a missing file or denied access, yields null rather than throwing.
     */
    private fun read(path: String): String? =
        try { File(path).readText().trim() } catch (e: Throwable) { null }

    private fun probeWritable(path: String): Boolean =
        try { File(path).canWrite() } catch (e: Throwable) { false }

    fun probe(ctx: Context): Report {
        val lines = mutableListOf<String>()

        // 0) Identity — makes every field report attributable to THIS tablet
        lines += "HW   ${RfProfile.identity()}"
        // Gate everything else behind the profile — no profile = don't guess a path
        val p = prof
        if (p == null) {
            lines += "PROF ไม่มีข้อมูลวิทยุในตัวของเครื่องรุ่นนี้"
            lines += "     (ส่งบรรทัด HW ข้างบนให้ผู้ดูแลระบบ เพื่อเพิ่มรุ่นนี้เข้าฐานข้อมูล)"
            // Without a profile, every control reports unreadable and audio is skipped.
            return Report(false, null, false, false, null, null,
                "ข้ามการวัดเสียง", lines)
        }
        lines += "PROF ${p.label}" + if (p.confirmed) "" else
            "  ⚠ เดาจากรุ่นใกล้เคียง — ยังคีย์ไม่ได้"
        if (p.fingerprintDrifted())
            lines += "     ⚠ เฟิร์มแวร์ไม่ตรงกับที่เคยยืนยันไว้ (${p.verifiedOn})"

        // 1) COS — the only input; without it we cannot know when to key
        val cosPath = p.cos
        val cosRaw = read(cosPath)
        // This is null when the node is unreadable or not an integer. Readability is judged from
        // cosRaw alone.
        val cos = cosRaw?.toIntOrNull()
        lines += "COS  $cosPath -> ${cosRaw ?: "อ่านไม่ได้"} (มีสัญญาณ = ${p.cosActive})"

        // 2) PTT — we must be able to write it
        val pttPath = p.ptt
        val pttRaw = read(pttPath)
        lines += "PTT  $pttPath -> ${pttRaw ?: "อ่านไม่ได้"} (เขียนได้: ${probeWritable(pttPath)})"

        // 3) AMP
        val ampA = p.ampA?.let { read(it)?.toIntOrNull() }
        val ampB = p.ampB?.let { read(it)?.toIntOrNull() }
        if (p.ampA != null || p.ampB != null) lines += "AMP  a=$ampA b=$ampB"

        // 4) serial fallback node
        val ttyReadable = p.tty?.let { try { File(it).canRead() } catch (e: Throwable) { false } } ?: false
        if (p.tty != null) lines += "TTY  ${p.tty} อ่านได้: $ttyReadable"

        // 5) AUDIO — the real question: does the radio's speaker actually reach
        //    the mic while COS is high? We listen and watch the level jump when
        //    the channel opens. That delta IS the speaker->mic path.
        val audio = audioCheck(ctx, lines, p)

        // Writability is checked again here, separately from the value shown in the PTT line.
        return Report(cosRaw != null, cos, probeWritable(pttPath), ttyReadable, ampA, ampB, audio, lines)
    }

    /**
     * Record the raw mic and compare signal during COS=0 vs COS=1.
     * Needs RECORD_AUDIO. Uses the VOICE_RECOGNITION source so the measured
     * amplitude is as close as possible to the raw capture.
     *
     * What a PASS looks like: idle floor is low, then clearly jumps by 12 dB or
     * more when the channel opens.
     */
    private fun audioCheck(ctx: Context, lines: MutableList<String>, p: RfProfile): String {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) return "ไม่ได้รับสิทธิ์ไมค์"

        val sr = AudioEngine.RATE
        // 16000 / 50 = 320 samples, which is 20 ms per frame.
        val chunk = sr / 50                       // 20 ms frames
        val minBuf = AudioRecord.getMinBufferSize(
            sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) return "เปิดไมค์ไม่ได้"

        // Construction can throw on some builds; report it instead of crashing.
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sr,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 4)
        } catch (e: Throwable) { null }
        if (rec == null) return "สร้าง AudioRecord ไม่ได้"
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release(); return "ไมค์ไม่พร้อม"
        }

        val buf = ShortArray(chunk)
        val quiet = mutableListOf<Double>()   // COS = 0  (idle)
        val open = mutableListOf<Double>()    // COS = 1  (channel open)
        try {
            // ~6 s total (300 frames of 20 ms).
            rec.startRecording()
            repeat(300) {
                val n = rec.read(buf, 0, buf.size)
                // A zero or negative count (an error code) drops the frame from both buckets, but
                // it still uses up one of the 300 iterations.
                if (n <= 0) return@repeat
                var sq = 0.0
                // The first factor is converted to Double, so the square is computed in Double:
                // 32768² fits exactly.
                for (i in 0 until n) sq += buf[i].toDouble() * buf[i]
                val rms = sqrt(sq / n)
                // Re-read COS each chunk so every frame is bucketed by the channel
                // state WHILE it was captured.
                val cur = read(p.cos)?.trim()
                (if (cur == p.cosActive) open else quiet).add(rms)
            }
        } catch (e: Exception) {
            return "อ่านเสียงล้มเหลว: ${e.message}"
        } finally {
            // stop() can throw if recording never started. It is swallowed so release() always
            // runs.
            try { rec.stop() } catch (e: Throwable) {}
            rec.release()
        }

        // The clamp to 1.0 keeps log10 finite on silent frames, so the floor is about -90 dBFS.
        // 32768 is full scale: an rms of 3277 gives about -20 dBFS.
        fun db(x: Double) = 20 * log10(x.coerceAtLeast(1.0) / 32768.0)
        // This is 0.0 when every read failed, which reports as the -90 dBFS floor.
        val peak = (open + quiet).maxOrNull() ?: 0.0
        lines += "AUD  พีคทั้งช่วง ${db(peak).toInt()} dBFS"

        // Buckets are frame-classified during capture (see loop) — no timing guess.
        if (open.isEmpty()) {
            lines += "AUD  ไม่มีช่วงที่ COS=1 เลย — ยังไม่ได้ให้วิทยุอีกเครื่องคีย์เข้ามา"
            return "ไม่มีสัญญาณเข้าระหว่างทดสอบ"
        }
        val on = open.average()
        // With no idle frames the baseline is the 1.0 floor (about -90 dBFS), so any open frames
        // produce a large delta.
        val off = if (quiet.isEmpty()) 1.0 else quiet.average()
        val deltaDb = db(on) - db(off)
        lines += "AUD  COS=1 ${db(on).toInt()} dBFS (${open.size} เฟรม) · COS=0 ${db(off).toInt()} dBFS (${quiet.size} เฟรม) · ต่าง ${deltaDb.toInt()} dB"
        return when {
            // 12 dB is about 4x the idle amplitude. 4 dB is about 1.6x.
            deltaDb >= 12 -> "เสียง RF เข้าถึงแอปได้ (+${deltaDb.toInt()} dB ตอนมีสัญญาณ)"
            deltaDb >= 4  -> "น่าจะได้ แต่ยังไม่ชัด (+${deltaDb.toInt()} dB) — ลองอีกครั้งในที่เงียบกว่านี้"
            else          -> "ไม่ต่างจากตอนเงียบ (${deltaDb.toInt()} dB) — เสียงอาจไม่ได้มาทางนี้"
        }
    }

    /**
     * PTT write test: assert PTT, read it back, hold for [holdMs], then release.
     * Returns a human-readable result.
     */
    fun keyTest(holdMs: Long = 800): String {
        val p = prof ?: return "ไม่มีข้อมูลวิทยุในตัวของเครื่องรุ่นนี้"
        val pttPath = p.ptt
        val ptt = File(pttPath)
        try {
            // If this write throws, the finally block still tries to write "0".
            ptt.writeText("1")                 // assert
            val seen = read(pttPath)
            Thread.sleep(holdMs)
            // The return value is fixed here, but the finally block still runs, so PTT stays
            // asserted for the whole hold and is then released.
            return if (seen == "1") "คีย์สำเร็จ (อ่านกลับได้ 1)"
            else "เขียนแล้วแต่อ่านกลับได้ '$seen'"
        } catch (e: Exception) {
            return "เขียนไม่ได้: ${e.message}"
        } finally {
            // ALWAYS release, even on throw — this is the never-stuck-keyed rule.
            try { ptt.writeText("0") } catch (e: Throwable) {}
        }
    }
}
