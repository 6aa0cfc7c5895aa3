/*
 * Immutable record of one airport's code, name, position and runway heading.
 */
package galmevel.radar.ui

data class AirportMarker(
    val code: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val runwayHeadingDeg: Float
)
