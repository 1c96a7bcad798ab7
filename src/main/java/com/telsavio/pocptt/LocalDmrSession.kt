package com.telsavio.pocptt

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.telsavio.pocptt.audio.AudioEngine
import com.telsavio.pocptt.audio.DmrFrame
import com.telsavio.pocptt.audio.Vocoder
import com.telsavio.pocptt.net.DmrLink

/**
 * เชื่อม local-DMR เข้ากับ UI, ปุ่ม PTT และเส้นทางเสียงของแอป
 * ฟัง: แยกเฟรม DMR เป็น AMBE 3 เฟรม → ถอดด้วย Vocoder → playPcm8k
 *    ถ้าไม่มี vocoder → ยังบันทึก Heard/สถานะได้ ไม่พัง
 * พูด (PTT): ไมค์ → เข้ารหัส AMBE → ส่งทีละ 3 เฟรมต่อ burst
 *    ใส่ voice sync ทุก 6 burst → ปิดท้ายด้วย data sync burst
 */
object LocalDmrSession {

    /** เรียกบนเธรด UI ทุกครั้งที่สถานะเปลี่ยน */
    var onChange: (() -> Unit)? = null

    /** ใครกำลังพูด (ล่าสุดอยู่บน) */
    data class Heard(val src: Int, val dst: Int, val at: Long)

    private var link: DmrLink? = null
    private var profile: LocalDmr.Profile? = null
    private val ui = Handler(Looper.getMainLooper())

    private var tg = ""

    var state: DmrLink.State = DmrLink.State.IDLE
        private set
    var failure: String = ""
        private set

    /** ผู้พูดที่ได้ยิน (ล่าสุดอยู่บน, เก็บสูงสุด 40 ราย) */
    val heard: List<Heard> get() = synchronized(heardList) { heardList.toList() }
    private val heardList = ArrayList<Heard>()

    // ===== ข้อความขั้นตอน (เก็บ 12 บรรทัดล่าสุด) =====
    private val lines = ArrayList<String>()
    private fun say(line: String) {
        // Keeps only the 12 newest lines by dropping from the front.
        synchronized(lines) { lines.add(line); while (lines.size > 12) lines.removeAt(0) }
        android.util.Log.i("LocalDmrSession", line); fire()
    }
    fun progress(): String = synchronized(lines) { lines.joinToString("\n") }

    val active: Boolean get() = profile != null

    fun enter(ctx: Context, p: LocalDmr.Profile, toTg: String = "") {
        // Stops any earlier link and clears its state before the new profile is set up.
        leave()
        profile = p
        tg = toTg.ifBlank { LocalDmr.linkTg(p) }
        synchronized(heardList) { heardList.clear() }
        synchronized(lines) { lines.clear() }
        resetRxCounters()
        // เริ่มใหม่ที่สถานะ IDLE
        state = DmrLink.State.IDLE
        failure = ""

        // A DMR ID that is not a positive number ends in FAILED without creating a link.
        val id = p.dmrId.toIntOrNull()
        if (id == null || id <= 0) {
            failure = "DMR ID ไม่ถูกต้อง"
            state = DmrLink.State.FAILED
            fire()
            return
        }
        val call = p.callsign.ifBlank { Prefs(ctx).username.substringBefore('-').uppercase() }
            .ifBlank { "NOCALL" }

        say("local-DMR → ${p.host}:${p.port} id=$id call=$call tg=$tg")
        val l = DmrLink(p.host, p.port, id, p.password, call)
        l.onState = { st ->
            state = st; failure = l.failure
            // XLX: ต่อติดแล้วค่อยขอเข้าโมดูลที่ต้องการ (TG 4001-4026 = โมดูล A-Z)
            if (st == DmrLink.State.RUNNING && p.net == LocalDmr.Net.XLX) {
                // Module linking is only requested once the link is RUNNING. A TG that is not a
                // number becomes 0 and is skipped.
                val xtg = tg.toIntOrNull() ?: 0
                if (xtg > 0) {
                    // (1) Options = XLX:{tg}  (2) ลิงก์โมดูล {tg}
                    l.sendOptions("XLX:$xtg")
                    l.linkModule(xtg)
                    say("local-DMR: ขอเข้าโมดูล → XLX:$xtg")
                }
            }
            say("local-DMR: $st" + if (failure.isBlank()) "" else " — $failure")
            fire()
        }
        l.onVoice = { srcRf, dstRf, slot, frameType, burst ->
            val engine: AudioEngine? = PttService.instance?.audio
            if (frameType == 2) {
                rxCtrl++   // เฟรมควบคุม ไม่มีเสียง — นับไว้อย่างเดียว
            } else if (engine == null || !Vocoder.available) {
                // ไม่มีตัวเล่นเสียงหรือ vocoder — ถอดเสียงไม่ได้
                rxNoVoc++
            } else {
                // แยกเป็น AMBE 3 เฟรม ถอดแล้วเล่น พร้อมนับสถิติไว้ดูใน diag()
                val frames = DmrFrame.split(burst)
                if (frames == null) rxSplitNull++
                else {
                    // Keeps the first AMBE frame so vocoderTest() can replay it.
                    rxSplitOk += frames.size; lastAir = frames[0]
                    for (f in frames) {
                        val pcm = Vocoder.decode(f)
                        if (pcm == null) rxDecNull++
                        else {
                            rxDecOk++
                            var pk = 0
                            // Widens to Int before negating so that -32768 becomes 32768 instead
                            // of overflowing a Short.
                            for (v in pcm) { val a = if (v < 0) -v.toInt() else v.toInt(); if (a > pk) pk = a }
                            // Silent frames are counted without changing the peak. They are still
                            // played.
                            if (pk == 0) rxSilent++ else if (pk > rxPeak) rxPeak = pk
                            engine.playPcm8k(pcm); rxPlayed += pcm.size
                        }
                    }
                }
            }
            // บันทึกผู้พูด (1 แถวต่อ 1 ช่วง — ข้ามถ้าเป็นคนเดิมติด ๆ กัน)
            synchronized(heardList) {
                val top = heardList.firstOrNull()
                // Adds a row only when the source changes. A→A→B→A gives three rows, with the
                // newest first.
                if (top == null || top.src != srcRf) {
                    heardList.add(0, Heard(srcRf, dstRf, System.currentTimeMillis()))
                    // Drops the oldest entries from the end so at most 40 are kept.
                    while (heardList.size > 40) heardList.removeAt(heardList.size - 1)
                }
            }
            fire()
        }
        link = l
        l.start()
        // ล้างป้าย gateway บนจอ
        PttService.instance?.clearGatewayDisplay()
        fire()
    }

