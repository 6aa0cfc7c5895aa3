package galmevel.radar.data

/**
 * Enriched click-popup data for a single vessel.
 */
data class EnrichedVesselClickInfo(
    val mmsi: Int,
    val name: String,
    val vesselType: String,
    val country: String,
    val sogKnots: Double,
    val cogDeg: Double?,
    val destination: String,
    val lengthMeters: Int,
    val beamMeters: Int,
    val reportEpochSec: Long,
    val fetchedAtMs: Long,
)
