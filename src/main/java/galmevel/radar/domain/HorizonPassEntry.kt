package galmevel.radar.domain

import kotlinx.serialization.Serializable

/**
 * One row in the Horizon pass log.
 */
@Serializable
data class HorizonPassEntry(
    val passId: String,
    val hex: String,
    val callsign: String?,
    val registration: String?,
    val typeCode: String,
    val typeName: String,
    val rarity: String,
    val firstHeardEpochMs: Long,
    val lastHeardEpochMs: Long,
    val minDistanceNm: Double,
    val minAltitudeFeet: Int,
    val peakDba: Double,
    /** Main interest badge shown for this pass. */
    val primaryInterestBadge: String,
    /** Whether this pass was caught; defaults to false when absent. */
    val wasCaught: Boolean = false,
)
