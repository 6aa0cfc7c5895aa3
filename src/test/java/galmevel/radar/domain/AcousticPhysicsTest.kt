package galmevel.radar.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class AcousticPhysicsTest {
    @Test fun distanceSlantLagAndLoudness() {
        // 4000 m north, 3000 m above the observer: slant 5000 m, heading north at 200 kt
        val a = enrich(raw(4000.0)).acoustic
        assertEquals(4000 / 1852.0, a.horizontalDistanceNm, 1e-4)
        assertEquals(5000.0, a.slantDistanceMeters, 0.1)
        assertEquals(36.87, a.elevationAngleDeg, 0.01)
        assertEquals("N", a.cardinalDirection)
        assertEquals(5000 / 343.0, a.soundLagSeconds, 1e-3)
        // sound heard now left 1499.8 m further back along the track
        assertEquals(north(4000 - 1499.84), a.soundGhostLat, 1e-6)
        // 88.5 - 20 log10(5000/304.8) - 5 * 0.85
        assertEquals(59.95, a.estimatedGroundDba, 0.01)
        assertEquals(55, a.audibilityScore)
    }

    @Test fun horizonAndOverhead() {
        fun flags(m: Double, ground: Boolean = false) =
            enrich(raw(m, ground = ground)).acoustic.let { listOf(it.isWithinAcousticHorizon, it.isDirectlyOverhead) }
        assertEquals(listOf(true, true), flags(1.9 * 1852))
        assertEquals(listOf(true, false), flags(8.4 * 1852))
        assertEquals(listOf(false, false), flags(8.6 * 1852))
        assertEquals(listOf(false, false), flags(1852.0, ground = true))
        // ground traffic: level with the observer, -12 dB
        val g = enrich(raw(1852.0, ground = true)).acoustic
        assertEquals(0.0, g.elevationAngleDeg, 0.0)
        assertEquals(59.25, g.estimatedGroundDba, 0.01)
    }
}
