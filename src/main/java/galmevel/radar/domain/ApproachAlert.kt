/*
 * Holds one serializable record of an aircraft approach alert, with its identity, trigger time,
 * distance, altitude, estimated noise, direction, headline, reasons and emergency flag.
 */
package galmevel.radar.domain

import kotlinx.serialization.Serializable

/**
 * With kotlinx serialization, callsign and registration may be null, but every field without a
 * default must appear in decoded input or decoding fails.
 */
@Serializable
data class ApproachAlert(
    val alertId: String,
    val hex: String,
    val callsign: String?,
    val registration: String?,
    val typeCode: String,
    val typeName: String,
    val rarity: String,
    val triggeredAtEpochMs: Long,
    val distanceNm: Double,
    val altitudeFeet: Int,
    val estimatedDba: Double,
    val azimuthCardinal: String,
    val elevationDeg: Int,
    val headline: String,
    val reasons: List<String>,
    val isEmergency: Boolean,
    // Optional when decoding; default 0.
    val lat: Double = 0.0,
    val lon: Double = 0.0,
)