    /** ส่งได้เมื่อเชื่อมต่อแล้ว, มี vocoder และ TG เป็นตัวเลขมากกว่า 0 */
    fun canTransmit(): Boolean = active && state == DmrLink.State.RUNNING && Vocoder.available && (tg.toIntOrNull() ?: 0) > 0

    // ===== ส่งเสียง PTT → DMR =====
    @Volatile private var txOn = false
    private var txBurst = 0
    private val txFrames = ArrayList<ByteArray>(3)

    fun startTx(eng: AudioEngine): Boolean {
        // Refuses a second start while already transmitting, or when canTransmit() is false.
        if (!canTransmit() || txOn) return false
        txOn = true
        txFrames.clear(); txBurst = 0
        Vocoder.resetCounters()
        link?.beginTransmission()
        val tgId = tg.toIntOrNull() ?: 0

        // ส่ง data sync burst สองครั้งก่อนเริ่มเสียง
        if (tgId > 0) link?.let { l ->
            val ds = l.dataSyncBurst()
            // Sends two data sync bursts with dataType=1 before any voice burst. stopTx ends with one
            // more using dataType=2.
            l.sendVoice(tgId, ds, frameType = 2, dataType = 1)
            l.sendVoice(tgId, ds, frameType = 2, dataType = 1)
        }
        // เสียงไมค์เข้าทาง tap → onMicFrame → AMBE
        eng.setPcmTap { pcm16 -> onMicFrame(pcm16) }
        eng.startCapture { /* เสียงเข้าทาง tap แล้ว */ }
        return true
    }

    fun stopTx(eng: AudioEngine) {
        if (!txOn) return
        txOn = false
        eng.setPcmTap(null)
        eng.stopCapture()
        // A TG that is not a number sends no closing burst. startTx clears txFrames again before
        // the next transmission.
        val tgId = tg.toIntOrNull() ?: return
        // ส่ง data sync burst ปิดท้าย
        link?.let { l ->
            val ds = l.dataSyncBurst()
            l.sendVoice(tgId, ds, frameType = 2, dataType = 2)
        }
        txFrames.clear()
    }

