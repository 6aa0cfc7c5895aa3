// Stand-in for the weather servers: RainViewer's weather-maps.json (the radar frames of the last two
// hours, whose tiles the tile stand-in serves) and aviationweather.gov's METAR JSON for the asked box,
// built from the "weather" of the world's airports. The flight category follows from ceiling and
// visibility.
package galmevel.radar.stubs

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
data class WorldCloud(val cover: String, val baseFt: Int)

@Serializable
data class WorldWeather(
    val windDir: Int = 0,
    val windKt: Int = 0,
    val gustKt: Int? = null,
    val tempC: Int = 25,
    val dewpointC: Int = 20,
    val visibilitySm: Double = 10.0,
    val clouds: List<WorldCloud> = emptyList(),
    val altimeterInHg: Double = 29.92,
)

/** The weather an "airports" entry may carry. */
@Serializable
private class AirportWeather(val weather: WorldWeather? = null)

fun weatherStandIns(): Map<String, StandInHandler> = mapOf(
    "api.rainviewer.com" to ::rainViewerMaps,
    "aviationweather.gov" to ::metars,
)

private const val FRAME_SEC = 600L

/** /public/weather-maps.json: one radar frame each ten minutes, oldest first, up to the last whole one. */
private fun rainViewerMaps(c: StandInCall) {
    if (c.path != "/public/weather-maps.json") return
    val last = c.nowMs / 1000 / FRAME_SEC * FRAME_SEC
    c.json(buildJsonObject {
        put("version", "2.0")
        put("generated", c.nowMs / 1000)
        put("host", "https://tilecache.rainviewer.com")
        put("radar", buildJsonObject {
            put("past", buildJsonArray {
                for (t in last - 12 * FRAME_SEC..last step FRAME_SEC) {
                    add(buildJsonObject { put("time", t); put("path", "/v2/radar/$t") })
                }
            })
        })
    })
}

/** Lowest broken or overcast base, null without one. */
private fun ceilingOf(w: WorldWeather) = w.clouds.filter { it.cover in setOf("BKN", "OVC", "OVX") }.minOfOrNull { it.baseFt }

private fun flightCategory(w: WorldWeather): String {
    val ceiling = ceilingOf(w) ?: Int.MAX_VALUE
    val vis = w.visibilitySm
    return when {
        ceiling < 500 || vis < 1.0 -> "LIFR"
        ceiling < 1000 || vis < 3.0 -> "IFR"
        ceiling <= 3000 || vis <= 5.0 -> "MVFR"
        else -> "VFR"
    }
}

private fun metarTemp(t: Int) = (if (t < 0) "M" else "") + "%02d".format(Locale.US, abs(t))

private fun rawMetar(icao: String, obs: Instant, w: WorldWeather) = listOf(
    icao,
    DateTimeFormatter.ofPattern("ddHHmm'Z'").withZone(ZoneOffset.UTC).format(obs),
    "%03d%02d".format(Locale.US, w.windDir, w.windKt) + (w.gustKt?.let { "G$it" } ?: "") + "KT",
    "${w.visibilitySm.toString().removeSuffix(".0")}SM",
    w.clouds.joinToString(" ") { "${it.cover}%03d".format(Locale.US, it.baseFt / 100) }.ifEmpty { "CLR" },
    "${metarTemp(w.tempC)}/${metarTemp(w.dewpointC)}",
    "A%04d".format(Locale.US, (w.altimeterInHg * 100).roundToInt()),
).joinToString(" ")

/** /api/data/metar?bbox=south,west,north,east&format=json: the last report of each world airport in the box. */
private fun metars(c: StandInCall) {
    if (c.path != "/api/data/metar") return
    val box = c.query["bbox"]?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }
    if (box?.size != 4) return c.error(400, "bbox=south,west,north,east")
    // Routine reports go out at minute 53 of each hour.
    val hour = c.nowMs / 3_600_000 * 3_600_000
    val obsMs = if (c.nowMs - hour >= 53 * 60_000) hour + 53 * 60_000 else hour - 7 * 60_000
    val obs = Instant.ofEpochMilli(obsMs)
    val weather = c.world.part<Map<String, AirportWeather>>("airports").orEmpty()
    c.json(JsonArray(c.world.airports.mapNotNull { (code, a) ->
        val w = weather[code]?.weather ?: return@mapNotNull null
        val icao = a.icao ?: return@mapNotNull null
        if (a.lat !in box[0]..box[2] || a.lon !in box[1]..box[3]) return@mapNotNull null
        buildJsonObject {
            put("icaoId", icao)
            put("obsTime", obsMs / 1000)
            put("reportTime", DateTimeFormatter.ISO_INSTANT.format(obs))
            put("temp", w.tempC)
            put("dewp", w.dewpointC)
            put("wdir", w.windDir)
            put("wspd", w.windKt)
            w.gustKt?.let { put("wgst", it) }
            if (w.visibilitySm >= 10.0) put("visib", "10+") else put("visib", w.visibilitySm)
            put("altim", (w.altimeterInHg * 338.639).roundToInt() / 10.0)
            put("rawOb", rawMetar(icao, obs, w))
            put("lat", a.lat)
            put("lon", a.lon)
            put("elev", (a.elevationFt * 0.3048).roundToInt())
            put("name", a.name)
            put("clouds", JsonArray(w.clouds.map { buildJsonObject { put("cover", it.cover); put("base", it.baseFt) } }))
            put("fltCat", flightCategory(w))
        }
    }))
}
