package galmevel.radar.ui

/**
 * Sorts TerrainPeak objects so that the highest peakFeet comes first; any other argument type
 * fails the cast.
 */
class PeakDescendingComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val peakA = a as PilotPovRenderer.TerrainPeak
        val peakB = b as PilotPovRenderer.TerrainPeak
        return compareValues(peakB.peakFeet, peakA.peakFeet)
    }
}
