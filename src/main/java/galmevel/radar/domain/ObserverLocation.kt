/*
 * Serializable observer position: latitude, longitude, altitude in meters, a display label, and a
 * flag marking a live GPS fix.
 */
package galmevel.radar.domain

import kotlinx.serialization.Serializable

@Serializable
data class ObserverLocation(
    val lat: Double,
    val lon: Double,
    val altitudeMeters: Double = 25.0,
    val label: String = "Palmas del Mar / Humacao, PR",
    val isLiveGps: Boolean = false,
)
