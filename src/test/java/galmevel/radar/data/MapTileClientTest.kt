/*
 * Checks MapTileClient's projection helpers and its fetches of base tiles, elevation and weather
 * radar from a StandInService serving world.json. Fetches return at once and fill caches in the
 * background, so await polls a getter every 50 ms for up to 20 seconds until it gives a non-null
 * value. The helper that projects a point onto the screen and the one that pans the camera by a
 * screen delta must undo each other.
 */
package galmevel.radar.data

import androidx.compose.ui.geometry.Offset
import galmevel.radar.stubs.StandInService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapTileClientTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var service: StandInService
    @Before fun start() { service = StandInService(File("src/test/resources/world.json")).start() }
    @After fun stop() = service.stop()

    /**
     * Returns the first non-null value; a getter that never yields one fails the test with an
     * AssertionError once the deadline passes.
     */
    private fun <T> await(get: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) { get()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("nothing arrived")
    }

    @Test
    fun screenOffsetAndPanAreInverse() {
        val center = Offset(540f, 960f)
        // Projects the target (18.3, -66.2) for a camera at (18.2, -66.4) at zoom 10, around the
        // given centre with a scale of 2.
        val p = MapTileClient.latLonToScreenOffset(18.2, -66.4, 10.0, 18.3, -66.2, center, 2f)
        // East and north of the camera: right of and above the centre.
        assertTrue(p.x > center.x && p.y < center.y)
        // Dragging the map by the opposite offset brings the target under the centre.
        val (lat, lon) = MapTileClient.panCameraByScreenDelta(18.2, -66.4, 10.0, center.x - p.x, center.y - p.y, 2f)
        assertEquals(18.3, lat, 1e-5)
        assertEquals(-66.2, lon, 1e-5)
        // At zoom 0 the world is 256 units tall, so the equator lies at 128.
        assertEquals(128.0, MapTileClient.latToWorldY(0.0, 0), 1e-9)
    }

    @Test
    fun baseTileLandsInCacheAndRaisesCounter() {
        val client = MapTileClient(tmp.root)
        val before = client.tileLoadCounter
        var loaded = 0
        // A tile west of the antimeridian wraps round to x = 1023.
        assertEquals(null, client.getOrFetchBaseTile(MapStyle.TERRAIN, 10, -1, 450) { loaded++ })
        val tile = await { client.getCachedBaseTileExact(MapStyle.TERRAIN, 10, -1, 450) }
        assertEquals(256, tile.width)
        // The counter rises by exactly one for the loaded tile.
        assertEquals(before + 1, client.tileLoadCounter)
        // The cache file name ends with the zoom, then y, then the wrapped x.
        assertTrue(File(tmp.root, "tiles").list()!!.single().endsWith("tile_10_450_1023"))
    }

    @Test
    fun demSampleAtWorldPeak() {
        MapTileClient(tmp.root)
        MapTileClient.prefetchGlobalTerrainAndOrtho(18.1725, -66.5918)
        // The sample at the world's peak is about 4390 ft, and at a point east of it 0 ft.
        assertEquals(4390.0, await { MapTileClient.sampleRealTerrainElevationFeet(18.1725, -66.5918) }, 5.0)
        assertEquals(0.0, await { MapTileClient.sampleRealTerrainElevationFeet(18.1725, -66.2) }, 0.1)
    }

    @Test
    fun weatherIntensityInsideAndOutsideCell() {
        MapTileClient.prefetchGlobalWeatherRadar("https://tilecache.rainviewer.com", "/v2/radar/1700000000", 18.3, -65.9)
        // Intensity reads 0 until the tile arrives, so await treats 0 as nothing yet; inside the
        // cell it is about 0.8.
        assertEquals(0.8f, await { MapTileClient.sampleWeatherRadarIntensity(18.3, -65.9).takeIf { it > 0f } }, 0.06f)
        // Same radar tile, far from the cell.
        assertEquals(0f, MapTileClient.sampleWeatherRadarIntensity(17.0, -67.3))
    }
}
