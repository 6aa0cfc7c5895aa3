package galmevel.radar

import android.content.Intent
import galmevel.radar.data.GalmevelStorage
import galmevel.radar.data.PasskeyAuthManager
import galmevel.radar.data.PersistedGalmevelState
import galmevel.radar.data.WorkerStateEnvelope
import galmevel.radar.domain.SkyDexCatch
import galmevel.radar.stubs.StandInService
import galmevel.radar.stubs.World
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** [I] J16 to J19 and J21 from MainActivity: profiles, passkeys, link codes, sync, update check, settings, exit. */
@RunWith(RobolectricTestRunner::class)
class ProfileDrawerTest {
    lateinit var service: StandInService
    @Before fun up() { service = StandInService().start() }
    @After fun down() = service.stop()

    /**
     * Read on each use: the Robolectric application's files directory, which is where stored()
     * expects the activity's saved state.
     */
    private val files get() = RuntimeEnvironment.getApplication().filesDir
    private fun stored() = GalmevelStorage(files).loadState()

    @Test
    fun linkCodeTakesTheProfileAndItsCatchesToASecondDevice() {
        // The phone's profile has a catch in the cloud; the start sync brings it.
        val uid = PasskeyAuthManager(files).getActiveProfile().userId
        // The fields are passed in constructor order; only the catch id, the registration and the
        // type name are checked below, as the SkyDex row text and the stored catchId.
        val catch = SkyDexCatch("cloud-1", "A1B2C3", "N747QS", null, "B744", "Boeing 747-400", "MYTHIC", 1_000L, 3.0, 4000,
            180.0, 70.0, "N", 30, xpEarned = 900, badges = emptyList(), observerLabel = "Home")
        service.worker.states[uid] = Json.encodeToJsonElement(WorkerStateEnvelope(userId = uid, catches = listOf(catch))).jsonObject
        val phone = AppHarness()
        phone.tapText("SKYDEX")
        assertTrue(phone.idleUntil(10.0) { phone.hasText("N747QS · Boeing 747-400") })
        // The default world's install site advertises 1.2.32, newer than the installed build, so
        // the update line shows here.
        assertTrue(phone.hasText("⬆ Update 1.2.32 available · Smoother trails and faster photo loading. · https://galmevel-install.example"))
        phone.tapText("☰")
        phone.tapText("Verify passkey")
        assertTrue(phone.idleUntil(10.0) { phone.hasText("with D1 Cloud") })
        assertTrue(service.worker.verifiedKeys.containsKey(uid))
        phone.tapText("Link a device")
        assertTrue(phone.idleUntil(10.0) { phone.hasText("Link code: ") })
        // The code is whatever follows the label prefix on the screen.
        val code = phone.texts().first { it.startsWith("Link code: ") }.removePrefix("Link code: ")
        // The phone's activity is shut down first, so that only the second AppHarness runs against
        // the emptied files directory.
        phone.controller.pause().stop().destroy()

        // A second device: fresh app data, and an install site whose version is the installed one.
        files.listFiles()!!.forEach { it.deleteRecursively() }
        // Swapping the world on the running service changes what later requests get without a
        // restart.
        service.world = World.load(File("src/test/resources/world-far.json"))
        val tv = AppHarness()
        tv.tapText("SKYDEX")
        tv.tapText("☰")
        // The profile line shows PILOT- followed by the last four characters of the user id in
        // upper case; for example, an id ending in '9f3a' shows as PILOT-9F3A. With the files
        // wiped, the second device must not start with the phone's profile.
        assertFalse(tv.hasText("PROFILE PILOT-${uid.takeLast(4).uppercase()}"))
        // The code is typed in lower case, so the claim must accept it regardless of case. Field 2
        // is the link-code input and OK 1 submits it.
        tv.typeInto(2, code.lowercase())
        tv.tapText("OK", 1)
        assertTrue(tv.idleUntil(10.0) { tv.hasText("✓ Linked device to") && tv.hasText("N747QS · Boeing 747-400") })
        assertTrue(tv.hasText("PROFILE PILOT-${uid.takeLast(4).uppercase()} · $uid"))
        // Both the linked user id and the synced cloud catch must reach saved state, not just the
        // screen.
        assertTrue(tv.idleUntil(3.0) { stored().userId == uid && stored().catches.any { it.catchId == "cloud-1" } })
        assertFalse(tv.hasText("Update"))
    }

    @Test
    fun settingsProfilesShareAndExit() {
        val app = AppHarness()
        app.tapText("☰")
        // Surrounding spaces are trimmed and the name is shown in upper case, as the next
        // assertion checks.
        app.typeInto(1, " ace one ")
        app.tapText("OK")
        assertTrue(app.hasText("PROFILE ACE ONE"))
        // The profile line reads 'PROFILE <name> · <user id>', so the second part is the user id
        // used later to check switching.
        val first = app.texts().first { it.startsWith("PROFILE") }.split(" · ")[1]
        // A blank worker URL is rejected with a message, and the stored URL stays at the default.
        app.typeInto(3, "  ")
        app.tapText("OK", 2)
        assertTrue(app.hasText("Worker URL can't be blank"))
        assertEquals(PersistedGalmevelState().workerUrl, stored().workerUrl)
        // In these calls each OK index is one below its field index: field 3 goes with OK 2, and
        // field 4 with OK 3.
        app.typeInto(3, "https://galmevel-api.example/")
        app.tapText("OK", 2)
        // The observer is entered as latitude, longitude and label separated by commas; only the
        // label is checked.
        app.typeInto(4, "18.2, -65.9, Yabucoa")
        app.tapText("OK", 3)
        app.tapText("TOPO", 1)
        // All three settings may be saved after the taps return, so storage is polled until every
        // one is present.
        assertTrue(app.idleUntil(3.0) {
            stored().let { it.workerUrl == "https://galmevel-api.example/" && it.observer.label == "Yabucoa" && it.mapStyle == "topo" }
        })

        // A new profile applies its user id; switching back applies the first one again.
        app.tapText("New profile")
        assertTrue(app.idleUntil(3.0) { app.hasText("✓ New profile PILOT-") && stored().userId != first })
        app.tapText("Switch to ACE ONE")
        assertTrue(app.idleUntil(3.0) { app.hasText("✓ Switched to ACE ONE") && stored().userId == first })

        app.tapText("Share app")
        // Share starts a chooser; the ACTION_SEND intent it wraps travels in EXTRA_INTENT.
        val sent = shadowOf(app.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("shared by ACE ONE:\nhttps://galmevel-install.example"))
        app.tapText("Exit")
        // Exit finishes the activity, not just the drawer.
        assertTrue(app.activity.isFinishing)
    }
}
