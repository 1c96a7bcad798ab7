/*
 * Tests talking in a room from end to end, with alice on the phone (PttService as svc) and bob as
 * a Peer in the same room who keeps every frame he hears. A test writes synthetic speech to the
 * microphone WAV, holds or taps pttButton and waits on svc.tx. It then decodes bob's frames with
 * Protocol.decodeAudio and Audio.samples and compares them with what was sent. Audio from bob is
 * checked in the WAV the speaker writes. Waits run in real time, so sample counts are checked
 * within ranges.
 */
package com.telsavio.pocptt

import com.telsavio.pocptt.audio.RogerBeep
import com.telsavio.pocptt.net.Protocol
import console.Wav
import java.io.File
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Talking and listening in a room, alice on the phone and bob as another device. */
@RunWith(RobolectricTestRunner::class)
class TalkTest : AppTest() {
    private val dir = File("target/talk-test").apply { mkdirs() }
    /**
     * Set by bobIn, which every test calls before it uses bob.
     */
    private lateinit var bob: Peer

    /** Speech-like audio: [ms] of syllables (tone bursts at varying pitch). */
    private fun speech(ms: Int) = ShortArray(16 * ms) { i ->
        val syl = i / 2400
        // The half-sine envelope is 0 at both ends of a syllable and 1 at its middle, so the peak
        // sample is 9000.
        val env = sin(PI * (i % 2400) / 2400)
        (9000 * env * sin(2 * PI * (180 + 60 * (syl % 4)) * i / 16000)).toInt().toShort()
    }

    private fun bobIn(room: String = "ห้องหลัก") {
        aliceOnline()
        bob = bobJoined(room)
    }

    /** The pcm16 samples of frames [from] on, as bob heard them. */
    private fun heard(from: Int = 0): ShortArray =
        bob.frames.drop(from).flatMap { Protocol.decodeAudio(it)!!.let { p -> Audio.samples(p) } }.toShortArray()

    /**
     * Each call starts the file afresh, so it holds only what played after the call.
     */
    private fun speakerWav(): File = File(dir, "speaker.wav").also { phone.speaker(it) }

    @Test
    fun heldPttCarriesTheMicrophoneAndIncomingSpeechIsPlayedAndShown() {
        bobIn()
        val words = speech(1000)
        phone.mic(File(dir, "mic.wav").also { Wav.write(it, words) })
        phone.hold(phone.find("pttButton"))
        until("on the air") { svc.tx == PttService.TX_ON }
        assertEquals("กำลังพูด", text("pttButton"))
        phone.waitMs(1300)
        phone.release()
        bob.await { bob.has("talking") { it.optString("state") == "stop" } }
        val got = heard()
        // The whole recording arrives unchanged (unity mic gain), then the microphone's silence.
        assertArrayEquals(words, got.copyOf(words.size))
        assertTrue(got.drop(words.size).all { it.toInt() == 0 })
        // Holding 1300 ms gives about 20800 samples. The range 19200..32000 allows for the delay
        // at the start and the stop.
        assertTrue("${got.size} samples", got.size in 16 * 1200..16 * 2000)

        // bob answers: the phone's speaker plays his words, and the screen shows him, then last heard.
        val out = speakerWav()
        val reply = speech(600)
        val talking = thread { bob.talk(reply) }
        until("bob shown talking") { text("pttButton").contains("bob") }
        talking.join()
        until("bob in last heard") { !text("pttButton").contains("bob") && phone.screen().contains("bob · เมื่อสักครู่") }
        phone.waitMs(300)
        assertArrayEquals(reply, Wav.read(out).copyOf(reply.size))
    }

    @Test
    fun theMuteBadgeSilencesTheSpeakerAndATapAgainBringsItBack() {
        bobIn()
        val words = speech(400)
        // The first tap mutes and the second unmutes, and each round writes to a new speaker file.
        for (muted in listOf(true, false)) {
            phone.tap(phone.find("muteBadge"))
            val out = speakerWav()
            thread { bob.talk(words) }.join()
            phone.waitMs(500)
            val played = Wav.read(out).copyOf(words.size)
            assertTrue(if (muted) played.all { it.toInt() == 0 } else played.contentEquals(words))
        }
    }

    @Test
    fun withNoMicrophoneFileSetThePhoneSendsSilenceAtAMicrophonesPaceAndStaysOnline() {
        bobIn()
        phone.hold(phone.find("pttButton"))
        until("on the air") { svc.tx == PttService.TX_ON }
        phone.waitMs(1500)
        phone.release()
        bob.await { bob.has("talking") { it.optString("state") == "stop" } }
        phone.waitMs(500)
        assertEquals("กดเพื่อพูด", text("pttButton"))
        assertTrue(svc.online)
        val got = heard()
        // Holding 1500 ms gives about 24000 samples. They must lie within 20800..32000 and all be
        // zero.
        assertTrue("${got.size} samples", got.size in 16 * 1300..16 * 2000 && got.all { it.toInt() == 0 })
    }

