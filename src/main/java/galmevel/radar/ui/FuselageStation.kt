/*
 * Immutable record of five float values describing one fuselage station.
 */
package galmevel.radar.ui

internal data class FuselageStation(
    val z: Float,
    val rx: Float,
    val ryTop: Float,
    val ryBot: Float,
    val yCenter: Float
)
