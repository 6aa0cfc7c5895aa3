/*
 * Wraps a previous comparator and, only when it reports a tie, orders aircraft by estimated ground
 * dBA, loudest first.
 */
package galmevel.radar.ui

import galmevel.radar.domain.EnrichedAircraft

class GroundDbaComparator<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if(previousCompare != 0) {
            previousCompare
        } else {
            // Passing b before a makes higher dBA values sort earlier.
            compareValues(
                (b as EnrichedAircraft).acoustic.estimatedGroundDba,
                (a as EnrichedAircraft).acoustic.estimatedGroundDba
            )
        }
    }
}