    @Test
    fun toggleModesStartAndStopByTapSilenceAndTot() {
        bobIn()
        prefs.pttMode = Prefs.PTT_MODE_TOGGLE
        phone.tap(phone.find("pttButton"))
        until("on the air") { svc.tx == PttService.TX_ON }
        phone.waitMs(300)
        phone.tap(phone.find("pttButton"))
        // The second tap ends the transmission at once, so tx is already idle with no wait.
        assertEquals(PttService.TX_IDLE, svc.tx)
        bob.await { bob.has("talking") { it.optString("state") == "stop" } }

        // Auto-stop: half a second of words, then silence ends it by itself.
        prefs.pttMode = Prefs.PTT_MODE_TOGGLE_AUTO
        phone.mic(File(dir, "short.wav").also { Wav.write(it, speech(500)) })
        phone.tap(phone.find("pttButton"))
        until("on the air") { svc.tx == PttService.TX_ON }
        phone.waitMs(1000)
        // One second in, half a second after the words end, the phone must still be on the air.
        // Auto-stop must then come within 3 s.
        assertEquals(PttService.TX_ON, svc.tx)
        until("auto-stop", 3000) { svc.tx == PttService.TX_IDLE }

        // A transmission longer than the TOT stops at the TOT.
        prefs.pttMode = Prefs.PTT_MODE_PTT
        prefs.totSec = 2
        phone.hold(phone.find("pttButton"))
        until("on the air") { svc.tx == PttService.TX_ON }
        val on = System.currentTimeMillis()
        until("TOT", 5000) { svc.tx == PttService.TX_IDLE }
        // With totSec at 2, the stop must fall 1.5 to 3.5 s after going on the air.
        assertTrue(System.currentTimeMillis() - on in 1500..3500)
        assertTrue(text("pttButton").contains("TOT"))
        phone.release()
    }

    @Test
    fun rogerBeepFollowsTheSpeechAndPreviewPlaysTheChosenTone() {
        bobIn()
        prefs.rogerBeepMode = Prefs.BEEP_EOT; prefs.rogerBeepTone = 2; prefs.rogerBeepVol = 80
        phone.mic(File(dir, "mic.wav").also { Wav.write(it, speech(400)) })
        phone.hold(phone.find("pttButton"))
        until("on the air") { svc.tx == PttService.TX_ON }
        phone.waitMs(500)
        phone.release()
        bob.await { bob.has("talking") { it.optString("state") == "stop" } }
        val beep = RogerBeep.pcm(2, 80)
        val got = heard()
        // The tail is the beep rounded up to whole 320-sample frames. For example, a 1000-sample
        // beep fills 4 frames, so the tail is the last 1280 samples, and the tail's start must
        // equal the beep.
        val tail = got.copyOfRange(got.size - (beep.size + 319) / 320 * 320, got.size)
        assertArrayEquals(beep, tail.copyOf(beep.size))

        val out = speakerWav()
        // Tone 1 at 30 differs from the stored tone 2 at 80, so the match below shows that the
        // preview plays its arguments.
        svc.previewRogerBeep(tone = 1, vol = 30)
        phone.waitMs(500)
        val want = RogerBeep.pcm(1, 30)
        assertArrayEquals(want, Wav.read(out).copyOf(want.size))
    }

    @Test
    fun watchedRoomIsHeardAtTheWatchGain() {
        bobIn("ทีมเหนือ")
        prefs.watchGainPct = 40
        svc.watch(listOf("1:ทีมเหนือ"), true)
        phone.waitMs(200)
        val out = speakerWav()
        val words = speech(600)
        val talking = thread { bob.talk(words) }
        until("watched room shown") { text("pttButton").contains("ทีมเหนือ") }
        talking.join()
        phone.waitMs(300)
        val played = Wav.read(out)
        // The expected samples are bob's scaled to 40% with integer division, so 9000 becomes
        // 3600.
        assertArrayEquals(ShortArray(words.size) { (words[it] * 40 / 100).toShort() }, played.copyOf(words.size))
    }

    @Test
    fun withTheGatewaysOpusConfigSpeechGoesAsOpusAndIsPlayedDecoded() {
        // The codec goes into alice's gateway config before she comes online, and the wait below
        // checks that the phone took it up.
        servers.data.users.getValue("alice").config.put("codec", "opus")
        bobIn()
        until("opus asked") { prefs.linkCodec == "opus" }
        online()
        val words = speech(1000)
        phone.mic(File(dir, "mic.wav").also { Wav.write(it, words) })
        phone.hold(phone.find("pttButton"))
        until("on the air") { svc.tx == PttService.TX_ON }
        phone.waitMs(1100)
        phone.release()
        bob.await { bob.has("talking") { it.optString("state") == "stop" } }
        val packets = bob.frames.map { Protocol.decodeAudio(it)!! }
        // Every packet must be 1..200 bytes long.
        assertTrue(packets.all { it.size in 1..200 })
        // bob sends them back: the speaker plays them decoded, close to her words after the codec's delay.
        val out = speakerWav()
        bob.talk(packets)
        phone.waitMs(300)
        val played = Wav.read(out)
        // The squared error between the words and the played audio shifted by d samples. Samples
        // past the end of played count as 0.
        fun err(d: Int) = words.indices.sumOf { (words[it] - played.getOrElse(it + d) { 0 }).toDouble().let { e -> e * e } }
        // The best shift over 0..400 samples (up to 25 ms), divided by the words' energy, gives a
        // relative error. It must be above 0 because Opus is lossy, and below 0.1.
        val e = (0..400).minOf { err(it) } / words.sumOf { it.toDouble() * it }
        assertTrue("$e", e > 0 && e < 0.1)
    }

    @Test
    fun pressWhileTheFloorIsTakenShowsTheRefusal() {
        bobIn()
        // bob takes the floor and waits until it is granted, so alice's press meets a taken floor.
        bob.send(Protocol.ptt(true))
        bob.await { bob.has("floor") { it.optString("state") == "granted" } }
        phone.hold(phone.find("pttButton"))
        until("refusal") { text("pttButton").contains("🚫") }
        assertEquals("🚫 bob กำลังพูด · busy", text("pttButton"))
        assertEquals(PttService.TX_IDLE, svc.tx)
        phone.release()
    }
}
