/*
 * Immutable value holding one airport's parsed weather readings, its position and identifiers,
 * plus the raw report text.
 */
package galmevel.radar.data

/**
 * Gust and ceiling are nullable, so a missing reading stays distinct from zero.
 */
data class AirportMetar(
    val stationIcao: String,
    val iataCode: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val flightCategory: String,
    val windDirDeg: Int,
    val windSpeedKt: Int,
    val windGustKt: Int?,
    val tempCelsius: Double,
    val visibilitySm: Double,
    val ceilingFeet: Int?,
    val rawMetar: String,
)
