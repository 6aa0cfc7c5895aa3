/*
 * Checks squawk decoding and which ATC channel computeEnthusiastTelemetry picks from an aircraft's
 * distance and altitude.
 */
package galmevel.radar.domain

import galmevel.radar.domain.AvionicsPhysics.decodeSquawk
import org.junit.Assert.assertEquals
import org.junit.Test

class AvionicsPhysicsTest {
    @Test fun squawkMeaning() {
        // A blank squawk reads as none, and a padded one is trimmed.
        assertEquals("Mode-S ADS-B (No Discrete Squawk)", decodeSquawk(" "))
        assertEquals("7700 · MAYDAY GENERAL EMERGENCY", decodeSquawk(" 7700 "))
        assertEquals("1277 · USCG / SAR Search & Rescue", decodeSquawk("1277"))
        assertEquals("4521 · ATC Discrete Radar Beacon", decodeSquawk("4521"))
    }

    @Test fun atcChannel() {
        // the airport nearest the aircraft is SJU (TJSJ) in every case
        fun atc(m: Double, alt: Int) = AvionicsPhysics.computeEnthusiastTelemetry(enrich(raw(m, alt)), observer, 0.0)
            .let { it.vhfFrequencyLabel + " " + it.liveAtcUrl.substringAfter("mount=") }
        // 9260 m is 5 NM north, and −37040 m is 20 NM south.
        assertEquals("122.80 MHz · SJU Tower / CTAF tjsj_twr&icao=tjsj", atc(9260.0, 3500))
        assertEquals("119.40 MHz · San Approach (SJU) tjsj_app&icao=tjsj", atc(-37040.0, 2000))
        assertEquals("120.90 MHz · San Departure (SJU) tjsj_twr&icao=tjsj", atc(9260.0, 18000))
        // One foot above 18000 ft moves the channel from departure to center.
        assertEquals("134.30 MHz · San Center (TJSJ High) tjsj_app&icao=tjsj", atc(9260.0, 18001))
    }
}
