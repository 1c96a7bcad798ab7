// Stand-in for the phone's radio board (its GPIO nodes: carrier, PTT, amplifiers, and the radio
// module on its serial port), which the hosts here do not have: a Robolectric shadow of
// RfProfile.resolve(). Once `radio DIR` set a folder, the phone has a radio whose nodes are the files
// cos, ptt, amp_a and amp_b there, and whose control port is DIR/tty, a pseudo-terminal that the
// module stand-in (radio_module.c) answers; before that the app's own lookup runs and finds none.
package console

import com.telsavio.pocptt.RfProfile
import java.io.File
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(className = "com.telsavio.pocptt.RfProfile\$Companion")
class Radio {
    @RealObject private lateinit var real: Any

    @Implementation
    fun resolve(): RfProfile? = dir?.let { d ->
        RfProfile("stand-in", "radio stand-in ($d)", ptt = File(d, "ptt").path, cos = File(d, "cos").path,
            ampA = File(d, "amp_a").path, ampB = File(d, "amp_b").path, tty = File(d, "tty").path)
    } ?: reflector(Lookup::class.java, real).resolve()

    @ForType(className = "com.telsavio.pocptt.RfProfile\$Companion")
    interface Lookup { @Direct fun resolve(): RfProfile? }

    companion object {
        @Volatile var dir: File? = null
        private var module: Process? = null
        /** The module's pseudo-terminal. */
        @Volatile var port = ""
        /** The channel the module was last set to, "TX RX" in MHz ("145.5000 146.0000"); null until set. */
        @Volatile var channel: String? = null

        /** The radio's nodes in [d], all "0" (no carrier, not keyed), and its module on d/tty. */
        fun fit(d: File) {
            d.mkdirs()
            for (n in listOf("cos", "ptt", "amp_a", "amp_b")) File(d, n).writeText("0")
            reset()
            val p = ProcessBuilder(File("target/native/radio_module").absolutePath, File(d, "tty").absolutePath).start()
            val out = p.inputStream.bufferedReader()
            port = out.readLine() ?: error("radio module: ${p.errorStream.bufferedReader().readText()}")
            thread(isDaemon = true, name = "radio-module") { out.forEachLine { channel = it } }
            module = p; dir = d
        }

        @JvmStatic @Resetter
        fun reset() { dir = null; module?.destroy(); module = null; port = ""; channel = null }
    }
}
