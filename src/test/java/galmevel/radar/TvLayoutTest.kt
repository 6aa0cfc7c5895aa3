/*
 * Runs MainActivity as a television, with the qualifiers of a 960 by 540 dp TV and the
 * UiModeManager set to television mode, and steers it only with key events. One test moves from
 * the aircraft strip into a detail card, backs out and pans the map, checking that the camera
 * readout changes. The other test claims a link code requested directly from GalmevelStorage,
 * scrolls the taller drawer down to Exit, picks a map style chip and scrolls the SkyDex list. Each
 * key sequence depends on the focus order the layout provides.
 */
package galmevel.radar

import android.app.UiModeManager
import android.content.res.Configuration
import android.view.KeyEvent
import galmevel.radar.data.GalmevelStorage
import galmevel.radar.data.GalmevelUserProfile
import galmevel.radar.data.PersistedGalmevelState
import galmevel.radar.domain.AirframeCatalog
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

    /** The app on a TV: its UiModeManager reports the television mode (Robolectric's leaves it undefined). */
    private fun television(): AppHarness {
        val uiMode = RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java)!!
        // This is set before AppHarness starts the activity, so the app already sees television
        // mode when it reads the UI mode.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        return AppHarness()
    }

    @Test @Config(qualifiers = "w960dp-h540dp-television")
    fun dpadPicksFromTheStripOpensTheCardAndPansTheMap() {
        val app = television()
        // On a TV the activity requests no runtime permission.
        assertNull(shadowOf(app.activity).lastRequestedPermission)
        assertTrue(app.idleUntil(20.0) { app.hasText("CONCH72") })
        // Right moves focus into the aircraft strip, and Center opens the focused aircraft's card,
        // which must be CONCH72.
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        app.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(app.idleUntil(3.0) { app.hasText("CONCH72 · Lockheed") && app.hasText("CATCH") })

        // Back closes the card. Down then puts focus on the map, where Left pans it and so changes
        // the 'CAM ' readout.
        app.key(KeyEvent.KEYCODE_BACK)
        app.key(KeyEvent.KEYCODE_DPAD_DOWN)
        val camera = app.texts().first { it.startsWith("CAM ") }
        app.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertNotEquals(camera, app.texts().first { it.startsWith("CAM ") })
    }

    @Test @Config(qualifiers = "w960dp-h540dp-television")
    fun dpadClaimsALinkCodeSwitchesTheMapStyleAndScrollsTheSkyDex() {
        // A phone's profile asks the worker for a link code, as its "Link a device" does.
        val files = RuntimeEnvironment.getApplication().filesDir
        // The phone's profile is built by hand with an empty fourth field; only its id and name
        // are checked after linking.
        val phone = GalmevelUserProfile("user-shield-one", "SHIELD ONE", "passkey-shield-one", "")
        // The code is requested from the app's default worker URL, which is where the TV later
        // claims it.
        val code = GalmevelStorage(files).requestLinkCodeFromWorker(PersistedGalmevelState().workerUrl, phone)!!
        val app = television()
        // This walk of Up, five Rights, Center, Down and Center must end on the link-code field so
        // that the typing below lands there.
        app.key(KeyEvent.KEYCODE_DPAD_UP)
        repeat(5) { app.key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        app.key(KeyEvent.KEYCODE_DPAD_CENTER)
        app.key(KeyEvent.KEYCODE_DPAD_DOWN)
        app.key(KeyEvent.KEYCODE_DPAD_CENTER)
        // No field index is given, so the text goes to the field that has focus.
        app.typeInto(null, code)
        app.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(app.idleUntil(10.0) { app.hasText("PROFILE SHIELD ONE · user-shield-one") })

        // Back leaves the field. With two profiles the drawer is taller than the screen: the walk down scrolls to Exit.
        app.key(KeyEvent.KEYCODE_BACK)
        // Twenty Downs are enough here for focus to reach Exit, and the drawer must scroll Exit
        // fully into view.
        repeat(20) { app.key(KeyEvent.KEYCODE_DPAD_DOWN) }
        assertTrue(app.isWholeOnScreen("Exit"))

        // Back closes the drawer; right of ☰ come the radar's style chips.
        app.key(KeyEvent.KEYCODE_BACK)
        repeat(2) { app.key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        app.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(app.hasText("· Satellite Imagery"))

        // Six Lefts from the style chip, then Center, land on the SkyDex, which starts with no
        // catches.
        repeat(6) { app.key(KeyEvent.KEYCODE_DPAD_LEFT) }
        app.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(app.hasText("No catches yet"))
        // Picks the first curated species whose row is not yet on screen, then expects one Down to
        // scroll it into view within two seconds.
        val below = AirframeCatalog.allCuratedSpecies().first { s -> !app.hasText(" ${s.typeCode} ${s.name} · ") }
        app.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(app.idleUntil(2.0) { app.hasText(" ${below.typeCode} ${below.name} · ") })
    }
}
