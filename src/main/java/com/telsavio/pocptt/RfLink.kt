package com.telsavio.pocptt

import android.os.SystemClock
import java.io.File
import kotlin.concurrent.thread

/**
 * Room <-> RF bridge. Owns both directions of radio audio, keyed by GPIO:
 *
 *   RX (radio -> room): poll the COS pin; while it reads "carrier active",
 *                       turn the amplifier nodes on and key the room.
 *
 *   TX (room -> radio): when room audio starts, pull the GPIO PTT line high
 *                       so the radio transmits. When it stops, the PTT line drops.
 *
 * The node paths come from the device profile (see [RfProfile]); none are
 * hard-coded here. The RX and TX halves start and stop together.
 */
class RfLink(private val svc: PttService) {

    @Volatile
    var enabled = false
        private set

    /** Radio profile for this device, or null when none is known. */
    val profile = RfProfile.resolve()

    /** GPIO node paths from the profile; empty when there is no profile. */
    private val gpioCos: String get() = profile?.cos.orEmpty()
    private val gpioPtt: String get() = profile?.ptt.orEmpty()

    @Volatile private var running = false
    @Volatile private var keyed = false           // TX: we're holding the PTT line high
    @Volatile private var rxOpen = false          // RX: carrier present -> amp on, room keyed
    private var keyedAt = 0L
    private var worker: Thread? = null

    /** True when a profile exists and its nodes are present on this unit. */
    fun available(): Boolean = profile?.nodesPresent() == true

    /**
     * Begin the full duplex RF link — RX carrier detect AND TX PTT follow — as
     * one unit. Returns null on success, or a Thai-language reason for the
     * activity to show.
     */
    @Synchronized fun start(): String? {
        // Calling start() again while running returns success and changes nothing.
        if (running) return null
        val p = profile ?: return "ยังไม่มีข้อมูลวิทยุในตัวของเครื่องรุ่นนี้"
        if (!p.confirmed) return "ยังไม่ได้ยืนยันข้อมูลวิทยุของเครื่องรุ่นนี้ — ใช้ปุ่มทดสอบก่อน"
        if (!File(gpioCos).canRead()) return "อ่านสถานะสัญญาณ (COS) ไม่ได้"
        if (!File(gpioPtt).canWrite()) return "สั่งคีย์วิทยุไม่ได้"
        enabled = true
        running = true
        svc.bridgeAudioMode(true)
        worker = thread(name = "rf-bridge", isDaemon = true) { loop() }
        return null
    }

    @Synchronized fun stop() {
        enabled = false
        running = false
        amp(false)
        svc.bridgeAudioMode(false)
        unkey()
        if (rxOpen) { rxOpen = false; svc.bridgeKeyRoom(false) }
        // The worker is not joined. It exits at its next check, before it touches the amp or the room key.
        worker = null
    }

    /**
     * Run once when the loop starts: check that the serial module answers, then
     * tune it to the room's group. Failures are only logged; the link keeps running.
     */
    private fun bringUp() {
        if (profile?.tty == null) return                     // no serial port declared for this board
        val hello = RfSerial.connect()
        if (!hello.ok) { svc.bridgeLog("📻 โมดูลวิทยุไม่ตอบ (${hello.text}) — ใช้ช่องเดิมที่ตั้งไว้"); return }
        val g = svc.bridgeGroup() ?: return                   // no group to tune to
        val r = RfSerial.setGroup(g)
        svc.bridgeLog(if (r.ok) "📻 ตั้งช่องวิทยุ ${g.txMhz} MHz แล้ว" else "📻 ตั้งช่องไม่สำเร็จ: ${r.text}")
    }

    /** Switch both amplifier nodes on or off; write errors are ignored. */
    private fun amp(on: Boolean) {
        val p = profile ?: return
        val v = if (on) "1" else "0"
        for (n in listOfNotNull(p.ampA, p.ampB)) runCatching { File(n).writeText(v) }
    }

    private fun loop() {
        val me = Thread.currentThread()
        var lastPolledHigh = 0L
        bringUp()                                             // set up the serial module once
        while (running) {
            val carrier = runCatching {
                // A failed read counts as no carrier.
                File(gpioCos).readText().trim() == profile?.cosActive
            }.getOrDefault(false)

            val now = SystemClock.elapsedRealtime()
            if (carrier) lastPolledHigh = now

            synchronized(this) {
                // A stopped worker, or one a new start() replaced, ends here.
                if (worker !== me) return
                // RX: debounce drop-outs so a brief dip doesn't chop the tail.
                val wantOpen = carrier || (rxOpen && now - lastPolledHigh < COS_TAIL_MS)
                if (wantOpen != rxOpen) {
                    rxOpen = wantOpen
                    amp(wantOpen)
                    svc.bridgeKeyRoom(wantOpen)              // only re-keys when value changes
                }

                // TX safety net: never hold the line past the service's transmit timeout.
                if (keyed && now - keyedAt > svc.bridgeTotSec() * 1000L) {
                    unkey()
                    svc.bridgeLog("⏱ หมดเวลาส่ง (TOT ${svc.bridgeTotSec()} วิ) — ปล่อยคีย์วิทยุแล้ว")
                }
            }

            Thread.sleep(POLL_MS)
        }
    }

    /** Called when room audio starts/stops; keys or unkeys the radio. */
    fun onRoomAudio(active: Boolean) {
        // Unkey requests are ignored too while disabled, since stop() releases the line itself.
        if (!enabled) return                      // TX half only when enabled
        if (active) key() else unkey()
    }

    private fun key() {
        if (keyed) return
        // Never key if the squelch is already open -> would key into another talker.
        val carrierBusy = runCatching {
            File(gpioCos).readText().trim() == profile?.cosActive
        }.getOrDefault(false)
        // A busy channel drops the request rather than deferring it. The radio stays unkeyed until
        // onRoomAudio(true) arrives again.
        if (carrierBusy) return
        runCatching {
            File(gpioPtt).writeText("1")
            // The flag and timestamp are set only after the write succeeds, so a failed write
            // never starts a transmit timeout.
            keyed = true; keyedAt = SystemClock.elapsedRealtime()
        }
    }

    private fun unkey() {
        if (!keyed) return
        // keyed is cleared even when the write fails, so state() and the timeout check stop
        // treating the line as held, and a later key() will try again.
        try { File(gpioPtt).writeText("0") } catch (e: Exception) {} finally { keyed = false }
    }

    fun state(): String = when {
        !enabled -> "ปิดอยู่"
        // Transmit is reported ahead of receive when both flags are set.
        keyed -> "กำลังส่งออกวิทยุ"
        rxOpen -> "กำลังรับจากวิทยุ"
        else -> "พร้อม"
    }

    companion object {
        private const val POLL_MS = 50L
        // Hold the link open this long after carrier drops, to ride out
        // brief squelch flutter.
        private const val COS_TAIL_MS = 400L
    }
}
