/*
 * Groups a radar host, path and timestamp with airport reports and a summary string.
 */
package galmevel.radar.data

/**
 * Looking up an absent IATA key in metarsByIata returns null.
 */
data class AviationWeatherSnapshot(
    val radarHost: String,
    val radarPath: String,
    val radarTimestampSec: Long,
    val metarsByIata: Map<String, AirportMetar>,
    val primarySummary: String,
)
