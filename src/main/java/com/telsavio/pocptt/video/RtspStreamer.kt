/*
 * Connects to an RTSP server over one TCP socket, runs the OPTIONS, DESCRIBE, SETUP and PLAY
 * exchange, then reads RTP packets interleaved on that same socket until stopped or the stream
 * ends. The SDP sets the codec type, the frame size and the parameter sets that setupDecoder
 * passes to a MediaCodec decoder. The decoder renders into an ImageReader surface. NalAssembler
 * rebuilds Annex B NAL units from RTP payloads and feed queues them into the decoder. A separate
 * image thread throttles decoded frames, converts them to NV21 and then to JPEG, and hands each
 * JPEG to onFrame. Codec, reader and socket are created on the session thread and cleared by
 * teardown, which both stop and the session's finally block can run.
 */
package com.telsavio.pocptt.video

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Network
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/**
 * Client‑pull RTSP streamer using the **TCP interleaved** transport (keeps
 * everything on the already‑established TCP socket — no extra UDP ports).
 * Minimal RTSP client (OPTIONS/DESCRIBE/SETUP/PLAY) + MediaCodec decoder
 * (→ ImageReader/YUV → JPEG) delivering JPEG frames through [onFrame].
 *
 * Supports H.264 (`video/avc`) and H.265 (`video/hevc`) depending on the SDP.
 */
