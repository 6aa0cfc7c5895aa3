// Stand-in for the live traffic servers: adsb.lol (re-api and v2), airplanes.live, adsb.fi,
// FlightRadar24's feed.js and clickhandler, OpenSky's states/all and tracks/all. Every answer is
// the world's aircraft, moved to the time of the request and filtered by what the request asks.
package galmevel.radar.stubs

import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Maps each traffic host to a handler. Each handler moves the world's aircraft to the request time
 * through World.aircraftAt and keeps only those the host's feed sees. It then filters them by the
 * circle, box, hex, callsign or registration the request names, and writes them in that host's
 * answer shape. The FR24 click and OpenSky track answers share trail, which replays the aircraft
 * as given in the file at twenty times 30 s apart. fr24FlightId ties the feed's keys to the flight
 * ids that clickhandler takes.
 */
fun trafficStandIns(): Map<String, StandInHandler> = mapOf(
    "re-api.adsb.lol" to ::reApi,
    "api.adsb.lol" to { c -> v2(c, "adsblol") },
    "api.airplanes.live" to { c -> v2(c, "airplaneslive") },
    "opendata.adsb.fi" to ::adsbFi,
    "data-cloud.flightradar24.com" to ::fr24Feed,
    "data-live.flightradar24.com" to ::fr24Click,
    "opensky-network.org" to ::openSky,
)

private fun StandInCall.seenBy(feed: String) = world.aircraftAt(nowMs).filter { it.seenBy(feed) }

private fun List<WorldAircraft>.within(lat: Double, lon: Double, radiusNm: Double) =
    filter { distanceNm(lat, lon, it.lat, it.lon) <= radiusNm }

private fun List<WorldAircraft>.inBox(south: Double, north: Double, west: Double, east: Double) =
    filter { it.lat in south..north && it.lon in west..east }

/** Aircraft object of the readsb-style v2 answers. */
private fun v2Aircraft(a: WorldAircraft) = buildJsonObject {
    put("hex", a.hex.lowercase())
    // Every aircraft is typed adsb_icao here, while readsb sets this field from the message
    // source, for example mlat or tisb.
    put("type", "adsb_icao")
    a.callsign?.let { put("flight", it.padEnd(8)) }
    a.registration?.let { put("r", it) }
    a.type?.let { put("t", it) }
    a.description?.let { put("desc", it) }
    a.operator?.let { put("ownOp", it) }
    if (a.onGround) put("alt_baro", "ground") else put("alt_baro", a.altFt)
    put("alt_geom", a.altFt)
    put("gs", a.speedKt)
    put("track", a.trackDeg)
    put("baro_rate", a.vertRateFpm)
    a.squawk?.let { put("squawk", it) }
    put("emergency", when (a.squawk) { "7500" -> "unlawful"; "7600" -> "nordo"; "7700" -> "general"; else -> "none" })
    a.category?.let { put("category", it) }
    put("lat", a.lat)
    put("lon", a.lon)
    put("dbFlags", a.dbFlags)
    // Both ages are always 0 here, as if every aircraft had just been heard, whereas readsb
    // reports the seconds since the last message and the last position.
    put("seen", 0.0)
    put("seen_pos", 0.0)
}

private fun v2Answer(c: StandInCall, key: String, found: List<WorldAircraft>) = c.json(buildJsonObject {
    put(key, JsonArray(found.map(::v2Aircraft)))
    put("now", c.nowMs)
    put("total", found.size)
    put("ctime", c.nowMs)
    put("ptime", 0)
})

private fun reApi(c: StandInCall) {
    val traffic = c.seenBy("adsblol")
    val circle = c.query["circle"]?.split(',')?.map { it.toDouble() }
    val hexes = c.query["find_hex"]?.lowercase()?.split(',')
    when {
        circle != null && circle.size == 3 -> v2Answer(c, "aircraft", traffic.within(circle[0], circle[1], circle[2]))
        hexes != null -> v2Answer(c, "aircraft", traffic.filter { it.hex.lowercase() in hexes })
        else -> c.error(400, "circle=lat,lon,nm or find_hex= required")
    }
}

