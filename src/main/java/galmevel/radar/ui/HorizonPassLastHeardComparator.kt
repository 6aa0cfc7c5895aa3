/*
 * Orders horizon pass entries by last-heard epoch milliseconds, and equal times return zero.
 */
package galmevel.radar.ui

import galmevel.radar.domain.HorizonPassEntry

// Most recently heard first.
class HorizonPassLastHeardComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Swapping b and a gives descending order.
        return compareValues(
            (b as HorizonPassEntry).lastHeardEpochMs,
            (a as HorizonPassEntry).lastHeardEpochMs
        )
    }
}
