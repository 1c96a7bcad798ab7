package com.telsavio.pocptt.audio

import android.content.Context
import android.os.Build
import android.util.Log
import com.telsavio.pocptt.LocalDmr
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * DMR voice vocoder — optional. The vocoder library is supplied by the operator
 * at runtime and loaded from a user-imported, app-private file.
 *
 *   pcm (160 samples/frame) <-> 9-byte AMBE frames
 *
 * [encode]/[decode] return null when no vocoder is available, so the app can fall
 * back to RAW.
 *
 * CRASH ISOLATION: a third-party `.so` can segfault, and that signal kills the
 * whole process — no Kotlin `try/catch` can ever see it. Two defences: (1) every
 * call into the `.so` runs on ONE dedicated thread and returns null on any throw;
 * (2) a *breadcrumb* is left around vocoder calls, so if the process then dies the
 * persisted crumb names which call was in flight. The JNI shim is
 * `libpocptt_ambe.so`.
 */
object Vocoder {
    const val FRAME_BYTES = 9
    const val PCM_SAMPLES = 160

    // Single fixed slot the vocoder is loaded from.
    private const val FILE = "vocoder.so"

    /** The one slot the vocoder is loaded from — app-private, our own file. */
    fun installedFile(ctx: Context): File = File(ctx.filesDir, FILE)
    /**
     * A zero-length file counts as not installed, the same test [load] applies.
     */
    fun isInstalled(ctx: Context): Boolean = installedFile(ctx).let { it.exists() && it.length() > 0 }
    fun remove(ctx: Context) {
        installedFile(ctx).delete()
        // Loading the emptied slot unbinds the removed vocoder.
        if (shimOk) onVocThread("remove") { nLoad(installedFile(ctx).absolutePath) }
        // Clearing lastError makes [unavailableReason] stop reporting a failure from the removed
        // file.
        lastError = ""
    }

    // The codec itself is never loaded via `System.loadLibrary`; the only path is
    // [load], which dlopens the operator's own file. The initialiser below
    // resolves our JNI shim.
    private var shimOk = false
    var lastError: String = ""
        private set

    /** Application context used for breadcrumbs; set by [attach]. */
    @Volatile
    private var appCtx: Context? = null

    @Volatile
    private var encN = 0

    @Volatile
    private var decN = 0