/** api.adsb.lol and api.airplanes.live: /v2/point/{lat}/{lon}/{nm}, /v2/hex/, /v2/callsign/, /v2/reg/. */
private fun v2(c: StandInCall, feed: String) {
    val s = c.segments
    if (s.size < 3 || s[0] != "v2") return
    val traffic = c.seenBy(feed)
    val found = when (s[1]) {
        "point" -> if (s.size == 5) traffic.within(s[2].toDouble(), s[3].toDouble(), s[4].toDouble()) else return
        "hex" -> traffic.filter { it.hex.equals(s[2], true) }
        "callsign" -> traffic.filter { it.callsign.equals(s[2], true) }
        "reg" -> traffic.filter { sameReg(it.registration, s[2]) }
        else -> return
    }
    v2Answer(c, "ac", found)
}

/** opendata.adsb.fi: /api/v3/lat/{lat}/lon/{lon}/dist/{nm}. */
private fun adsbFi(c: StandInCall) {
    val s = c.segments
    if (s.size != 8 || s[0] != "api" || s[1] != "v3" || s[2] != "lat" || s[4] != "lon" || s[6] != "dist") return
    v2Answer(c, "aircraft", c.seenBy("adsbfi").within(s[3].toDouble(), s[5].toDouble(), s[7].toDouble()))
}

fun fr24FlightId(hex: String) = "2f" + hex.lowercase()

/** feed.js?bounds=north,south,west,east (&gnd=0 / &air=0 leave out ground / airborne traffic). */
private fun fr24Feed(c: StandInCall) {
    if (c.path != "/zones/fcgi/feed.js") return
    val b = c.query["bounds"]?.split(',')?.map { it.toDouble() }
    if (b == null || b.size != 4) return c.error(400, "bounds=north,south,west,east required")
    val found = c.seenBy("fr24").inBox(b[1], b[0], b[2], b[3])
        .filter { if (it.onGround) c.query["gnd"] != "0" else c.query["air"] != "0" }
    c.json(buildJsonObject {
        put("full_count", c.world.aircraft.size)
        put("version", 4)
        for (a in found) {
            val route = c.world.routeOf(a.callsign)
            put(fr24FlightId(a.hex), buildJsonArray {
                add(a.hex.uppercase()); add(a.lat); add(a.lon); add(a.trackDeg.roundToInt()); add(a.altFt)
                add(a.speedKt.roundToInt()); add(a.squawk.orEmpty()); add("STANDIN"); add(a.type.orEmpty())
                add(a.registration.orEmpty()); add(c.nowMs / 1000); add(route?.origin.orEmpty())
                add(route?.destination.orEmpty()); add(route?.flightNumber.orEmpty()); add(if (a.onGround) 1 else 0)
                add(a.vertRateFpm); add(a.callsign.orEmpty()); add(0); add(route?.airlineIcao.orEmpty())
            })
        }
    })
}

/** Positions of [a] over the last ten minutes, newest first. */
private fun trail(c: StandInCall, a: WorldAircraft): List<Pair<WorldAircraft, Long>> {
    val asInFile = c.world.aircraft.first { it.hex == a.hex }
    return (0 until 20).map { k ->
        val t = c.nowMs - k * 30_000L
        c.world.at(asInFile, t) to t / 1000
    }
}

private fun fr24Airport(c: StandInCall, code: String?): JsonObject? {
    code ?: return null
    val ap = c.world.airports[code]
    return buildJsonObject {
        put("name", ap?.name ?: code)
        put("code", buildJsonObject { put("iata", code); put("icao", ap?.icao) })
        if (ap != null) put("position", buildJsonObject {
            put("latitude", ap.lat)
            put("longitude", ap.lon)
            put("altitude", ap.elevationFt)
            put("region", buildJsonObject { put("city", ap.city) })
        })
    }
}

