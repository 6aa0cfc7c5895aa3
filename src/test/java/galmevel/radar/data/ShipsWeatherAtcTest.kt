/*
 * Runs the AIS, weather and ADS-B clients and AtcAudioPlayer against a StandInService started on
 * world.json before each test and stopped after it. The vessel and weather tests check fields
 * parsed from that fixture. The ATC test builds an EnrichedAircraft through the same species,
 * acoustics and interest chain as Fixtures.enrich and starts the player on it. It then counts MP3
 * frames reaching the shadowed AudioTrack while watching the transcript line. waitFor idles the
 * main looper between polls, so anything posted there runs before each check.
 */
package galmevel.radar.data

import android.os.Looper
import galmevel.radar.BuildConfig.DEFAULT_HOME_LAT
import galmevel.radar.BuildConfig.DEFAULT_HOME_LON
import galmevel.radar.domain.AcousticPhysics
import galmevel.radar.domain.AirframeCatalog
import galmevel.radar.domain.AvionicsPhysics
import galmevel.radar.domain.EnrichedAircraft
import galmevel.radar.domain.InterestingAircraftEngine
import galmevel.radar.domain.ObserverLocation
import galmevel.radar.stubs.StandInService
import galmevel.radar.stubs.liveAtcListeners
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

/** Ships, weather and live ATC against the stand-in service on src/test/resources/world.json. */
@RunWith(RobolectricTestRunner::class)
class ShipsWeatherAtcTest {
    private lateinit var service: StandInService
    @Before fun start() { service = StandInService(File("src/test/resources/world.json")).start() }
    @After fun stop() = service.stop()

    private val observer = ObserverLocation(DEFAULT_HOME_LAT, DEFAULT_HOME_LON)

    @Test fun vesselsWithDetailsAndTrack() {
        val ais = AisMarineClient()
        val ships = ais.fetchRealTimeVessels(observer.lat, observer.lon, 60.0)
        // A vessel's hex is MMSI_ plus the MMSI, the number that the detail and track calls take.
        assertEquals(listOf("MMSI_311000499"), ships.map { it.hex })
        with(ships[0]) {
            assertEquals("CRUZ", typeCode)
            assertEquals("⚓ Passenger (Cruise) Ship (294m × 32m)", description)
            assertEquals(18.0, groundSpeedKnots, 0.0)
            assertEquals("ST THOMAS", destinationIata)
        }
        assertEquals("CULEBRA CARGO", ais.fetchVesselClickDetails(367330899)?.name)
        val track = ais.fetchVesselHistoricalTrack(311000499)
        assertEquals(81, track.size)
        // Each track point is a pair whose second value is the longitude, and the last point is
        // the vessel's current position.
        assertEquals(ships[0].lon, track.last().second, 0.001)
        assertEquals(-66.81, track.first().second, 0.01)
    }

    @Test fun weatherSnapshotFromNearestMetarAndRadarFrame() {
        val w = WeatherClient().fetchWeatherSnapshot(observer.lat, observer.lon, 60.0)
        // The nearest METAR's station, flight category, temperature and wind, joined with middle
        // dots.
        assertEquals("RVR IFR · 78°F · Wind 090°@18kt", w.primarySummary)
        assertEquals(25, w.metarsByIata.getValue("RVR").windGustKt)
        assertEquals(5.0, w.metarsByIata.getValue("RVR").visibilitySm, 0.0)
        assertEquals("https://tilecache.rainviewer.com", w.radarHost)
        assertEquals("/v2/radar/${w.radarTimestampSec}", w.radarPath)
    }

    @Test fun liveAtcStreamsTheTowerUntilStopped() {
        val frames = AtomicInteger()
        // Counts each audio write whose first four bytes parse as an MP3 frame header.
        ShadowAudioTrack.addAudioDataListener { _, d, _ ->
            val b = d.take(4).map { it.toInt() and 0xFF }
            if (b.size == 4 && AtcAudioPlayer.parseMp3FrameHeader(b[0], b[1], b[2], b[3]) != null) frames.incrementAndGet()
        }
        val raw = AdsbClient().fetchAircraftByHex("a1a1a1")!!
        val species = AirframeCatalog.resolveSpecies(raw.typeCode, raw.description, raw.category, raw.isMilitaryFlag)
        val acoustic = AcousticPhysics.computeAcousticTelemetry(observer, raw, species)
        val interest = InterestingAircraftEngine.evaluateInterest(raw, species, acoustic, false, 0.0)
        val plane = EnrichedAircraft(raw, species, acoustic, interest, false, 0, 0.0)
        val player = AtcAudioPlayer(RuntimeEnvironment.getApplication())
        val lines = mutableListOf<String>()
        // Records the transcript line on each state change, so lines.last() is always the latest
        // one.
        player.setOnStateChangedListener { lines += player.activeTranscriptLine }

        player.start(plane, AvionicsPhysics.computeEnthusiastTelemetry(plane, observer, 0.0), listOf(plane), null)
        waitFor { frames.get() > 10 && lines.lastOrNull().orEmpty().startsWith("LIVE ATC") }
        assertTrue(lines.last(), lines.last().startsWith("LIVE ATC · TJSJ SAN JUAN TOWER"))
        // The bracketed part matches the channel name and frequency that the stream sends in its
        // icy-name header.
        assertTrue(lines.last(), lines.last().endsWith("(San Juan Tower 118.30)"))
        assertEquals(1, liveAtcListeners)

        player.stop()
        // Waits instead of asserting at once, because the server side only notices the closed
        // stream on a later write.
        waitFor { liveAtcListeners == 0 }
        assertEquals("", lines.last())
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), before failing.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }
}
