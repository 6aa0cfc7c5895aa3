package galmevel.radar

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import galmevel.radar.BuildConfig.DEFAULT_HOME_LAT
import galmevel.radar.BuildConfig.DEFAULT_HOME_LON
import galmevel.radar.data.AtcAudioPlayer
import galmevel.radar.data.MapTileClient
import galmevel.radar.stubs.StandInService
import galmevel.radar.stubs.WorldVessel
import galmevel.radar.stubs.destination
import galmevel.radar.stubs.liveAtcListeners
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

/** J4, J5, J13, J14 and J15 from MainActivity, against the stand-in service on the sample world. */
@RunWith(RobolectricTestRunner::class)
class CardCockpitWeatherShipsAtcTest {
    lateinit var service: StandInService
    @Before fun up() { service = StandInService().start() }
    @After fun down() = service.stop()

    private fun now() = System.currentTimeMillis()

    /** Taps the start map where [at] lies until [shown] holds (a tap landing as a poll redraws the map is lost). */
    private fun tapMap(app: AppHarness, at: () -> Pair<Double, Double>, shown: () -> Boolean): Boolean {
        val map = app.boundsOf("Live radar map")
        // Up to three tries, each re-reading the target's position because it moves between polls,
        // and each waiting up to 4 s for shown.
        repeat(3) {
            val (lat, lon) = at()
            val p = MapTileClient.latLonToScreenOffset(DEFAULT_HOME_LAT, DEFAULT_HOME_LON, 10.0, lat, lon, Offset(map.width / 2, map.height / 2), 1.5f)
            app.tap(map.left + p.x, map.top + p.y)
            if (app.idleUntil(4.0, shown)) return true
        }
        return false
    }

    private fun selectJetBlue(): AppHarness {
        val app = AppHarness()
        assertTrue(app.idleUntil { app.hasText("N31PR") })
        val jbu = service.world.aircraft.first { it.callsign == "JBU1034" }
        assertTrue(tapMap(app, { service.world.at(jbu, now()).let { it.lat to it.lon } }) { app.hasText("JBU1034 · Airbus A320") })
        return app
    }

    /** Pixels of [a] and [b] in rows [top] until [bottom] (every third): how many differ, and [a]'s distinct colours. */
    private fun compare(a: Bitmap, b: Bitmap, top: Int, bottom: Int): Pair<Double, Int> {
        var differ = 0
        var all = 0
        val colours = HashSet<Int>()
        // Samples every third row and column. differ/all is the share of samples that differ, and
        // the colour count covers [a] only. An empty row range gives 0/0, which is NaN, so every >
        // comparison fails.
        for (y in top until bottom step 3) for (x in 0 until a.width step 3) {
            all++
            if (a.getPixel(x, y) != b.getPixel(x, y)) differ++
            colours += a.getPixel(x, y)
        }
        return differ.toDouble() / all to colours.size
    }

    @Test
    fun cardShowsRoutePhotographerAndAvionics() {
        val app = selectJetBlue()
        assertTrue(app.idleUntil(10.0) { app.hasText("ROUTE JFK New York → SJU San Juan JetBlue Airways") && app.hasText(" A. Rivera") })
        assertTrue(app.hasText("SQUAWK 2261 · ATC Discrete Radar Beacon · 119.40 MHz"))
        assertTrue(app.texts().any { it.startsWith("OAT ") && it.contains(" · M0.") })
    }

    @Test
    fun cockpitViewDrawsAndCameraModesTurnIt() {
        val app = selectJetBlue()
        val map = app.boundsOf("Live radar map")
        val top = map.top.toInt()
        app.idle(2.0)
        val mapView = app.screenshot()
        app.tapText("COCKPIT")
        assertTrue(app.idleUntil(5.0) { app.hasText("MAP VIEW") })
        app.idle(1.0)
        // The synthetic view above the card: sky and terrain in many shades, nothing like the dark map.
        val smart = app.screenshot()
        val (fromMap, colours) = compare(smart, mapView, top, top + 300)
        // The cockpit view must differ from the map in over 80% of samples across the 300 rows
        // below the map top, and show more than 500 distinct colours.
        assertTrue("$fromMap $colours", fromMap > 0.8 && colours > 500)
        app.tapText("HOME")
        app.idle(1.0)
        val home = app.screenshot()
        // Both the HOME camera mode and a horizontal drag must each change over 30% of that band.
        assertTrue(compare(home, smart, top, top + 300).first > 0.3)
        app.drag(map.center.x, map.top + 250f, -200f, 0f)
        assertTrue(compare(app.screenshot(), home, top, top + 300).first > 0.3)
    }

