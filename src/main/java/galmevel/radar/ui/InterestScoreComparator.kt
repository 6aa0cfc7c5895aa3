/*
 * Falls back to interest score, highest first, only when the previous comparator returns zero, so
 * any non-zero result it gives wins.
 */
package galmevel.radar.ui

import galmevel.radar.domain.EnrichedAircraft

class InterestScoreComparator<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if(previousCompare != 0) {
            previousCompare
        } else {
            // Equal scores return zero, so the pair stays tied.
            compareValues((
                b as EnrichedAircraft).interest.score,
                (a as EnrichedAircraft).interest.score
            )
        }
    }
}
