/*
 * Snapshot of a tracked flight resolved from a query: airports, nautical-mile distances, route
 * progress, ETA and a status headline.
 */
package galmevel.radar.data

/**
 * Origin airport and distance from origin may be null, while the destination is required.
 */
data class TrackedFlightTelemetry(
    val queryText: String,
    val resolvedCallsign: String,
    val originAirport: AirportCoordinate?,
    val destinationAirport: AirportCoordinate,
    val distanceRemainingNm: Double,
    val distanceFromOriginNm: Double?,
    val routeProgressFraction: Float,
    val etaMinutes: Int,
    val etaClockFormatted: String,
    val statusHeadline: String
)
