package galmevel.radar

import android.app.Notification
import android.app.NotificationManager
import galmevel.radar.data.GalmevelStorage
import galmevel.radar.service.GalmevelAlertService
import galmevel.radar.stubs.StandInService
import galmevel.radar.stubs.World
import java.io.File
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** [H] J6 to J9 from MainActivity: flight finder, SkyDex, horizon log, alerts. */
@RunWith(RobolectricTestRunner::class)
class SpotterTabsTest {
    lateinit var service: StandInService
    @Before fun up() { service = StandInService().start() }
    @After fun down() = service.stop()

    @Test
    fun flightFarAwayIsFoundByCallsignAndStaysTracked() {
        service.world = World.load(File("src/test/resources/world-far.json"))
        val app = AppHarness()
        // Input of only spaces counts as empty: FIND shows neither a search in progress nor a
        // miss.
        app.typeInto(0, "   ")
        app.tapText("FIND")
        assertFalse(app.hasText("Searching") || app.hasText("No flight"))
        app.typeInto(0, "ZZZ999")
        app.tapText("FIND")
        assertTrue(app.idleUntil(20.0) { app.hasText("No flight matches 'ZZZ999'") })
        // DL 410 flies some 500 NM away: only the global lookup (as DAL410) finds it; the route comes from adsbdb.
        app.typeInto(0, " DL 410 ")
        app.tapText("FIND")
        assertTrue(app.idleUntil(20.0) { app.hasText("TRACK DAL410 · MIA→SJU") })
        // The ETA is parsed from the track line. 485 NM at 470 kt is about 1.03 h, some 62
        // minutes, which falls inside the checked range.
        val eta = Regex("ETA (\\d+)m").find(app.texts().first { it.startsWith("TRACK") })!!.groupValues[1].toInt()
        assertTrue("$eta", eta in 55..70) // about 485 NM to SJU at 470 kt
        // The next polls look it up again: it stays on the map, selected, and moves on.
        val strip = app.texts().first { it.startsWith("DAL410, B739 · ") }
        app.idle(6.0)
        val later = app.texts().firstOrNull { it.startsWith("DAL410, B739 · ") }
        assertTrue(app.hasText("CATCH") && later != null)
        assertNotEquals(strip, later)
    }

    @Test
    fun caughtHeardAndAlertedAircraftFillTheirTabs() {
        val app = AppHarness()
        val stored = { GalmevelStorage(app.activity.filesDir).loadState() }
        // Waits, with the default timeout, until the aircraft is on screen before tapping it.
        assertTrue(app.idleUntil { app.hasText("N31PR") })
        app.tapText("N31PR")
        app.tapText("CATCH")
        // Two CATCH taps store two catches of the same aircraft, shown as one row marked ×2.
        app.tapText("CATCH")
        app.tapText("SKYDEX")
        assertTrue(app.hasText("N31PR · Cessna 172 Skyhawk (COMMON) ×2"))
        assertTrue(app.hasText("· B748 Boeing 747-8 · Mythic"))
        // The hex is compared ignoring case; both catches must be saved.
        assertTrue(app.idleUntil(3.0) { stored().catches.count { it.hex.equals("a3c7e1", true) } == 2 })

        // Passes fold by passId across polls, and each poll pushes them to the worker.
        app.tapText("HORIZON LOG")
        app.idle(6.0)
        // Several polls within six seconds must still leave a single horizon-log row for the
        // aircraft.
        assertEquals(1, app.texts().count { it.startsWith("N31PR · Cessna 172 Skyhawk") })
        // The worker receives the hex in upper case.
        assertTrue(service.worker.horizonPasses.any { it.jsonObject["hex"]!!.jsonPrimitive.content == "A3C7E1" })

        app.tapText("ALERTS")
        assertTrue(app.hasText("EMERGENCY SQUAWK: N31PR (Cessna 172 Skyhawk)"))
        // The newest alert is the one with the latest trigger time; the test notification must
        // carry its headline as the title.
        val newest = stored().alerts.maxBy { it.triggeredAtEpochMs }.headline
        app.tapText("SEND TEST NOTIFICATION")
        val posted = shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { it.extras.getString(Notification.EXTRA_TITLE) == newest })
        app.tapText("BACKGROUND ALERTS ON")
        assertTrue(app.hasText("BACKGROUND ALERTS OFF"))
        assertTrue(app.idleUntil(3.0) { !stored().backgroundAlertsEnabled })
        // Switching alerts off stops GalmevelAlertService as well as saving the flag.
        assertEquals(GalmevelAlertService::class.java.name, shadowOf(app.activity).nextStoppedService.component!!.className)
    }
}
