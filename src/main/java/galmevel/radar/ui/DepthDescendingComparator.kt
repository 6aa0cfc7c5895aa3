package galmevel.radar.ui

/**
 * Sorts ProjectedCloudCell objects so that the largest depthNm comes first; any other argument
 * type fails the cast.
 */
class DepthDescendingComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val cellA = a as PilotPovRenderer.ProjectedCloudCell
        val cellB = b as PilotPovRenderer.ProjectedCloudCell
        return compareValues(cellB.cloudProj.depthNm, cellA.cloudProj.depthNm)
    }
}
