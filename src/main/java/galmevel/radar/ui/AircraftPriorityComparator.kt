/*
 * Puts aircraft that are off the ground with positive barometric altitude first. Equal pairs
 * return zero.
 */
package galmevel.radar.ui

import galmevel.radar.domain.EnrichedAircraft

// Airborne aircraft sort before those on the ground.
class AircraftPriorityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Booleans compare false before true, so passing b first reverses that order.
        return compareValues(
            (b as EnrichedAircraft).let { !it.raw.isOnGround && it.raw.altBaroFeet > 0 },
            (a as EnrichedAircraft).let { !it.raw.isOnGround && it.raw.altBaroFeet > 0 }
        )
    }
}
