/*
 * Checks the reasons, score, badge and summary that evaluateInterest gives fixture aircraft, and
 * the turn total that marks circling. It also checks shouldTriggerAlert's cooldown. The alert
 * history maps an uppercase hex to the last alert time and to whether that alert was an emergency.
 */
package galmevel.radar.domain

import galmevel.radar.domain.InterestReason.*
import galmevel.radar.domain.InterestingAircraftEngine.shouldTriggerAlert
import org.junit.Assert.*
import org.junit.Test

class InterestingAircraftEngineTest {
    private val nm = 1852.0

    @Test fun interestReasonsAndScore() {
        val plain = enrich(raw(30 * nm, alt = 35000)).interest
        assertEquals(listOf(0, false), listOf(plain.score, plain.isInteresting))
        assertEquals("COMMON AIRFRAME", plain.primaryBadge)
        // The summary is the type name, altitude, distance to one decimal and direction.
        assertEquals("Boeing 737-800 at 35000 ft · 30.0 NM N", plain.summary)
        // a climb alone is no headline: 25 + 8 (horizon) stays under 40; a new species lifts it to 68
        val climb = enrich(raw(5 * nm, alt = 20000, roc = 3000)).interest
        assertEquals(listOf(listOf(HIGH_CLIMB_THRUST), 33, false), listOf(climb.reasons, climb.score, climb.isInteresting))
        assertTrue(enrich(raw(5 * nm, alt = 20000, roc = 3000), isNew = true).interest.run { score == 68 && isInteresting })
        // A lowercase callsign still counts as military.
        val mil = enrich(raw(5 * nm, alt = 20000, callsign = "rch123")).interest
        assertEquals(listOf(listOf(UNFILTERED_MILITARY), 63, true, "MILITARY / TACTICAL"),
            listOf(mil.reasons, mil.score, mil.isInteresting, mil.primaryBadge))
        val low = enrich(raw(nm, alt = 1500)).interest
        assertEquals(listOf(LOW_AND_LOUD_OVERHEAD), low.reasons)
        assertEquals(60, low.score)
    }

    @Test fun emergencySquawk() {
        // Leading spaces are trimmed, and the squawk alone scores 100.
        val e = enrich(raw(30 * nm, alt = 35000, squawk = " 7700")).interest
        assertEquals(listOf(listOf(EMERGENCY_SQUAWK), 100, "EMERGENCY SQUAWK", "Squawk 7700 (General Emergency)"),
            listOf(e.reasons, e.score, e.primaryBadge, e.summary))
    }

    @Test fun circling() {
        // The delta wraps through north, so 350° to 10° is +20°, not −340°.
        assertEquals(20.0, InterestingAircraftEngine.shortestAngleDeltaDegrees(350.0, 10.0), 1e-9)
        // A cumulative turn of 240° is the least that counts as circling.
        assertTrue(CIRCLING_ORBIT in enrich(raw(10 * nm, alt = 20000), turn = 240.0).interest.reasons)
        assertFalse(CIRCLING_ORBIT in enrich(raw(10 * nm, alt = 20000), turn = 239.0).interest.reasons)
    }

    @Test fun alertCooldown() {
        val now = 100_000_000L
        val mil = enrich(raw(5 * nm, alt = 20000, callsign = "RCH1"))
        val emg = enrich(raw(5 * nm, alt = 20000, squawk = "7700"))
        val min = 60_000L
        assertTrue(shouldTriggerAlert(mil, now, emptyMap()))
        // 19 minutes after the last alert is still within the cooldown, and 20 minutes is not.
        assertFalse(shouldTriggerAlert(mil, now, mapOf("A1B2C3" to (now - 19 * min to false))))
        assertTrue(shouldTriggerAlert(mil, now, mapOf("A1B2C3" to (now - 20 * min to false))))
        // a new emergency breaks the cooldown, a repeated one does not
        assertTrue(shouldTriggerAlert(emg, now, mapOf("A1B2C3" to (now - min to false))))
        assertFalse(shouldTriggerAlert(emg, now, mapOf("A1B2C3" to (now - min to true))))
        // At 16 NM not even a military callsign triggers an alert.
        assertFalse(shouldTriggerAlert(enrich(raw(16 * nm, callsign = "RCH1")), now, emptyMap()))
        // 83 is 100,000,000 ms ÷ 1,200,000 ms (20 minutes), rounded down.
        assertEquals("a1b2c3-83-emg", InterestingAircraftEngine.buildApproachAlert(emg, now).alertId)
    }
}