    /** เฟรมไมค์ 16k (320 sample) → ลดเหลือ 8k 160 sample → AMBE 1 เฟรม
     *  ครบ 3 เฟรมส่งออกเป็น 1 burst */
    private fun onMicFrame(pcm16: ShortArray) {
        if (!txOn) return
        // vocoder รับ PCM 8kHz (160 sample) — หยิบทุกตัวที่สองจาก 320 sample ของไมค์ 16k
        if (pcm16.size < AudioEngine.FRAME) return
        // Keeps every second sample of the 16 kHz mic frame (indices 0, 2, … 318), which gives the
        // 160 samples at 8 kHz that the vocoder takes per AMBE frame.
        val pcm8 = ShortArray(Vocoder.PCM_SAMPLES) { pcm16[it * 2] }
        val air = Vocoder.encode(pcm8) ?: return
        txFrames.add(air)
        // Holds frames until there are three. A partial burst left at stopTx is discarded.
        if (txFrames.size < 3) return
        // ครบ 3 เฟรม = 1 burst
        val tgId = tg.toIntOrNull() ?: return
        // Bursts 0, 6, 12 … carry voice sync with frameType 1; the others carry the empty EMB.
        // dataType carries the burst's position 0–5 within each group of six.
        val marker = (txBurst % 6 == 0)
        val burst = DmrFrame.build(txFrames[0], txFrames[1], txFrames[2],
            if (marker) VOICE_SYNC else NO_EMB)   // ทุก 6 burst ใส่ voice sync / ที่เหลือ EMB ว่าง
        link?.sendVoice(tgId, burst, frameType = if (marker) 1 else 0, dataType = txBurst % 6)
        txBurst++
        txFrames.clear()
    }

    // โหลดโปรไฟล์ปัจจุบันใหม่ — ถ้า TG/โมดูลที่ลิงก์เปลี่ยนก็ retune ไปเลย
    fun reloadProfile(ctx: Context) {
        val cur = profile ?: return
        val fresh = LocalDmr.profiles(ctx).firstOrNull { it.id == cur.id } ?: return
        profile = fresh
        val newTg = LocalDmr.linkTg(fresh)
        // Retunes only when the profile's TG is non-blank and differs from the current one.
        // Otherwise it just refreshes the UI.
        if (newTg.isNotBlank() && newTg != tg) retune(newTg) else fire()
    }

    /** เปลี่ยน TG/โมดูล ระหว่างลิงก์ยังต่อ (ไม่ต่อใหม่) */
    fun retune(toTg: String) {
        tg = toTg
        // On non-XLX networks, or before RUNNING, only the stored TG changes. It then applies to
        // the next transmission.
        if (profile?.net == LocalDmr.Net.XLX && state == DmrLink.State.RUNNING) {
            val xtg = toTg.toIntOrNull() ?: 0
            if (xtg > 0) { link?.sendOptions("XLX:$xtg"); link?.linkModule(xtg); say("local-DMR: ย้ายโมดูล → XLX:$xtg") }
        }
        fire()
    }

    fun leave() {
        link?.stop(); link = null
        profile = null; tg = ""
        state = DmrLink.State.IDLE; failure = ""
        fire()
    }

    /** ป้ายบนจอ — ชื่อ + โมดูล/TG */
    fun title(): String {
        val p = profile ?: return ""
        val t = tg.toIntOrNull() ?: 0
        val where = when {
            // Maps the TG range to a module letter, e.g. 4026 → 'A' + 25 = Z.
            p.net == LocalDmr.Net.XLX && t in 4001..4026 -> "${(t - 4001 + 'A'.code).toChar()}"  // 4003→C
            // The profile's module name shows only when no TG is set.
            p.net == LocalDmr.Net.XLX && tg.isBlank() && p.module.isNotBlank() -> p.module
            tg.isBlank() -> "ไม่ได้ตั้ง TG"
            else -> "TG $tg"
        }
        return "📶 ${p.name} · $where"
    }

    /** สถานะสั้น ๆ สำหรับแสดงบนจอ */
    fun status(): String = when (state) {
        // RUNNING without a vocoder still counts as connected. canTransmit() stays false in that
        // case.
        DmrLink.State.RUNNING -> if (Vocoder.available) "🟢 เชื่อมต่อแล้ว" else "🟢 เชื่อมต่อแล้ว · ยังไม่มีเสียง (ไม่มี vocoder ในรุ่นนี้)"
        DmrLink.State.FAILED -> "❌ $failure"
        DmrLink.State.CLOSED -> "ปิดการเชื่อมต่อแล้ว"
        DmrLink.State.IDLE -> "กำลังเริ่ม…"
        else -> "กำลังเชื่อมต่อ… ($state)"
    }

