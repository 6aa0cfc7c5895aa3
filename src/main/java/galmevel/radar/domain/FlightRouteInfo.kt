package galmevel.radar.domain

/**
 * A flight's route as the enrichment sources give it; airport coordinates are known only when the
 * source sends them.
 */
data class FlightRouteInfo(
    val callsign: String,
    val originIata: String?,
    val originName: String?,
    val destinationIata: String?,
    val destinationName: String?,
    val airlineName: String?,
    val originLat: Double? = null,
    val originLon: Double? = null,
    val destinationLat: Double? = null,
    val destinationLon: Double? = null,
)
