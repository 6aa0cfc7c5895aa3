package galmevel.radar

import galmevel.radar.stubs.StandInService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): runs MainActivity under Robolectric with the stand-in service on
 * -Dgalmevel.world for -Dlaunch.seconds, writing the window to target/screens/ every few seconds.
 */
@RunWith(RobolectricTestRunner::class)
class GalmevelLauncher {
    @Test
    fun launch() {
        val service = StandInService().start()
        try {
            val app = AppHarness()
            val seconds = System.getProperty("launch.seconds")?.toIntOrNull() ?: 20
            for (s in 1..seconds) {
                app.idle(1.0)
                if (s % 5 == 0 || s == seconds) app.screenshot(File("target/screens/screen-%03d.png".format(s)))
            }
            println("Screens written to ${File("target/screens").absolutePath}: ${app.texts().take(12)}")
        } finally {
            service.stop()
        }
    }
}
