// Part of the phone stand-in: WAV files (16-bit mono PCM) for its microphone and speaker.
package console

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Wav {
    /** The samples of a 16-bit mono PCM WAV file. */
    fun read(f: File): ShortArray = read(f.readBytes(), "$f")

    /** The samples of a 16-bit mono PCM WAV file's bytes. */
    fun read(bytes: ByteArray, f: String = "data"): ShortArray {
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(b.getInt(0) == 0x46464952 && b.getInt(8) == 0x45564157) { "$f: not a WAV file" }
        var at = 12
        var bits = 0; var channels = 0
        while (at + 8 <= b.limit()) {
            val id = b.getInt(at); val len = b.getInt(at + 4)
            if (id == 0x20746d66) { channels = b.getShort(at + 10).toInt(); bits = b.getShort(at + 22).toInt() }
            if (id == 0x61746164) {
                require(bits == 16 && channels == 1) { "$f: needs 16-bit mono PCM" }
                val n = minOf(len, b.limit() - at - 8) / 2
                return ShortArray(n) { b.getShort(at + 8 + 2 * it) }
            }
            at += 8 + len + (len and 1)
        }
        error("$f: no data chunk")
    }

    /** Writes [pcm] as a 16 kHz mono WAV file. */
    fun write(f: File, pcm: ShortArray) = Writer(f).use { w -> w.append(bytes(pcm)) }

    /** [pcm] as little-endian bytes. */
    fun bytes(pcm: ShortArray): ByteArray {
        val b = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        pcm.forEach { b.putShort(it) }
        return b.array()
    }

    /** A 16 kHz mono WAV file that grows as bytes are appended; the header is kept up to date. */
    class Writer(f: File) : AutoCloseable {
        private val raf = RandomAccessFile(f.apply { absoluteFile.parentFile?.mkdirs() }, "rw").apply { setLength(0) }
        private var data = 0

        init { header() }

        @Synchronized
        fun append(pcmLe: ByteArray) {
            raf.seek(44L + data); raf.write(pcmLe); data += pcmLe.size; header()
        }

        private fun header() {
            val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            h.putInt(0x46464952).putInt(36 + data).putInt(0x45564157)
            h.putInt(0x20746d66).putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            h.putInt(0x61746164).putInt(data)
            raf.seek(0); raf.write(h.array())
        }

        override fun close() = raf.close()
    }
}