    @Test
    fun weatherSummaryAndRadarTiles() {
        val app = AppHarness()
        assertTrue(app.idleUntil { app.hasText("WX RVR MVFR · 80°F · Wind 100°@16kt") })
        val map = app.boundsOf("Live radar map")
        val plain = app.screenshot()
        app.tapText("WX RADAR")
        app.idle(3.0)
        val wx = app.screenshot()
        // The rain cell south-west of the observer (17.85, -65.95, 14 NM).
        val c = MapTileClient.latLonToScreenOffset(DEFAULT_HOME_LAT, DEFAULT_HOME_LON, 10.0, 17.85, -65.95, Offset(map.width / 2, map.height / 2), 1.5f)
        // Compares a 40-row band that starts 60 px above the rain cell's projected centre. More
        // than half of its samples must change once radar tiles are on.
        val y = (map.top + c.y - 60).toInt()
        assertTrue(compare(wx, plain, y, y + 40).first > 0.5)
    }

    @Test
    fun vesselShowsWithDetailsAndTrack() {
        val app = AppHarness()
        assertTrue(app.idleUntil { app.hasText("4 vessels") })
        val v = service.world.part<List<WorldVessel>>("vessels")!!.first { it.name == "VIENTO LIBRE" }
        val map = app.boundsOf("Live radar map")
        val before = app.screenshot()
        // Dead-reckons the vessel from its file position: knots × elapsed hours gives the distance
        // along cogDeg. For example, 5.5 kn over 30 minutes is 2.75 NM.
        assertTrue(tapMap(app, { destination(v.lat, v.lon, v.cogDeg, v.sogKnots * (now() - service.world.startMs) / 3_600_000.0) }) {
            app.hasText("⚓ VIENTO LIBRE · Sailing Vessel · United States · 5.5 kn")
        })
        app.idle(3.0)
        val after = app.screenshot()
        fun gold(b: Bitmap): Int {
            var n = 0
            for (y in map.top.toInt() until map.top.toInt() + 380) for (x in 0 until b.width) {
                val p = b.getPixel(x, y)
                // Extracts red, green and blue from the ARGB int, and counts pixels within 20, 20
                // and 30 of the gold colour.
                if (Math.abs((p shr 16 and 255) - 255) < 20 && Math.abs((p shr 8 and 255) - 209) < 20 && Math.abs((p and 255) - 102) < 30) n++
            }
            return n
        }
        // Its past four hours, in the trail's gold.
        assertTrue(gold(after) > gold(before) + 400)
    }

    @Test
    fun atcPlaysOnTheCardStopsAndShutsDownWithTheApp() {
        val frames = AtomicInteger()
        // Counts written buffers whose first four bytes, taken unsigned with and 0xFF, parse as an
        // MP3 frame header.
        ShadowAudioTrack.addAudioDataListener { _, d, _ ->
            val b = d.take(4).map { it.toInt() and 0xFF }
            if (b.size == 4 && AtcAudioPlayer.parseMp3FrameHeader(b[0], b[1], b[2], b[3]) != null) frames.incrementAndGet()
        }
        val app = selectJetBlue()
        // exact is needed because other texts, such as the squawk line's "ATC Discrete", also
        // contain "ATC".
        app.tapText("ATC", exact = true)
        assertTrue(app.idleUntil(15.0) { frames.get() > 5 && app.texts().any { it.startsWith("📻 119.40 MHz") && it.contains("LIVE ATC · TJSJ SAN JUAN TOWER") } })
        assertEquals(1, liveAtcListeners)
        app.tapText("ATC", exact = true)
        assertTrue(app.idleUntil(5.0) { liveAtcListeners == 0 && !app.hasText("📻") })

        app.tapText("ATC", exact = true)
        assertTrue(app.idleUntil(15.0) { liveAtcListeners == 1 })
        // Taking the activity through pause, stop and destroy must also close the stream, without
        // any tap.
        app.controller.pause().stop().destroy()
        assertTrue(app.idleUntil(5.0) { liveAtcListeners == 0 })
    }
}