/** clickhandler/?flight={id}: identification, aircraft with photos, airline, airports, trail. */
private fun fr24Click(c: StandInCall) {
    if (c.path.trimEnd('/') != "/clickhandler") return
    val id = c.query["flight"] ?: return c.error(400, "flight= required")
    val a = c.seenBy("fr24").firstOrNull { fr24FlightId(it.hex) == id } ?: return
    val route = c.world.routeOf(a.callsign)
    val photos = c.world.photosOf(a.hex, a.registration)
    c.json(buildJsonObject {
        put("identification", buildJsonObject {
            put("id", id)
            put("callsign", a.callsign)
            put("number", buildJsonObject { put("default", route?.flightNumber) })
        })
        put("status", buildJsonObject { put("live", true) })
        put("aircraft", buildJsonObject {
            put("model", buildJsonObject { put("code", a.type); put("text", a.description) })
            put("registration", a.registration)
            put("hex", a.hex.lowercase())
            put("images", if (photos.isEmpty()) JsonNull else buildJsonObject {
                for ((size, tag) in listOf("thumbnails" to "thumb", "medium" to "medium", "large" to "large")) {
                    put(size, JsonArray(photos.map { (i, p) ->
                        buildJsonObject {
                            put("src", photoImageUrl("www.jetphotos.com", i, tag))
                            put("link", "https://www.jetphotos.com/photo/$i")
                            put("copyright", p.photographer)
                            put("source", "JetPhotos.com")
                        }
                    }))
                }
            })
        })
        put("airline", route?.airline?.let { name ->
            buildJsonObject {
                put("name", name)
                put("code", buildJsonObject { put("iata", route.airlineIata); put("icao", route.airlineIcao) })
            }
        } ?: JsonNull)
        put("airport", buildJsonObject {
            put("origin", fr24Airport(c, route?.origin) ?: JsonNull)
            put("destination", fr24Airport(c, route?.destination) ?: JsonNull)
        })
        put("trail", JsonArray(trail(c, a).map { (p, ts) ->
            buildJsonObject {
                put("lat", p.lat); put("lng", p.lon); put("alt", p.altFt)
                put("spd", p.speedKt.roundToInt()); put("ts", ts); put("hd", p.trackDeg.roundToInt())
            }
        }))
    })
}

/** /api/states/all?lamin&lomin&lamax&lomax and /api/tracks/all?icao24&time. Metres and m/s. */
private fun openSky(c: StandInCall) {
    val traffic = c.seenBy("opensky")
    val nowSec = c.nowMs / 1000
    when (c.path.trimEnd('/')) {
        "/api/states/all" -> {
            val q = { k: String, d: Double -> c.query[k]?.toDouble() ?: d }
            val found = traffic.inBox(q("lamin", -90.0), q("lamax", 90.0), q("lomin", -180.0), q("lomax", 180.0))
            c.json(buildJsonObject {
                put("time", nowSec)
                put("states", if (found.isEmpty()) JsonNull else JsonArray(found.map { a ->
                    buildJsonArray {
                        // The third field, origin_country, is always empty here, whereas OpenSky
                        // gives the country it derives from the ICAO address. Sensors is always
                        // null and position_source always 0 (ADS-B).
                        add(a.hex.lowercase()); add(a.callsign.orEmpty().padEnd(8)); add("")
                        add(nowSec); add(nowSec); add(a.lon); add(a.lat)
                        add(if (a.onGround) JsonNull else JsonPrimitive(a.altFt * 0.3048))
                        add(a.onGround); add(a.speedKt / 1.94384); add(a.trackDeg)
                        add(a.vertRateFpm / 196.85); add(JsonNull); add(a.altFt * 0.3048)
                        add(a.squawk)
                        add(false); add(0)
                    }
                }))
            })
        }
        "/api/tracks/all" -> {
            val hex = c.query["icao24"]?.lowercase() ?: return c.error(400, "icao24= required")
            val a = traffic.firstOrNull { it.hex.equals(hex, true) } ?: return
            val path = trail(c, a).reversed()
            c.json(buildJsonObject {
                put("icao24", hex)
                put("callsign", a.callsign)
                put("startTime", path.first().second)
                put("endTime", path.last().second)
                put("path", JsonArray(path.map { (p, ts) ->
                    buildJsonArray {
                        add(ts); add(p.lat); add(p.lon); add(p.altFt * 0.3048); add(p.trackDeg)
                        add(p.onGround)
                    }
                }))
            })
        }
    }
}
