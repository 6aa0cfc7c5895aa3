/*
 * Holds one immutable set of numeric readings next to text fields, with no logic of its own.
 */
package galmevel.radar.domain

/**
 * Generated equality, hashing and copy use all thirteen constructor properties, so snapshots that
 * differ only in one text field are unequal.
 */
data class EnthusiastAvionicsTelemetry(
    val outsideAirTempCelsius: Int,
    val estimatedMach: Double,
    val contrailActive: Boolean,
    val dopplerShiftPercent: Double,
    val dopplerDescription: String,
    val bankAngleDeg: Double,
    val gLoad: Double,
    val squawkMeaning: String,
    val vhfFrequencyLabel: String,
    val liveAtcUrl: String,
    val pilotRelativeBearingToUserDeg: Double,
    val pilotLookDownDeg: Int,
    val pilotWindowCallout: String
)
