// Stand-in for the phone, as a console: the app runs under Robolectric (its host here) and each
// line on standard input is one thing the user does; the answer is the screen as it now is.
// Started by `mvn -q test-compile exec:java` (see README).
package console

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
// Drawn for real, so `png` shows what the screen shows; the console is its own JVM with one sandbox.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhoneConsole {
    @Test
    fun run() {
        val phone = Phone()
        phone.launch()
        print(phone.screen()); print("> "); System.out.flush()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine() ?: break
            if (line.trim() == "quit") break
            val out = runCatching { phone.exec(line) }.getOrElse { "! ${it.message}\n" + phone.screen() }
            print(out); print("> "); System.out.flush()
        }
        phone.quit()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val r = JUnitCore.runClasses(PhoneConsole::class.java)
            r.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
