package galmevel.radar

import android.app.UiModeManager
import android.content.res.Configuration
import android.view.KeyEvent
import galmevel.radar.stubs.StandInService
import org.junit.After
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J20: the TV layout driven by the D-pad. */
@RunWith(RobolectricTestRunner::class)
class TvLayoutTest {
    lateinit var service: StandInService
    @Before fun up() { service = StandInService().start() }
    @After fun down() = service.stop()

    @Test @Config(qualifiers = "w960dp-h540dp-television")
    fun dpadPicksFromTheStripOpensTheCardAndPansTheMap() {
        // A TV's UiModeManager reports the television mode (Robolectric's leaves it undefined).
        val uiMode = RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java)!!
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val app = AppHarness()
        assertNull(shadowOf(app.activity).lastRequestedPermission)
        assertTrue(app.idleUntil(20.0) { app.hasText("CONCH72") })
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        app.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(app.idleUntil(3.0) { app.hasText("CONCH72 · Lockheed") && app.hasText("CATCH") })

        app.key(KeyEvent.KEYCODE_BACK)
        app.key(KeyEvent.KEYCODE_DPAD_DOWN)
        val camera = app.texts().first { it.startsWith("CAM ") }
        app.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertNotEquals(camera, app.texts().first { it.startsWith("CAM ") })
    }
}