    /** One dedicated thread for EVERY call into the .so, so calls into it never
     *  run concurrently. */
    private val vocThread: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "vocoder").apply { isDaemon = true }
    }

    /**
     * Run [block] on the vocoder thread and wait for it. A vocoder call that
     * throws returns null. A genuine SIGSEGV still kills the process, which is
     * why callers ALSO leave a breadcrumb.
     */
    private fun <T> onVocThread(label: String, block: () -> T): T? =
        runCatching { vocThread.submit(Callable { block() }).get() }
            .onFailure { Log.w("Vocoder", "$label: ${it.message}") }
            .getOrNull()

    /** True only if our shim is present AND a valid vocoder is loaded. */
    val available: Boolean
        get() = shimOk && runCatching { nReady() }.getOrDefault(false)

    /** Encoder/decoder symbol names from the loaded library, for reporting. */
    fun symbols(): String = if (shimOk) runCatching { nSymbols() }.getOrDefault("") else ""

    /** Symbols of the vocoder that last loaded successfully (empty if never). */
    fun lastBinding(ctx: android.content.Context): String =
        ctx.getSharedPreferences("pocptt", Context.MODE_PRIVATE).getString(KEY_BOUND, "") ?: ""

    private fun rememberBinding(ctx: android.content.Context) {
        val s = symbols()
        // If no symbols are reported, the previously remembered binding is kept rather than
        // blanked.
        if (s.isNotEmpty())
            ctx.getSharedPreferences("pocptt", Context.MODE_PRIVATE).edit().putString(KEY_BOUND, s).apply()
    }

    private const val KEY_QUARANTINE = "vocoder_quarantine"

    /** True while vocoder use is quarantined. */
    fun quarantined(ctx: android.content.Context): Boolean =
        ctx.getSharedPreferences("pocptt", Context.MODE_PRIVATE).getBoolean(KEY_QUARANTINE, false)

    fun setQuarantined(ctx: android.content.Context, v: Boolean) {
        ctx.getSharedPreferences("pocptt", Context.MODE_PRIVATE).edit().putBoolean(KEY_QUARANTINE, v).apply()
    }

    /** Pref key for the vocoder symbols that last loaded OK. */
    private const val KEY_BOUND = "vocoder_bound"

    /**
     * Try to (re)load the installed vocoder. A hostile binary can segfault inside
     * dlopen/init and no Kotlin `try/catch` survives that, so it should not be
     * called needlessly.
     */
    fun load(ctx: android.content.Context): Boolean {
        // Honour the quarantine before the file is touched.
        if (quarantined(ctx)) {
            lastError = "หยุดใช้ชั่วคราว: ครั้งที่แล้วแอปปิดตัวขณะเรียก vocoder — เปิดใช้ใหม่ได้ที่ ตั้งค่าขั้นสูง → DMR vocoder"
            return false
        }
        if (!shimOk) {
            lastError = "รุ่นนี้ไม่มีตัวเชื่อม vocoder"
            return false
        }
        // Refuse where the feature is not allowed (patent restriction).
        if (!LocalDmr.vocoderAllowed(ctx)) {
            lastError = "ฟีเจอร์นี้ไม่เปิดให้ใช้ในประเทศนี้ (ข้อจำกัดด้านสิทธิบัตร)"
            return false
        }
        val f = installedFile(ctx)
        return if (!f.exists() || f.length() == 0L) {
            // No file is not treated as an error. With lastError left empty, [unavailableReason]
            // falls through to the ABI check or the "not installed" message.
            lastError = ""
            false
        } else {
            attach(ctx) // so a crash inside the call names it
            Breadcrumb.enter(ctx, "vocoder load: ${f.name} (${f.length()} bytes)")
            // A null result means the call threw. The native side returns an empty string on
            // success, so an empty lastError marks a good load.
            lastError = onVocThread("load") { nLoad(f.absolutePath) }
                ?: "โหลดไม่สำเร็จ" // null here = the call threw
            // This line is reached only after the blocking get() returns. If the process dies
            // inside the native call, the crumb stays persisted.
            Breadcrumb.leave(ctx)
            // Remember what bound, only on success.
            if (lastError.isEmpty()) rememberBinding(ctx) else Log.w("Vocoder", lastError)
            available
        }
    }

    /** Install a vocoder imported by the operator. Returns true if it loaded. */
    fun install(ctx: android.content.Context, bytes: ByteArray): Boolean {
        // One slot: write to a temp name, and only swap it in once it has PROVED
        // itself — a broken import must never evict a working vocoder.
        val tmp = File(ctx.filesDir, "$FILE.new")
        val dst = installedFile(ctx)
        if (!LocalDmr.vocoderAllowed(ctx)) {
            lastError = "ฟีเจอร์นี้ไม่เปิดให้ใช้ในประเทศนี้ (ข้อจำกัดด้านสิทธิบัตร)"
            return false
        }
        // This also catches a failed write of the temp file. The temp file is then deleted, and
        // the installed slot is never touched.
        return runCatching {
            tmp.writeBytes(bytes)
            // Validate the NEW file before the old one is touched: on the vocoder thread, with a
            // breadcrumb, as [load] does.
            lastError = when {
                !shimOk -> "รุ่นนี้ไม่มีตัวเชื่อม vocoder"
                else -> {
                    attach(ctx); Breadcrumb.enter(ctx, "vocoder load: ${tmp.name} (${tmp.length()} bytes)")
                    (onVocThread("load") { runCatching { nLoad(tmp.absolutePath) }.getOrElse { "โหลดไม่สำเร็จ: ${it.message}" } }
                        ?: "โหลดไม่สำเร็จ").also { Breadcrumb.leave(ctx) }
                }
            }
            if (lastError.isEmpty() && available) {
                // The temp file has already been loaded successfully, so it is renamed into the
                // slot and [load] loads it again from its final path. The result of that reload is
                // what gets returned.
                tmp.renameTo(dst)
                load(ctx)
            } else {
                // [load] below overwrites lastError, so the failure message is saved first and
                // restored afterwards.
                val why = lastError
                tmp.delete()
                load(ctx) // restore the previous vocoder, if there was one
                lastError = why
                false
            }
        }.onFailure {
            tmp.delete()
            lastError = "เขียนไฟล์ไม่ได้: ${it.message}"
        }.getOrDefault(false)
    }

    fun attach(ctx: android.content.Context) {
        // The application context is held rather than the caller's, so this long-lived object does
        // not keep an Activity alive.
        appCtx = ctx.applicationContext
    }

    /** Reset per-session counters. */
    fun resetCounters() {
        // After a reset, the next session's first three frames leave breadcrumbs again.
        encN = 0
        decN = 0
    }

    private fun crumb(n: Int, what: String) {
        val c = appCtx ?: return
        // Breadcrumbs cover only the first three calls of a session and every 25th call, for
        // example calls 1, 2, 3, 25 and 50. This keeps per-frame preference writes rare.
        if (n <= 3 || n % 25 == 0) Breadcrumb.enter(c, "vocoder $what #$n (${symbols()})")
    }

    /** Encode one 160-sample PCM frame to a 9-byte AMBE frame (null if absent). */
    fun encode(pcm: ShortArray): ByteArray? {
        // Invalid input is rejected before the counter advances, so only frames actually passed to
        // the vocoder are numbered.
        if (!available || pcm.size != PCM_SAMPLES) return null
        encN++
        val n = encN
        crumb(n, "encode")
        return onVocThread("encode") { nEncode(pcm) }.also {
            // This must use exactly the same condition as [crumb]. Otherwise an enter would go
            // without its leave, or a leave would have no matching enter.
            if (n <= 3 || n % 25 == 0) appCtx?.let { c -> Breadcrumb.leave(c) }
        }
    }

    /** Decode one 9-byte AMBE frame to a 160-sample PCM frame (null if absent). */
    fun decode(ambe: ByteArray): ShortArray? {
        if (!available || ambe.size != FRAME_BYTES) return null
        decN++
        val n = decN
        crumb(n, "decode")
        return onVocThread("decode") { nDecode(ambe) }.also {
            if (n <= 3 || n % 25 == 0) appCtx?.let { c -> Breadcrumb.leave(c) }
        }
    }

    /** Why calls return null, for one-line reporting instead of silent mute. */
    fun unavailableReason(): String = when {
        available -> ""
        lastError.isNotEmpty() -> lastError
        // This check is reached only when nothing is loaded and no error has been recorded.
        Build.SUPPORTED_ABIS.none { it.startsWith("arm") } ->
            "เครื่องนี้ไม่ใช่ ARM — vocoder ส่วนใหญ่ใช้ได้กับ ARM เท่านั้น"
        else -> "ยังไม่ได้ติดตั้ง vocoder"
    }

    /** Run the native self-test over [airFrame] on the vocoder thread. */
    fun selfTest(airFrame: ByteArray?): String {
        if (!shimOk) return "รุ่นนี้ไม่มีตัวเชื่อม vocoder"
        // Leave a breadcrumb so a crash during the test is traced to it.
        val c = appCtx
        // Unlike encode and decode, the self-test runs whenever the shim is present, even if no
        // vocoder is ready.
        if (c != null) Breadcrumb.enter(c, "vocoder selftest (${symbols()})")
        val r = onVocThread("selftest") { nSelfTest(airFrame) }
            ?: "ทดสอบไม่สำเร็จ"
        if (c != null) Breadcrumb.leave(c)
        return r
    }

    /** Raw bytes from the most recent vocoder call (null if unavailable). */
    fun lastRaw(): ByteArray? =
        if (!shimOk) null else runCatching { nLastRaw() }.getOrNull()

    // --- native (built into our own libpocptt_ambe.so) ---
    /** Loads an operator-supplied vocoder .so from a file path. Returns "" on
     *  success, else an error message. */
    @JvmStatic external fun nLoad(path: String): String
    @JvmStatic private external fun nReady(): Boolean
    @JvmStatic private external fun nSymbols(): String
    @JvmStatic external fun nEncode(pcm: ShortArray): ByteArray?
    @JvmStatic external fun nDecode(ambe: ByteArray): ShortArray?
    /** Native self-test against a known air frame; returns a report string. */
    @JvmStatic external fun nSelfTest(air: ByteArray?): String
    /** Raw bytes from the most recent native call. */
    @JvmStatic private external fun nLastRaw(): ByteArray?

    init {
        // Load only our own JNI shim; the vocoder is supplied by the operator at
        // runtime via [load].
        shimOk = runCatching { System.loadLibrary("pocptt_ambe") }
            .onFailure { Log.i("Vocoder", "shim unavailable: ${it.message}") }
            .isSuccess
    }
}
