/*
 * Orders approach alerts by trigger time in epoch milliseconds.
 */
package galmevel.radar.ui

import galmevel.radar.domain.ApproachAlert

// Most recently triggered first.
class ApproachAlertTriggeredComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Passing b before a gives descending order, and equal times return zero.
        return compareValues(
            (b as ApproachAlert).triggeredAtEpochMs,
            (a as ApproachAlert).triggeredAtEpochMs
        )
    }
}
