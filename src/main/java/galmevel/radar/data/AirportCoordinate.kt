package galmevel.radar.data

/** Аэропорт: коды IATA/ICAO, название и координаты. */
data class AirportCoordinate(
    val iata: String,
    val icao: String,
    val name: String,
    val lat: Double,
    val lon: Double,
)