class RtspStreamer(
    private val url: String,
    private val network: Network?,
    private val targetFps: Int,
    private val onFrame: (ByteArray, Int) -> Boolean,
    private val onError: (String) -> Unit,
) {
    /**
     * Set by start and cleared by stop; pumpInterleaved loops while it is true, and the catch in
     * start checks it so that a deliberate stop does not report the exception caused by closing
     * the socket.
     */
    private var running = false
    private var socket: Socket? = null
    /**
     * Incremented after each request in send, so OPTIONS, DESCRIBE, SETUP and PLAY carry 1, 2, 3
     * and 4.
     */
    private var cseq = 1
    /**
     * parseSdp may overwrite this; it picks the decoder type and whether NalAssembler parses
     * payloads as H.265 or H.264.
     */
    private var mime = MediaFormat.MIMETYPE_VIDEO_AVC
    /**
     * Filled by parseFmtp in SDP order; setupDecoder attaches each entry under a key built from
     * its list index.
     */
    private val csd = mutableListOf<ByteArray>()           // with 00 00 00 01 start codes
    /**
     * Used for both the ImageReader and the MediaFormat; stays at 1280x720 unless an SDP dimension
     * attribute is parsed.
     */
    private var width = 1280; private var height = 720

    private var codec: MediaCodec? = null
    private var reader: ImageReader? = null
    private var imgThread: HandlerThread? = null
    /**
     * Time of the last produced JPEG on the elapsedRealtime clock; read and written only on the
     * image handler thread.
     */
    private var lastJpegMs = 0L

    fun start() {
        running = true
        thread(name = TAG) {
            // Any throwable ends the session, including a read that sees no data for 10 s.
            try { session() } catch (t: Throwable) {
                Log.w(TAG, "session error", t)
                if (running) onError("${t.javaClass.simpleName}: ${t.message}")
            } finally { teardown() }
        }
    }

    /**
     * May be called from any thread, including the image thread when onFrame returns false;
     * teardown can then run twice, which does no harm because every step is null-safe and wrapped
     * in runCatching.
     */
    fun stop() { running = false; teardown() }

    /**
     * Each resource is released in its own runCatching, so a failure in one step does not skip the
     * rest; closing the socket makes a read blocked on it in the session thread throw, which ends
     * the session.
     */
    private fun teardown() {
        runCatching { codec?.stop(); codec?.release() }; codec = null
        runCatching { reader?.close() }; reader = null
        runCatching { imgThread?.quitSafely() }; imgThread = null
        runCatching { socket?.close() }; socket = null
    }

    // ---------------- RTSP session ----------------

    private fun session() {
        val uri = URI(url)
        val host = uri.host ?: error("no host")
        // URI.port is -1 when the URL has no port, so the standard RTSP port 554 is used.
        val port = if (uri.port > 0) uri.port else 554
        // A socket from the given Network's factory sends its traffic over that network. Connect
        // waits up to 5 s and each read up to 10 s.
        val sock = (network?.socketFactory?.createSocket() ?: Socket()).apply {
            connect(InetSocketAddress(host, port), 5000); soTimeout = 10_000
        }
        socket = sock
        val out = sock.getOutputStream()
        // BufferedInputStream supports the mark/reset that readMessage uses to peek one byte.
        val inp = DataInputStream(BufferedInputStream(sock.getInputStream(), 65536))
        Log.i(TAG, "connected $host:$port (bound=${network != null})")

        // OPTIONS (optional)
        send(out, "OPTIONS", url, null); readMessage(inp)
        // DESCRIBE
        send(out, "DESCRIBE", url, "Accept: application/sdp")
        // The DESCRIBE headers are ignored and the status code is not checked; the body is taken
        // as the SDP.
        val (_, sdp) = readMessage(inp)
        parseSdp(sdp)
        val control = controlUrl(sdp)
        Log.i(TAG, "$mime $width" + "" + "$height track=$control" + "" + "${csd.size}")
        // SETUP over TCP interleaved (channels 0‑1)
        send(out, "SETUP", control, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1")
        val (setupH, _) = readMessage(inp)
        // Drops parameters after the id, e.g. "ABC123;timeout=60" becomes "ABC123".
        val session = setupH["session"]?.substringBefore(";")?.trim()
        // PLAY
        send(out, "PLAY", url, session?.let { "Session: $it" })
        readMessage(inp)
        Log.i(TAG, "PLAY ok, session=$session")

        // The decoder is built only after PLAY succeeds; packets that arrive meanwhile wait in the
        // socket buffer until the pump reads them.
        setupDecoder()
        pumpInterleaved(inp)
    }

    /**
     * Writes the request line, at most one extra header line, and the blank line that ends the
     * header block, then flushes so the server sees the request at once.
     */
    private fun send(out: OutputStream, method: String, target: String, extra: String?) {
        val sb = StringBuilder()
        sb.append("$method $target" + "" + "${cseq++}\r\nUser-Agent: MeshTalk\r\n")
        if (extra != null) sb.append(extra).append("\r\n")
        sb.append("\r\n")
        out.write(sb.toString().toByteArray()); out.flush()
    }

    /** Reads one RTSP response (skipping any interleaved binary frames that arrive first). */
    private fun readMessage(inp: DataInputStream): Pair<Map<String, String>, String> {
        // Skip interleaved $‑frames that may precede the response.
        while (true) {
            // Peeks one byte: a '$' starts an interleaved binary frame, which is skipped; any
            // other byte is pushed back by reset so the status line is read intact.
            inp.mark(1); val b = inp.read(); if (b < 0) error("closed")
            if (b == '$'.code) { skipInterleaved(inp); continue }
            inp.reset(); break
        }
        val headers = LinkedHashMap<String, String>()
        // The status line is read and discarded, so error responses are parsed like success.
        readLine(inp)           // status line
        var len = 0
        while (true) {
            val line = readLine(inp); if (line.isEmpty()) break
            // Lines without a colon, or with the colon first, are dropped. Names are lowercased so
            // lookups ignore case, and a repeated header keeps its last value.
            val i = line.indexOf(':')
            if (i > 0) {
                val k = line.substring(0, i).trim().lowercase()
                val v = line.substring(i + 1).trim()
                headers[k] = v
            }
        }
        // A missing or non-numeric Content-Length yields an empty body.
        len = headers["content-length"]?.toIntOrNull() ?: 0
        val body = if (len > 0) readBody(inp, len) else ""
        return headers to body
    }

    /** Reads [len] body bytes, growing the buffer only as data actually arrives. */
    private fun readBody(inp: DataInputStream, len: Int): String {
        // Initial capacity is capped at 8192, so a large declared length does not allocate its
        // full size before any data arrives.
        val bos = ByteArrayOutputStream(minOf(len, 8192))
        val buf = ByteArray(8192)
        var left = len
        while (left > 0) {
            val n = inp.read(buf, 0, minOf(left, buf.size))
            // The stream ending before len bytes throws, which ends the session through the catch
            // in start.
            if (n < 0) throw EOFException()
            bos.write(buf, 0, n); left -= n
        }
        return bos.toByteArray().toString(Charsets.UTF_8)
    }

    /**
     * The '$' has already been consumed; a big-endian 16-bit length follows the channel byte, e.g.
     * 0x05 0xDC gives 1500 bytes to skip.
     */
    private fun skipInterleaved(inp: DataInputStream) {
        inp.read() // channel
        val len = (inp.read() shl 8) or inp.read()
        inp.skipBytes(len)
    }

    /**
     * Bytes map straight to chars, so non-ASCII is not decoded as UTF-8. At end of stream the
     * partial line is returned, and an empty result ends readMessage's header loop.
     */
    private fun readLine(inp: DataInputStream): String {
        val sb = StringBuilder()
        while (true) {
            val c = inp.read()
            if (c < 0 || c == '\n'.code) break
            if (c != '\r'.code) sb.append(c.toChar())
        }
        return sb.toString()
    }

    // ---------------- SDP ----------------

    private fun parseSdp(sdp: String) {
        // Later matching lines overwrite earlier values, so with several media sections the last
        // match decides mime and size.
        for (l in sdp.lines()) {
            val t = l.trim()
            when {
                t.startsWith("a=rtpmap:") -> {
                    // Takes the text after the payload number, e.g. "a=rtpmap:96 HEVC/90000" gives
                    // "HEVC/90000".
                    val codec = t.substringAfter(' ').uppercase()
                    when {
                        codec.startsWith("") || codec.startsWith("HEVC") ->
                            mime = MediaFormat.MIMETYPE_VIDEO_HEVC
                        codec.startsWith("") || codec.startsWith("") -> mime = MediaFormat.MIMETYPE_VIDEO_AVC
                    }
                }
                t.startsWith("") -> parseFmtp(t.substringAfter("").substringAfter(' '))
                t.startsWith("a=x-dimensions:") || t.startsWith("a=framesize:") -> {
                    Regex("").find(t)?.let {
                        width = it.groupValues[1].toInt(); height = it.groupValues[2].toInt()
                    }
                }
            }
        }
    }

    /** Captures parameter sets (SPS/PPS for H.264; VPS/SPS/PPS for H.265) as Annex B. */
    private fun parseFmtp(params: String) {
        // Each decoded parameter set gets the 4-byte Annex B start code, the form the decoder's
        // codec-specific data expects here.
        val start = byteArrayOf(0, 0, 0, 1)
        for (p in params.split(*charArrayOf())) {
            val kv = p.trim().split(*charArrayOf(), limit = 2); if (kv.size != 2) continue
            val key = kv[0].trim().lowercase()
            if (key == "sprop-parameter-sets") {                // H.264
                // The value is a comma-separated list, and each base64 set becomes its own entry;
                // a set that fails to decode is skipped without stopping the rest.
                for (b64 in kv[1].split(',')) runCatching {
                    csd.add(start + android.util.Base64.decode(b64, android.util.Base64.DEFAULT))
                }
            } else if (key.startsWith("sprop-vps") || key.startsWith("sprop-sps") || key.startsWith("sprop-pps")) { // H.265
                runCatching {
                    csd.add(start + android.util.Base64.decode(kv[1], android.util.Base64.DEFAULT))
                }
            }
        }
    }

    private fun controlUrl(sdp: String): String {
        // Takes the first a=control line anywhere in the SDP, at session or media level; if it is
        // absent or "*", the request URL is used.
        val ctl = sdp.lines().map { it.trim() }.firstOrNull { it.startsWith("a=control:") }
            ?.substringAfter("a=control:")?.trim()
        return if (ctl == null || ctl == "*") url
        else if (ctl.startsWith("")) ctl else url.trimEnd(*charArrayOf()) + "/" + ctl.trimStart(*charArrayOf())
    }

    // ---------------- Decoder + JPEG ----------------

    private fun setupDecoder() {
        // JPEG encoding runs on its own looper thread, so the socket-reading thread is not blocked
        // by compression.
        val thr = HandlerThread("").apply { start() }; imgThread = thr
        // Up to 3 buffered images; acquireLatestImage below drops any older pending ones.
        val r = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 3)
        r.setOnImageAvailableListener({ ir ->
            val img = runCatching { ir.acquireLatestImage() }.getOrNull() ?: return@setOnImageAvailableListener
            try {
                val now = SystemClock.elapsedRealtime()
                // targetFps is clamped to 1..15, e.g. 30 becomes 15, giving a 66 ms gap, and 0
                // becomes 1, giving 1000 ms; frames that arrive sooner are closed without
                // encoding.
                val minGap = 1000L / targetFps.coerceIn(1, 15)
                if (now - lastJpegMs >= minGap) {
                    lastJpegMs = now
                    val jpeg = yuvToJpeg(img)
                    // When onFrame returns false, stop runs on this handler thread; the finally
                    // still closes the image.
                    if (jpeg != null && !onFrame(jpeg, 0)) stop()
                }
            } finally { img.close() }
        }, Handler(thr.looper))
        reader = r

        val fmt = MediaFormat.createVideoFormat(mime, width, height)
        csd.forEachIndexed { i, b -> fmt.setByteBuffer("" + i, ByteBuffer.wrap(b)) }
        val mc = MediaCodec.createDecoderByType(mime)
        // Configuring with the reader's surface sends decoded frames to the ImageReader instead of
        // to output ByteBuffers.
        mc.configure(fmt, r.surface, null, 0)
        mc.start(); codec = mc
    }

    /**
     * Bytes that do not start a '$' frame are dropped one at a time until the next '$'. Frames on
     * channels other than 0 are read fully and discarded.
     */
    private fun pumpInterleaved(inp: DataInputStream) {
        val asm = NalAssembler(h265 = mime == MediaFormat.MIMETYPE_VIDEO_HEVC)
        while (running) {
            var b = inp.read(); if (b < 0) break
            if (b == '$'.code) {
                val ch = inp.read()
                val len = (inp.read() shl 8) or inp.read()
                val pkt = ByteArray(len); inp.readFully(pkt)
                if (ch == 0) asm.onRtp(pkt) { feed(it) }
            }
            // other messages (e.g. responses) are ignored here
        }
    }

    /**
     * Waits up to 10 ms for an input buffer, and drops the NAL unit if none is free. The timestamp
     * is the queue time in microseconds, not the RTP timestamp. It then drains only the output
     * that is already ready, without waiting.
     */
    private fun feed(annexb: ByteArray) {
        val mc = codec ?: return
        val ib = runCatching { mc.dequeueInputBuffer(10_000) }.getOrNull() ?: return
        if (ib < 0) return
        mc.getInputBuffer(ib)?.let { it.clear(); it.put(annexb) } ?: return
        mc.queueInputBuffer(ib, 0, annexb.size, System.nanoTime() / 1000, 0)
        val info = MediaCodec.BufferInfo()
        while (true) {
            val ob = mc.dequeueOutputBuffer(info, 0)
            // Negative indices, such as try-again or format-changed, end the drain.
            if (ob < 0) break
            mc.releaseOutputBuffer(ob, true)   // render to ImageReader surface
        }
    }

    /**
     * Quality 55. Any conversion failure returns null, so that frame is skipped.
     */
    private fun yuvToJpeg(img: Image): ByteArray? = runCatching {
        val nv21 = yuv420ToNv21(img)
        val yuv = YuvImage(nv21, ImageFormat.NV21, img.width, img.height, null)
        val bos = ByteArrayOutputStream()
        yuv.compressToJpeg(Rect(0, 0, img.width, img.height), 55, bos)
        bos.toByteArray()
    }.getOrNull()

    /**
     * Y is copied row by row using rowStride, which drops row padding. Then each 2x2 block gets
     * one V and one U byte, and pixelStride handles both planar and semi-planar chroma. For
     * example, 1280x720 gives 921600 Y plus 460800 chroma bytes.
     */
    private fun yuv420ToNv21(img: Image): ByteArray {
        val w = img.width; val h = img.height
        val out = ByteArray(w * h * 3 / 2)
        val y = img.planes[0]; val u = img.planes[1]; val v = img.planes[2]
        var pos = 0
        val yb = y.buffer; val yrs = y.rowStride
        for (row in 0 until h) { val off = row * yrs; for (col in 0 until w) out[pos++] = yb.get(off + col) }
        val ub = u.buffer; val vb = v.buffer
        val urs = u.rowStride; val vrs = v.rowStride; val ups = u.pixelStride; val vps = v.pixelStride
        for (row in 0 until h / 2) for (col in 0 until w / 2) {
            out[pos++] = vb.get(row * vrs + col * vps) // V (VU order for NV21)
            out[pos++] = ub.get(row * urs + col * ups)
        }
        return out
    }

    // ---------------- RTP → Annex B ----------------

    /**
     * Minimal RTP depacketizer for H.264 (packetization-mode 1) and HEVC.
     * Assumes the usual fixed payload offset (CC + extension).
     */
    private class NalAssembler(private val h265: Boolean) {
        private val start = byteArrayOf(0, 0, 0, 1)
        /**
         * Collects one fragmented NAL unit, start code first. inFu stays true from a start
         * fragment to its end fragment, and fragments seen without a start are dropped.
         */
        private val fu = ByteArrayOutputStream()
        private var inFu = false

        fun onRtp(pkt: ByteArray, emit: (ByteArray) -> Unit) {
            // The fixed RTP header is 12 bytes, each CSRC adds 4, and an extension adds a 4-byte
            // header plus its length in 32-bit words; e.g. cc=0 with extension length 1 puts the
            // payload at 20.
            if (pkt.size < 12) return
            val cc = pkt[0].toInt() and 0x0F
            val hasExt = (pkt[0].toInt() and 0x10) != 0
            var p = 12 + cc * 4
            if (hasExt) {
                if (p + 4 > pkt.size) return
                val extLen = ((pkt[p + 2].toInt() and 0xFF) shl 8) or (pkt[p + 3].toInt() and 0xFF)
                p += 4 + extLen * 4
            }
            // A packet with no payload bytes is dropped.
            if (p >= pkt.size) return
            val pl = pkt.copyOfRange(p, pkt.size)
            if (h265) onH265(pl, emit) else onH264(pl, emit)
        }

        private fun onH264(pl: ByteArray, emit: (ByteArray) -> Unit) {
            // STAP-A has a 1-byte header followed by units of 16-bit length plus NAL. A truncated
            // unit stops the loop, while units already emitted stay sent.
            val type = pl[0].toInt() and 0x1F
            when (type) {
                24 -> {                                            // STAP-A
                    var i = 1
                    while (i + 2 <= pl.size) {
                        val n = ((pl[i].toInt() and 0xFF) shl 8) or (pl[i + 1].toInt() and 0xFF)
                        i += 2
                        if (i + n > pl.size) break
                        emit(start + pl.copyOfRange(i, i + n)); i += n
                    }
                }
                28 -> {                                            // FU-A
                    if (pl.size < 2) return
                    val startBit = pl[1].toInt() and 0x80 != 0
                    val endBit = pl[1].toInt() and 0x40 != 0
                    val nalType = pl[1].toInt() and 0x1F
                    if (startBit) {
                        fu.reset(); fu.write(start)
                        // Rebuilds the NAL header from the F/NRI bits of the FU indicator and the
                        // type from the FU header, e.g. indicator 0x7C with header 0x85 gives
                        // 0x65.
                        fu.write((pl[0].toInt() and 0xE0) or nalType)
                        inFu = true
                    }
                    if (inFu) fu.write(pl, 2, pl.size - 2)
                    if (endBit && inFu) { emit(fu.toByteArray()); inFu = false }
                }
                else -> emit(start + pl)                           // single NAL
            }
        }

        private fun onH265(pl: ByteArray, emit: (ByteArray) -> Unit) {
            // The H.265 NAL type is bits 1–6 of the first byte, e.g. 0x62 gives 49.
            val nalType = (pl[0].toInt() shr 1) and 0x3F
            when (nalType) {
                49 -> {                                            // FU
                    if (pl.size < 3) return
                    val hdr = pl[2].toInt()
                    val startBit = hdr and 0x80 != 0
                    val endBit = hdr and 0x40 != 0
                    val fuType = hdr and 0x3F
                    if (startBit) {
                        fu.reset(); fu.write(start)
                        // The first header byte keeps the F bit and the layer-id high bit and
                        // takes the FU type, and the second byte is copied. For example, 0x62 0x01
                        // with FU header 0x93 gives 0x26 0x01.
                        fu.write((pl[0].toInt() and 0x81) or (fuType shl 1))
                        fu.write(pl[1].toInt())
                        inFu = true
                    }
                    if (inFu) fu.write(pl, 3, pl.size - 3)
                    if (endBit && inFu) { emit(fu.toByteArray()); inFu = false }
                }
                else -> emit(start + pl)                           // single NAL (incl. AP ignored)
            }
        }
    }

    companion object { private const val TAG = "" }
}
