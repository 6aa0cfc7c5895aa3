package galmevel.radar

import android.Manifest
import androidx.compose.ui.geometry.Offset
import galmevel.radar.data.MapTileClient
import galmevel.radar.domain.AcousticPhysics
import galmevel.radar.stubs.StandInService
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1 to J3 from MainActivity, against the stand-in service on the sample world. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    // Started per test: under Robolectric the service's TLS must come up after the sandbox's provider.
    lateinit var service: StandInService
    @Before fun up() { service = StandInService().start() }
    @After fun down() = service.stop()

    private fun cameraText(app: AppHarness) = app.texts().first { it.startsWith("CAM ") }

    @Test
    fun startsWithTabsAndShowsTheWorldTraffic() {
        val app = AppHarness()
        val asked = shadowOf(app.activity).lastRequestedPermission.requestedPermissions
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked)
        listOf("LIVE RADAR", "SKYDEX", "HORIZON LOG", "ALERTS").forEach { assertTrue(it, app.hasText(it)) }
        // The strip lists the world's traffic, the emergency squawk first; the status line counts it.
        assertTrue(app.idleUntil { app.hasText("N31PR") })
        val status = app.texts().first { it.contains(" ms · ") }
        assertTrue(status, Regex("· (\\d+) aircraft").find(status)!!.groupValues[1].toInt() >= 5)
    }

    @Test
    fun tapSelectsAndClearsDragPansAndStyleReachesTheCanvas() {
        val app = AppHarness()
        assertTrue(app.idleUntil { app.hasText("N31PR") })
        val map = app.boundsOf("Live radar map")
        val plane = service.world.let { w -> w.at(w.aircraft.first { it.callsign == "N31PR" }, System.currentTimeMillis()) }
        val p = MapTileClient.latLonToScreenOffset(18.0837, -65.7985, 10.0, plane.lat, plane.lon, Offset(map.width / 2, map.height / 2), 1.5f)
        app.tap(map.left + p.x, map.top + p.y)
        assertTrue(app.idleUntil(3.0) { app.hasText("CATCH") })
        app.tap(map.left + map.width * 0.9f, map.top + map.height * 0.45f)
        assertTrue(app.idleUntil(3.0) { !app.hasText("CATCH") })

        val before = cameraText(app)
        app.drag(map.center.x, map.center.y, -150f, 80f)
        assertNotEquals(before, cameraText(app))

        val dark = app.screenshot()
        app.tapText("SAT")
        assertTrue(app.idleUntil(5.0) { cameraText(app).contains("Satellite") })
        val sat = app.screenshot()
        val x = (map.left + map.width * 0.8f).toInt()
        val y = (map.top + map.height * 0.7f).toInt()
        assertFalse(dark.getPixel(x, y) == sat.getPixel(x, y))
    }

    @Test
    fun tapsBetweenPollsMeetTheAircraftWhereItIsDrawn() {
        // As in a new process: each test's world starts again from its file positions.
        AcousticPhysics.resetKinematicTracker()
        val app = AppHarness()
        assertTrue(app.idleUntil { app.hasText("CONCH72") })
        val map = app.boundsOf("Live radar map")
        app.pinch(map.center.x, map.center.y, 40f, 640f)
        assertTrue(cameraText(app), cameraText(app).contains("Z14.0"))
        // At this zoom the far transport is recentred on; taps on it while it flies keep it selected.
        app.tapText("CONCH72")
        assertTrue(app.idleUntil(3.0) { app.hasText("CATCH") })
        val conch = service.world.aircraft.first { it.callsign == "CONCH72" }
        repeat(14) {
            val (lat, lon) = Regex("CAM ([-\\d.]+), ([-\\d.]+)").find(cameraText(app))!!.destructured
            val plane = service.world.at(conch, System.currentTimeMillis())
            val p = MapTileClient.latLonToScreenOffset(lat.toDouble(), lon.toDouble(), 14.0, plane.lat, plane.lon, Offset(map.width / 2, map.height / 2), 1.5f)
            app.tap(map.left + p.x, map.top + p.y)
            assertTrue("tap $it", app.hasText("CATCH"))
        }
    }
}
