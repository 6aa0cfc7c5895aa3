/*
 * Breaks ties left by a previous comparator using horizontal distance in nautical miles, so the
 * nearest aircraft comes first.
 */
package galmevel.radar.ui

import galmevel.radar.domain.EnrichedAircraft

class HorizontalDistanceComparator<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if(previousCompare != 0) {
            previousCompare
        } else {
            // Here a comes before b, so the order is ascending: 2 nm sorts ahead of 5 nm.
            compareValues(
                (a as EnrichedAircraft).acoustic.horizontalDistanceNm,
                (b as EnrichedAircraft).acoustic.horizontalDistanceNm
            )
        }
    }
}