    // ===== วินิจฉัย vocoder — ไว้แก้เรื่อง "คุยแล้วไม่มีเสียง" =====
    /** เฟรม AMBE แรกของ burst เสียงล่าสุดที่รับ */
    @Volatile private var lastAir: ByteArray? = null
    // ตัวนับฝั่งรับ — แสดงใน diag()
    @Volatile private var rxCtrl = 0      // เฟรมควบคุม (ไม่มีเสียง)
    @Volatile private var rxNoVoc = 0     // รับเฟรมเสียงแต่ไม่มีตัวเล่นเสียงหรือ vocoder
    @Volatile private var rxSplitNull = 0 // แยก AMBE จากเฟรมไม่ได้
    @Volatile private var rxSplitOk = 0   // จำนวนเฟรม AMBE ที่แยกได้
    @Volatile private var rxDecNull = 0   // decode คืน null
    @Volatile private var rxDecOk = 0     // decode สำเร็จ
    @Volatile private var rxPlayed = 0    // sample ที่ playPcm8k ไปแล้ว (8000 = 1 วิ)
    @Volatile private var rxPeak = 0      // ค่าสูงสุด |16-bit| ของเสียงที่ถอดได้
    @Volatile private var rxSilent = 0    // เฟรมที่ถอดแล้วเงียบสนิท

    private fun resetRxCounters() { rxCtrl = 0; rxNoVoc = 0; rxSplitNull = 0; rxSplitOk = 0; rxDecNull = 0; rxDecOk = 0; rxPlayed = 0; rxPeak = 0; rxSilent = 0 }

    // เสียงทดสอบ 1 วิ 1000Hz ผ่าน playPcm8k — ไว้เช็กว่าเส้นทางเล่นเสียงออกลำโพงได้
    fun testTone(): Boolean {
        val eng = PttService.instance?.audio ?: return false
        // 50 ชุด ชุดละ 160 sample ที่ 8kHz = 1 วิ
        for (k in 0 until 50) {
            // Phase runs on across chunks through k*160+i, so the 50 chunks join into one
            // continuous 1 s tone at amplitude 6000.
            val f = ShortArray(Vocoder.PCM_SAMPLES) { i -> (Math.sin(2 * Math.PI * 1000.0 * ((k * Vocoder.PCM_SAMPLES + i) / 8000.0)) * 6000).toInt().toShort() }
            eng.playPcm8k(f)
        }
        return true
    }

    /** ทดสอบ vocoder ด้วยเฟรม AMBE ที่รับล่าสุด */
    fun vocoderTest(): String = Vocoder.selfTest(lastAir)

    /** สรุปสถานะทั้งหมดไว้วินิจฉัยปัญหาไม่มีเสียง */
    fun diag(): String = buildString {
        appendLine("=== local-DMR diag ===")
        appendLine("โปรไฟล์ : ${profile?.name ?: "—"}  (${profile?.net ?: "—"})")
        appendLine("TG/โมดูล: $tg${profile?.module?.let { if (!it.isBlank()) "  [โมดูล $it]" else "" } ?: ""}")
        appendLine(if (Vocoder.available) "vocoder : พร้อม (${Vocoder.symbols()})" else "vocoder : ไม่พร้อม — ${Vocoder.unavailableReason()}")
        appendLine(link?.diag() ?: "ยังไม่ได้เชื่อมต่อ")
        appendLine("ถอดเสียง: หัว/ท้าย=$rxCtrl  ไม่มี vocoder=$rxNoVoc  แยกเฟรมไม่ได้=$rxSplitNull")
        appendLine("          แยกได้=$rxSplitOk  ถอดได้=$rxDecOk  ถอดไม่ได้=$rxDecNull")
        // Integer division, so the seconds shown are rounded down.
        appendLine("          ส่งออกลำโพง=$rxPlayed sample (${rxPlayed / 8000}s)")
        appendLine("ระดับเสียงที่ถอดได้: peak=$rxPeak / 32767   เฟรมเงียบสนิท=$rxSilent")
        appendLine("ได้ยินแล้ว: ${synchronized(heardList) { heardList.size }} ราย")
        appendLine("--- ขั้นตอน ---")
        append(progress())
    }

    /** voice sync และ EMB ว่าง (6 byte) สำหรับ DmrFrame.build */
    private val VOICE_SYNC = byteArrayOf(0x75, 0x5F, 0xD7.toByte(), 0xDF.toByte(), 0x75, 0xF7.toByte())
    private val NO_EMB = ByteArray(6)

    /**
     * Posts to the main looper, so onChange always runs on the UI thread even when a DmrLink
     * callback fires it.
     */
    private fun fire() = ui.post { onChange?.invoke() }
}
