/*
 * Holds one immutable catch record: the aircraft's identity and type, when and where it was seen,
 * its estimated noise, optional photo and route details, and the XP and badges earned.
 */
package galmevel.radar.domain

import kotlinx.serialization.Serializable

/**
 * The generated serializer treats the five photo and route fields as optional because they default
 * to null, so decoded input may leave them out.
 */
@Serializable
data class SkyDexCatch(
    val catchId: String,
    val hex: String,
    val registration: String?,
    val callsign: String?,
    val typeCode: String,
    val typeName: String,
    val rarity: String,
    val caughtAtEpochMs: Long,
    val distanceNm: Double,
    val altitudeFeet: Int,
    val groundSpeedKnots: Double,
    val estimatedDba: Double,
    val azimuthCardinal: String,
    val elevationDeg: Int,
    val photoUrl: String? = null,
    val photoPhotographer: String? = null,
    val photoLink: String? = null,
    val routeOrigin: String? = null,
    val routeDestination: String? = null,
    val xpEarned: Int,
    val badges: List<String>,
    val observerLabel: String
)
