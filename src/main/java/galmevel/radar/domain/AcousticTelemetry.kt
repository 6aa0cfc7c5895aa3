/*
 * Immutable value bundling one target's distance, bearing, elevation, sound delay, apparent
 * sound-source position, estimated loudness and two boolean flags.
 */
package galmevel.radar.domain

/**
 * Slant distance is stored in both nautical miles and meters as separate fields, so nothing here
 * keeps them consistent.
 */
data class AcousticTelemetry(
    val horizontalDistanceNm: Double,
    val slantDistanceNm: Double,
    val slantDistanceMeters: Double,
    val azimuthDeg: Double,
    val cardinalDirection: String,
    val elevationAngleDeg: Double,
    val soundLagSeconds: Double,
    val soundGhostLat: Double,
    val soundGhostLon: Double,
    val estimatedGroundDba: Double,
    val audibilityScore: Int,
    val isWithinAcousticHorizon: Boolean,
    val isDirectlyOverhead: Boolean
)
