package com.telsavio.pocptt.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import com.telsavio.pocptt.Prefs
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * Microphone and speaker: 20 ms frames of 16 kHz mono pcm16. A frame's payload on the link is one Opus
 * packet when prefs.linkCodec is opus (only when [NativeOpus] is available), else its 640
 * little-endian bytes.
 */
class AudioEngine(private val prefs: Prefs) {
    companion object {
        const val RATE = 16000
        /** Samples in one 20 ms frame. */
        const val FRAME = 320
        // Frames the player may hold (1 s); more are dropped and counted.
        private const val QUEUE = 50

        fun toBytes(pcm: ShortArray): ByteArray {
            val b = ByteArray(pcm.size * 2)
            for (i in pcm.indices) { b[2 * i] = pcm[i].toByte(); b[2 * i + 1] = (pcm[i].toInt() shr 8).toByte() }
            return b
        }

        /** [b] as samples, scaled by [pct] percent. */
        fun toShorts(b: ByteArray, pct: Int = 100): ShortArray = ShortArray(b.size / 2) {
            val s = (b[2 * it].toInt() and 0xFF) or (b[2 * it + 1].toInt() shl 8)
            (s * pct / 100).coerceIn(-32768, 32767).toShort()
        }

        /** Peak of [pcm], 0..100 of full scale. */
        fun level(pcm: ShortArray): Int = (pcm.maxOfOrNull { abs(it.toInt()) } ?: 0) * 100 / 32768
    }

    // ---- capture ----
    @Volatile private var capturing = false
    private var rec: AudioRecord? = null
    private var mic: Thread? = null
    @Volatile private var tap: ((ShortArray) -> Unit)? = null
    /** Mic gain as a factor: prefs.micGainLevel 0..100 → ×1..×4 (0 = unity). */
    @Volatile private var micGain = 1f
    /** Peak of the last captured frame, 0..100. */
    @Volatile var micLevel = 0; private set

    init { reloadMicGain() }

    /** [bridgeRx] (0..100 → ×1..×12) instead while the microphone carries the RF link's radio. */
    fun reloadMicGain(level: Int = prefs.micGainLevel, bridgeRx: Int? = null) {
        micGain = if (bridgeRx != null) 1f + bridgeRx.coerceIn(0, 100) * 11f / 100f else 1f + level.coerceIn(0, 100) * 3f / 100f
    }

    /** Raw microphone frames (16 kHz, 320 samples), before gain, for as long as capture runs. */
    fun setPcmTap(tap: ((ShortArray) -> Unit)?) { this.tap = tap }

    /** Starts the microphone; each 20 ms frame, after mic gain, goes to [onFrame] as its payload. */
    @Synchronized
    fun startCapture(onFrame: (ByteArray) -> Unit) {
        if (capturing) return
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val r = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(min, FRAME * 2 * 4))
        r.startRecording()
        rec = r; capturing = true
        mic = thread(name = "mic") {
            val buf = ShortArray(FRAME)
            while (capturing) {
                var n = 0
                while (n < FRAME && capturing) {
                    val k = r.read(buf, n, FRAME - n)
                    if (k <= 0) { capturing = false; break }
                    n += k
                }
                if (n < FRAME) break
                tap?.invoke(buf.copyOf())
                val g = micGain
                if (g != 1f) for (i in buf.indices) buf[i] = (buf[i] * g).toInt().coerceIn(-32768, 32767).toShort()
                micLevel = level(buf)
                onFrame(payload(buf))
            }
        }
    }

    /** Stops the microphone; no frame is handed on after this returns. */
    @Synchronized
    fun stopCapture() {
        capturing = false
        mic?.let { if (it !== Thread.currentThread()) it.join(1000) }
        mic = null
        rec?.let { runCatching { it.stop() }; it.release() }
        rec = null; micLevel = 0
    }

    // ---- playback ----
    private val queue = LinkedBlockingQueue<ShortArray>(QUEUE)
    private var track: AudioTrack? = null
    private var player: Thread? = null
    @Volatile private var playing = true
    @Volatile private var drops = 0
    @Volatile private var lastLevel = -1

    /** [pcm] as the link carries it (prefs.linkCodec). */
    fun payload(pcm: ShortArray): ByteArray = if (prefs.linkCodec == "opus") NativeOpus.encode(pcm) else toBytes(pcm)

    /** Plays one received frame's payload at [pct] percent. */
    fun play(payload: ByteArray, pct: Int = 100) =
        offer(toShorts(if (prefs.linkCodec == "opus") toBytes(NativeOpus.decode(payload)) else payload, pct))

    /** Plays 16 kHz samples (beeps, chimes), frame by frame. */
    fun playPcm(pcm: ShortArray) {
        var i = 0
        while (i < pcm.size) { offer(pcm.copyOfRange(i, minOf(i + FRAME, pcm.size))); i += FRAME }
    }

    /** Plays 8 kHz samples (local DMR), doubled to 16 kHz. */
    fun playPcm8k(pcm: ShortArray) = offer(ShortArray(pcm.size * 2) {
        val a = pcm[it / 2].toInt(); val b = pcm.getOrElse(it / 2 + 1) { pcm[it / 2] }.toInt()
        (if (it % 2 == 0) a else (a + b) / 2).toShort()
    })

    private fun offer(f: ShortArray) {
        ensurePlayer()
        if (!queue.offer(f)) drops++
    }

    @Synchronized
    private fun ensurePlayer() {
        if (player != null) return
        val min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val t = AudioTrack(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
            AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
            maxOf(min, FRAME * 2 * 4), AudioTrack.MODE_STREAM, android.media.AudioManager.AUDIO_SESSION_ID_GENERATE)
        t.play()
        track = t
        player = thread(name = "speaker") {
            while (playing) {
                val f = queue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                lastLevel = level(f)
                val b = toBytes(f)
                t.write(b, 0, b.size)
            }
        }
    }

    /** AudioTrack underruns so far; -1 before anything played. */
    fun rxUnderruns(): Int = track?.underrunCount ?: -1
    fun rxDrops(): Int = drops
    /** Level of the last played frame, 0..100, or -1 when nothing played since the last call. */
    fun rxLevel(): Int { val l = lastLevel; lastLevel = -1; return l }

    fun release() {
        stopCapture()
        playing = false
        player?.join(500); player = null
        track?.let { runCatching { it.stop() }; it.release() }
        track = null
    }
}
