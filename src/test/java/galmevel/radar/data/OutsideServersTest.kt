/*
 * Runs the data clients against a StandInService serving world.json, started and stopped around
 * each test. Radar slices are checked for which source answered and for the merged aircraft list,
 * searches for callsign and registration hits, and enrichment for photos, routes and historical
 * trails. The update check reads the install site's manifest and compares it with a given version
 * code.
 */
package galmevel.radar.data

import galmevel.radar.BuildConfig
import galmevel.radar.domain.ObserverLocation
import galmevel.radar.stubs.StandInService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data clients against the stand-in service on src/test/resources/world.json. */
@RunWith(RobolectricTestRunner::class)
class OutsideServersTest {
    private lateinit var service: StandInService
    @Before fun start() { service = StandInService(File("src/test/resources/world.json")).start() }
    @After fun stop() = service.stop()

    @Test fun radarSliceMergesFr24WithUnfilteredFeed() {
        // At the default home with a radius of 30, both feeds answer and their aircraft are
        // merged, with the first one keeping the description 'Airbus A320-232'.
        val r = AdsbClient().fetchRadarSlice(ObserverLocation(BuildConfig.DEFAULT_HOME_LAT, BuildConfig.DEFAULT_HOME_LON), 30.0)
        assertEquals("Global ADS-B + Unfiltered", r.sourceName)
        assertEquals(listOf("a1a1a1", "a2a2a2"), r.aircraft.map { it.hex })
        assertEquals("Airbus A320-232", r.aircraft[0].description)
    }

    @Test fun radarSliceFallsBackToOpenSky() {
        // At (18.5, -69.5) the slice falls back to OpenSky and takes its aircraft.
        val r = AdsbClient().fetchRadarSlice(ObserverLocation(18.5, -69.5), 30.0)
        assertEquals("OpenSky Live", r.sourceName)
        assertEquals(listOf("CMP412"), r.aircraft.map { it.callsign })
    }

    @Test fun aircraftByHexOutsideTheViewport() {
        // A lookup by hex finds an aircraft that none of the slices here cover.
        assertEquals("DAL2290", AdsbClient().fetchAircraftByHex("A3A3A3")?.callsign)
    }

    @Test fun globalSearchByCallsignAndRegistration() {
        val search = FlightSearchClient()
        // 'B6 1034' finds the aircraft with callsign JBU1034, and registrations match regardless
        // of case.
        assertEquals("a1a1a1", search.searchGlobalAircraft("B6 1034", emptyList())?.hex)
        assertEquals("a2a2a2", search.searchGlobalAircraft("n650gx", emptyList())?.hex)
        assertNull(search.searchGlobalAircraft("ZZ9999", emptyList()))
        // A nearby flight whose number only begins with the one searched is not the hit
        val nearby = AdsbParser.parseV2Response("""{"ac":[{"hex":"b1b1b1","flight":"JBU10345","lat":18.1,"lon":-65.8}]}""")
        assertEquals("a1a1a1", search.searchGlobalAircraft("B6 1034", nearby)?.hex)
    }

    @Test fun enrichmentPhotoRouteAndTrail() {
        val e = AircraftEnrichmentClient()
        val photo = e.fetchPhotoMetadata("a1a1a1")!!
        assertEquals("A. Rivera", photo.photographer)
        // The thumbnail URL from the photo metadata loads as a bitmap 200 px wide.
        assertEquals(200, e.fetchBitmap(photo.thumbnailUrl)!!.width)
        assertEquals("SJU", e.fetchRouteInfo("JBU1034")!!.destinationIata)
        // A JSON null IATA code falls back to the ICAO code
        val route = """{"response":{"flightroute":{"origin":{"iata_code":null,"icao_code":"TJIG"}}}}"""
        assertEquals("TJIG", e.parseAdsbdbRouteJson("X1", route)!!.originIata)
        // The trail has 20 points and ends near the given position; the route it fetches is cached
        // under the hex.
        val trail = e.fetchHistoricalTrailAndRoute("a1a1a1", "JBU1034", "N942JB", 18.16, -65.88)
        assertEquals(20, trail.size)
        assertEquals(-65.88, trail.last().second, 0.02)
        assertEquals(40.64, e.getCachedRoute("a1a1a1")!!.originLat!!, 0.01)
        // With no callsign or registration, the trail still ends at the given longitude.
        assertEquals(-69.5, e.fetchHistoricalTrailAndRoute("a4a4a4", null, null, 18.5, -69.5).last().second, 0.02)
    }

    @Test fun otaUpdateCheck() = runBlocking {
        // The install site advertises 1.2.32, newer than this build's version code, while version
        // code 32 counts as current.
        val newer = OtaUpdateClient.checkUpdate(BuildConfig.DEFAULT_INSTALL_URL, BuildConfig.VERSION_CODE)!!
        assertTrue(newer.isUpdateAvailable)
        assertEquals("1.2.32", newer.remoteVersionName)
        assertFalse(OtaUpdateClient.checkUpdate(BuildConfig.DEFAULT_INSTALL_URL, 32)!!.isUpdateAvailable)
    }
}
