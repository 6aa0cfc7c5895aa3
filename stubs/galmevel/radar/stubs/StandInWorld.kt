// Stand-in world: the JSON world file (system property galmevel.world) that the stand-in service
// answers from. Top-level keys are read as needed, so later areas add their own keys to the file.
package galmevel.radar.stubs

import java.io.File
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

@Serializable
data class WorldAircraft(
    val hex: String,
    val callsign: String? = null,
    val registration: String? = null,
    val type: String? = null,
    val description: String? = null,
    val operator: String? = null,
    val category: String? = null,
    val lat: Double,
    val lon: Double,
    val altFt: Int = 0,
    val speedKt: Double = 0.0,
    val trackDeg: Double = 0.0,
    val vertRateFpm: Int = 0,
    val squawk: String? = null,
    val dbFlags: Int = 0,
    val onGround: Boolean = false,
    /** Feeds that see this aircraft (fr24, adsblol, airplaneslive, adsbfi, opensky); null = all. */
    val feeds: List<String>? = null,
) {
    fun seenBy(feed: String) = feeds == null || feed in feeds
}

@Serializable
data class WorldPhoto(
    val hex: String? = null,
    val registration: String? = null,
    val photographer: String = "Unknown",
    val color: String = "#4a6fa5",
)

@Serializable
data class WorldRoute(
    val callsign: String,
    val origin: String? = null,
    val destination: String? = null,
    val airline: String? = null,
    val airlineIcao: String? = null,
    val airlineIata: String? = null,
    val flightNumber: String? = null,
)

@Serializable
data class WorldAirport(
    val icao: String? = null,
    val name: String = "",
    val city: String? = null,
    val country: String? = null,
    val lat: Double,
    val lon: Double,
    val elevationFt: Int = 0,
)

@Serializable
data class WorldInstall(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String? = null,
    val installPageUrl: String? = null,
    val publishedAt: String = "",
    val releaseNotes: String = "",
)

/**
 * Positions in the file hold at [startMs] (the load time) and advance from speed and track, on the
 * ground too. With a top-level "loopMinutes" every aircraft flies to and fro through its file
 * position, turning round every half loop, so a long run keeps its traffic.
 */
class World(val raw: JsonObject, val startMs: Long = System.currentTimeMillis()) {
    val aircraft: List<WorldAircraft> = part("aircraft") ?: emptyList()
    val photos: List<WorldPhoto> = part("photos") ?: emptyList()
    val routes: List<WorldRoute> = part("routes") ?: emptyList()
    val airports: Map<String, WorldAirport> = part("airports") ?: emptyMap()
    val install: WorldInstall? = part("install")
    private val loopMs: Long? = part<Double>("loopMinutes")?.let { (it * 60_000).toLong() }

    inline fun <reified T> part(key: String): T? = raw[key]?.let { json.decodeFromJsonElement<T>(it) }

    fun aircraftAt(nowMs: Long): List<WorldAircraft> = aircraft.map { at(it, nowMs) }

    fun at(a: WorldAircraft, nowMs: Long): WorldAircraft {
        var aheadMs = (nowMs - startMs).toDouble()
        var track = a.trackDeg
        if (loopMs != null) {
            // A triangle wave through the file position: a quarter loop out, half back, a quarter out.
            val phase = Math.floorMod(nowMs - startMs + loopMs / 4, loopMs).toDouble()
            aheadMs = if (phase < loopMs / 2) phase - loopMs / 4 else loopMs * 0.75 - phase
            if (phase >= loopMs / 2) track = (track + 180.0) % 360.0
        }
        val (lat, lon) = destination(a.lat, a.lon, a.trackDeg, a.speedKt * aheadMs / 3_600_000.0)
        return a.copy(lat = lat, lon = lon, trackDeg = track)
    }

    fun routeOf(callsign: String?): WorldRoute? =
        callsign?.trim()?.let { cs -> routes.firstOrNull { it.callsign.equals(cs, true) } }

    /** Photos of the aircraft known by [hex] or [registration], joined through the aircraft list. */
    fun photosOf(hex: String?, registration: String?): List<IndexedValue<WorldPhoto>> {
        val a = aircraft.firstOrNull { it.hex.equals(hex, true) || sameReg(it.registration, registration) }
        val hexes = listOfNotNull(hex, a?.hex)
        val regs = listOfNotNull(registration, a?.registration)
        return photos.withIndex().filter { (_, p) ->
            hexes.any { it.equals(p.hex, true) } || regs.any { sameReg(it, p.registration) }
        }
    }

    companion object {
        val json = Json { ignoreUnknownKeys = true; isLenient = true }
        fun load(file: File) = World(json.parseToJsonElement(file.readText()).jsonObject)
    }
}

fun sameReg(a: String?, b: String?): Boolean {
    if (a.isNullOrBlank() || b.isNullOrBlank()) return false
    val strip = { s: String -> s.replace("-", "").replace(" ", "") }
    return strip(a).equals(strip(b), true)
}

private const val EARTH_NM = 3440.065

fun distanceNm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val h = sin(dLat / 2).let { it * it } +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).let { it * it }
    return 2 * EARTH_NM * asin(sqrt(h.coerceIn(0.0, 1.0)))
}

/** The point [distNm] from (lat, lon) along the great circle starting at [bearingDeg]. */
fun destination(lat: Double, lon: Double, bearingDeg: Double, distNm: Double): Pair<Double, Double> {
    val d = distNm / EARTH_NM
    val b = Math.toRadians(bearingDeg)
    val p1 = Math.toRadians(lat)
    val p2 = asin(sin(p1) * cos(d) + cos(p1) * sin(d) * cos(b))
    val l2 = Math.toRadians(lon) + atan2(sin(b) * sin(d) * cos(p1), cos(d) - sin(p1) * sin(p2))
    return Math.toDegrees(p2) to (Math.toDegrees(l2) + 540.0) % 360.0 - 180.0
}
