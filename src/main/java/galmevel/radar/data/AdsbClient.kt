/*
 * Builds a list of nearby aircraft for an observer by querying several public ADS-B web services
 * and blending their answers. fetchRadarSlice drives each poll. It refreshes a slow cache from the
 * community feeds at most every 12 seconds, takes fresh positions from a FlightRadar24 viewport,
 * then falls back to OpenSky and after that to a recent snapshot. It can also mix in generated
 * demo traffic. The last successful result is kept in volatile fields, and fetchAircraftByHex
 * reads these before making its own network lookups. Every request is a blocking HttpURLConnection
 * call with timeouts of several seconds.
 */
package galmevel.radar.data

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONObject
import galmevel.radar.domain.ObserverLocation
import galmevel.radar.domain.RawAircraftState

/**
 * Keeps cache state between calls, so the 12-second cadence and the 60-second stale fallback only
 * work while the same instance is reused from poll to poll.
 */
class AdsbClient {

    /**
     * Holds one poll's answer. isSimulated is true whenever demo traffic was requested, even when
     * live aircraft are also in the list. errorMessage is only filled on the path that serves
     * stale or empty data.
     */
    data class PollResult(
        val aircraft: List<RawAircraftState>,
        val sourceName: String,
        val latencyMs: Long,
        val isSimulated: Boolean,
        val errorMessage: String? = null
    )

    /**
     * Pairs a display name with a function that builds the request URL from a centre point and a
     * radius in nautical miles.
     */
    private data class Provider(
        val name: String,
        val buildUrl: (lat: Double, lon: Double, radiusNm: Double) -> String
    )

    /**
     * Holds the last successful live result. fetchRadarSlice writes it, and both its stale
     * fallback and fetchAircraftByHex's fast path read it. lastLiveEpochMs decides whether the
     * snapshot is young enough to reuse.
     */
    @Volatile private var lastLiveAircraft: List<RawAircraftState> = emptyList()
    @Volatile private var lastLiveSource: String = "Live ADS-B"
    @Volatile private var lastLiveEpochMs: Long = 0L

    // Separate, slower cache for the unfiltered community feeds (adsb.lol /
    // airplanes.live / adsb.fi). Their database fields (operator, category,
    // description, flags) are merged INTO the live FR24 slice. Polled at most
    // once every 12 s.
    @Volatile private var cachedUnfilteredAircraft: List<RawAircraftState> = emptyList()
    /**
     * Starts at zero, so the very first fetchRadarSlice call always polls the community feeds.
     */
    @Volatile private var lastUnfilteredPollMs: Long = 0L
    /**
     * Providers are tried in this order. Each builder formats coordinates to four decimals with
     * Locale.US, so a comma decimal separator never reaches the URL. It also rounds the radius to
     * whole miles within 5..250, so 87.6 becomes 88.
     */
    private val unfilteredProviders = listOf(
        Provider("adsb.lol (live)") { lat, lon, r ->
            "https://re-api.adsb.lol/?circle=${"%.4f".format(Locale.US, lat)},${"%.4f".format(Locale.US, lon)},${r.roundToInt().coerceIn(5, 250)}"
        },
        Provider("adsb.lol") { lat, lon, r ->
            "https://api.adsb.lol/v2/point/${"%.4f".format(Locale.US, lat)}/${"%.4f".format(Locale.US, lon)}/${r.roundToInt().coerceIn(5, 250)}"
        },
        Provider("airplanes.live") { lat, lon, r ->
            "https://api.airplanes.live/v2/point/${"%.4f".format(Locale.US, lat)}/${"%.4f".format(Locale.US, lon)}/${r.roundToInt().coerceIn(5, 250)}"
        },
        Provider("adsb.fi") { lat, lon, r ->
            "https://opendata.adsb.fi/api/v3/lat/${"%.4f".format(Locale.US, lat)}/lon/${"%.4f".format(Locale.US, lon)}/dist/${r.roundToInt().coerceIn(5, 250)}"
        }
    )

    /**
     * Returns aircraft within radiusNm of the observer. Sources are used in this order: FR24 plus
     * cached community data, then OpenSky when both are empty, then the last live snapshot if it
     * is under 60 seconds old, otherwise an empty list labelled Reconnecting…. Demo aircraft are
     * appended on every path when includeDemoTraffic is set.
     */
    fun fetchRadarSlice(
        observer: ObserverLocation,
        radiusNm: Double,
        includeDemoTraffic: Boolean = false
    ): PollResult {
        val start = System.currentTimeMillis()
        var lastError: String? = null
        // Forces the radius into 50..250 nm, so a request for 20 nm queries 50 and a request for
        // 400 queries 250.
        val clampedRadiusNm = radiusNm.coerceIn(50.0, 250.0)

        // Slow-cadence refresh of the unfiltered ADSB feed (see notes above).
        // The first provider answering with a 2xx response ends the loop.
        // Failures are silent.
        if (start - lastUnfilteredPollMs >= 12_000L) {
            // The timestamp is stored before any request, so a round where every provider fails
            // still waits a full 12 seconds before trying again.
            lastUnfilteredPollMs = start
            for (provider in unfilteredProviders) {
                try {
                    // In the worst case this blocks for about six seconds per provider (2.8 s
                    // connect plus 3.2 s read), across all four, before FR24 is even tried.
                    val url = URL(provider.buildUrl(observer.lat, observer.lon, clampedRadiusNm))
                    val connection = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        connectTimeout = 2800
                        readTimeout = 3200
                        instanceFollowRedirects = true
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty("User-Agent", "GalmevelRadar/1.0 (Android; Unfiltered-ADSB)")
                    }
                    val code = connection.responseCode
                    if (code !in 200..299) { connection.disconnect(); continue }
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    val parsed = AdsbParser.parseV2Response(body)
                    // An empty parse keeps the previous cache instead of clearing it, yet still
                    // ends the loop because the provider answered. The cache therefore never
                    // expires by age.
                    if (parsed.isNotEmpty()) {
                        cachedUnfilteredAircraft = parsed
                    }
                    break
                } catch (e: Exception) {
                    // fall through to the next provider
                }
            }
        }

        // Primary: FR24 viewport
        val fr24 = try {
            // Any exception from FR24, including a JSON parse failure, becomes an empty list plus
            // a recorded error name, so the OpenSky branch can still run.
            fetchFromFlightRadar24(observer.lat, observer.lon, clampedRadiusNm)
        } catch (e: Exception) {
            lastError = "FR24: ${e.javaClass.simpleName}"
            emptyList()
        }

        // OpenSky is used only when FR24 returned nothing and the community cache is also empty. A
        // non-empty cache alone skips it and takes the merge path below.
        if (fr24.isEmpty() && cachedUnfilteredAircraft.isEmpty()) {
            // Secondary: OpenSky anonymous state vector
            val openSky = try {
                fetchFromOpenSky(observer.lat, observer.lon, clampedRadiusNm)
            } catch (e: Exception) {
                lastError = "OpenSky: ${e.javaClass.simpleName}"
                emptyList()
            }
            // A successful OpenSky answer replaces the live snapshot, so later stale fallbacks and
            // hex lookups see it.
            if (openSky.isNotEmpty()) {
                val now = System.currentTimeMillis()
                lastLiveAircraft = openSky
                lastLiveSource = "OpenSky Live"
                lastLiveEpochMs = now
                return PollResult(
                    if (includeDemoTraffic) mergeDemoTraffic(openSky, observer, now) else openSky, lastLiveSource,
                    (now - start).coerceAtLeast(1L), isSimulated = includeDemoTraffic,
                )
            }
            // Both gone — serve stale live or synthetic traffic
            val now = System.currentTimeMillis()
            // Latency is floored at 1 ms, so a poll that took no measurable time never reports 0.
            val latencyMs = (now - start).coerceAtLeast(1L)
            // The snapshot is reused only within 60 seconds of being stored. With lastLiveEpochMs
            // at 100_000, a now of 150_000 reuses it, while 170_001 yields an empty list. Because
            // the field starts at 0, the first failure ever returns an empty list.
            val fallback = if (now - lastLiveEpochMs <= 60_000L) lastLiveAircraft else emptyList()
            // The label prefers the demo name, then marks reused data as cached under the previous
            // source name, and otherwise reports Reconnecting…. These stale or empty results are
            // not written back into the snapshot.
            return PollResult(
                aircraft = if (includeDemoTraffic) mergeDemoTraffic(fallback, observer, now) else fallback,
                sourceName = if (includeDemoTraffic) "Tactical Demo Sim" else if (fallback.isNotEmpty()) "$lastLiveSource (cached)" else "Reconnecting…",
                latencyMs = latencyMs,
                isSimulated = includeDemoTraffic,
                errorMessage = lastError
            )
        }

        // Merge the FR24 positions with the (possibly older) unfiltered
        // metadata. FR24 wins on every field it provides; unfiltered is used to
        // backfill the database/category fields FR24 omits.
        val merged = mergeRadarSources(fr24, cachedUnfilteredAircraft)
        val now = System.currentTimeMillis()
        lastLiveAircraft = merged
        // When FR24 is empty, the merged list is the community cache alone. This branch then names
        // it adsb.lol (live), whichever community provider actually answered.
        val label = when {
            fr24.isNotEmpty() && cachedUnfilteredAircraft.isNotEmpty() -> "Global ADS-B + Unfiltered"
            fr24.isNotEmpty() -> "Global ADS-B"
            else -> "adsb.lol (live)"
        }
        lastLiveSource = label
        lastLiveEpochMs = now

        // errorMessage is null on this path, even when FR24 threw and only the community cache
        // supplied aircraft.
        return PollResult(
            aircraft = if (includeDemoTraffic) mergeDemoTraffic(merged, observer, now) else merged,
            sourceName = label,
            latencyMs = (now - start).coerceAtLeast(1L),
            isSimulated = includeDemoTraffic,
            errorMessage = null
        )
    }

    /**
     * Blend the fast live viewport ([primary]) with the slow unfiltered feed
     * ([unfiltered]). Position + telemetry come from the primary; the database
     * metadata (description / operator / category / flag bitfield) is layered
     * on from the unfiltered set, then any unfiltered aircraft missing from the
     * primary is appended. Returns [unfiltered] when the primary feed is empty
     * and [primary] when the unfiltered feed is empty.
     */
    private fun mergeRadarSources(
        primary: List<RawAircraftState>,
        unfiltered: List<RawAircraftState>
    ): List<RawAircraftState> {
        if (primary.isEmpty()) return unfiltered
        if (unfiltered.isEmpty()) return primary

        // Hex keys are lowercased on both sides, so a primary entry abc123 matches a community
        // entry ABC123. If the community list repeats a hex, associateBy keeps the last one.
        val unfilteredByHex = unfiltered.associateBy { it.hex.lowercase() }
        // Preserve the primary (position-fresh) set and its order.
        val merged = ArrayList<RawAircraftState>(primary.size + unfiltered.size)
        // Records every hex already emitted, so the second loop appends only aircraft the primary
        // lacked and never adds one twice.
        val seen = HashSet<String>(primary.size * 2)

        for (a in primary) {
            val key = a.hex.lowercase()
            seen.add(key)
            val enrich = unfilteredByHex[key]
            // Flag bits are ORed rather than chosen. Primary 0 with community 8 gives 8, and 1
            // with 8 gives 9.
            merged += if (enrich != null) {
                a.copy(
                    // Metadata: FR24 wins; backfill only where FR24 is empty.
                    description = a.description ?: enrich.description,
                    operator = a.operator ?: enrich.operator,
                    category = a.category ?: enrich.category,
                    dbFlags = a.dbFlags or enrich.dbFlags
                )
            } else a
        }

        // Anything the unfiltered feed found that the fast viewport missed
        // still gets drawn.
        for (a in unfiltered) {
            // HashSet.add returns false for a hex already present. That single call both tests
            // membership and drops duplicates within the community list itself.
            if (seen.add(a.hex.lowercase())) merged += a
        }
        return merged
    }

    /** FlightRadar24-style viewport (one request, no account). */
    private fun fetchFromFlightRadar24(
        centerLat: Double,
        centerLon: Double,
        radiusNm: Double
    ): List<RawAircraftState> {
        // Converts the radius to degrees at 60 nm per degree, bounded to 1.0..4.5. 150 nm gives
        // 2.5°, and 50 nm gives 0.83°, which is raised to 1.0°.
        val degPad = (radiusNm / 60.0).coerceIn(1.0, 4.5)
        val north = (centerLat + degPad).coerceIn(-89.0, 89.0)
        val south = (centerLat - degPad).coerceIn(-89.0, 89.0)
        // Longitude padding is 1.15 times the latitude padding, so 2.5° becomes 2.875° on each
        // side. Each edge is clamped on its own to ±179.9, so a box near the antimeridian is cut
        // off at that line.
        val west = (centerLon - degPad * 1.15).coerceIn(-179.9, 179.9)
        val east = (centerLon + degPad * 1.15).coerceIn(-179.9, 179.9)

        // The bounds go into the query as north, south, west, east, each with two decimals.
        val url = URL(
            "https://data-cloud.flightradar24.com/zones/fcgi/feed.js" +
                "?bounds=${"%.2f".format(Locale.US, north)},${"%.2f".format(Locale.US, south)}," +
                "${"%.2f".format(Locale.US, west)},${"%.2f".format(Locale.US, east)}" +
                "&faa=1&satellite=1&mlat=1&flarm=1&adsb=1&gnd=1&air=1&vehicles=0&estimated=1&maxage=14400&gliders=1&stats=0"
        )

        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 3000
            readTimeout = 3500
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14)")
        }

        val code = connection.responseCode
        // A non-2xx status yields an empty list rather than an exception, so fetchRadarSlice
        // records no error name for it.
        if (code !in 200..299) return emptyList()

        val body = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(body)
        val aircraft = mutableListOf<RawAircraftState>()

        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // The response is an object keyed by flight id. Entries whose value is not an array
            // are skipped, and rows with fewer than 16 elements are dropped.
            val arr = json.optJSONArray(key) ?: continue
            if (arr.length() < 16) continue
            // When index 0 holds no hex, the lowercased object key is used as the hex instead.
            val hex = arr.optString(0).trim().lowercase().ifEmpty { key.lowercase() }
            val lat = arr.optDouble(1, Double.NaN)
            val lon = arr.optDouble(2, Double.NaN)
            if (!lat.isFinite() || !lon.isFinite()) continue

            // Fields are read by position: 3 track, 4 altitude in feet, 5 ground speed, 6 squawk,
            // 8 type, 9 registration, 11 and 12 airports, 13 flight number, 14 ground flag, 15
            // vertical rate, 16 callsign, 18 operator. On a 16-element row, indexes 16 and 18 come
            // back empty and become null.
            val track = arr.optDouble(3, 0.0)
            val altFt = arr.optInt(4, 0)
            val groundSpeedKt = arr.optDouble(5, 0.0)
            val squawk = arr.optString(6).trim().ifEmpty { null }
            val typeCode = arr.optString(8).trim().uppercase().ifEmpty { null }
            val registration = arr.optString(9).trim().uppercase().ifEmpty { null }
            // Airport codes are kept only at length 3 or 4, so ABC survives while an empty or
            // five-letter value becomes null.
            val originIata = arr.optString(11).trim().uppercase().takeIf { it.length in 3..4 }
            val destIata = arr.optString(12).trim().uppercase().takeIf { it.length in 3..4 }
            val flightNumber = arr.optString(13).trim().uppercase().ifEmpty { null }
            // A row counts as on the ground when its flag is non-zero, or when altitude is at most
            // 0 ft and speed is under 25 kt. Altitude 0 at 12 kt is on the ground; altitude 0 at
            // 140 kt is not.
            val onGround = arr.optInt(14, 0) != 0 || (altFt <= 0 && groundSpeedKt < 25.0)
            val vsi = arr.optInt(15, 0)
            val callsign = arr.optString(16).trim().uppercase().ifEmpty { null }
            val operatorCode = arr.optString(18).trim().uppercase().ifEmpty { null }

            // The callsign falls back to the flight number, then to the registration. Negative
            // altitude and speed are floored to 0, and seenSecondsAgo is fixed at 0.5 for every
            // row.
            aircraft.add(
                RawAircraftState(
                    hex = hex,
                    callsign = callsign ?: flightNumber ?: registration,
                    registration = registration,
                    typeCode = typeCode,
                    description = null,
                    operator = operatorCode,
                    lat = lat,
                    lon = lon,
                    altBaroFeet = altFt.coerceAtLeast(0),
                    isOnGround = onGround,
                    groundSpeedKnots = groundSpeedKt.coerceAtLeast(0.0),
                    trackDeg = track,
                    baroRateFpm = vsi,
                    squawk = squawk,
                    category = null,
                    dbFlags = 0,
                    seenSecondsAgo = 0.5,
                    originIata = originIata,
                    destinationIata = destIata
                )
            )
        }

        return aircraft
    }

    /** OpenSky anonymous REST (used when neither FR24 nor the unfiltered cache has traffic). */
    private fun fetchFromOpenSky(
        centerLat: Double,
        centerLon: Double,
        radiusNm: Double
    ): List<RawAircraftState> {
        // Uses the same 60-nm-per-degree padding as FR24, but capped at 4.0° and applied equally
        // to latitude and longitude. 250 nm gives 4.17°, which is cut to 4.0°.
        val degPad = (radiusNm / 60.0).coerceIn(1.0, 4.0)
        val url = URL(
            "https://opensky-network.org/api/states/all" +
                "?lamin=${"%.2f".format(Locale.US, (centerLat - degPad).coerceIn(-89.0, 89.0))}" +
                "&lomin=${"%.2f".format(Locale.US, (centerLon - degPad).coerceIn(-179.9, 179.9))}" +
                "&lamax=${"%.2f".format(Locale.US, (centerLat + degPad).coerceIn(-89.0, 89.0))}" +
                "&lomax=${"%.2f".format(Locale.US, (centerLon + degPad).coerceIn(-179.9, 179.9))}"
        )

        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 3000
            readTimeout = 3500
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "GalmevelRadar/1.0")
        }

        val code = connection.responseCode
        if (code !in 200..299) return emptyList()

        val body = connection.inputStream.bufferedReader().use { it.readText() }
        // A body without a states array yields an empty list. Rows that are not arrays or have no
        // hex are skipped.
        val states = JSONObject(body).optJSONArray("states") ?: return emptyList()
        val out = ArrayList<RawAircraftState>(states.length())
        for (i in 0 until states.length()) {
            val row = states.optJSONArray(i) ?: continue
            val hex = row.optString(0).trim().lowercase().ifEmpty { null } ?: continue
            // The callsign is dropped when it is blank or reads NULL after uppercasing.
            val callsign = row.optString(1).trim().uppercase().takeIf { it.isNotEmpty() && it != "NULL" }
            // OpenSky rows put longitude at index 5 before latitude at index 6. The altitude,
            // speed and vertical-rate values read below are in metres, m/s and m/s.
            val lon = row.optDouble(5, Double.NaN)
            val lat = row.optDouble(6, Double.NaN)
            if (!lat.isFinite() || !lon.isFinite()) continue
            val baroAltM = row.optDouble(7, 0.0)
            val onGround = row.optBoolean(8, false)
            val velocityMps = row.optDouble(9, 0.0)
            val track = row.optDouble(10, 0.0)
            val vertRateMps = row.optDouble(11, 0.0)
            val squawk = row.optString(14).trim().takeIf { it.isNotEmpty() && it != "null" }

            // Units are converted to feet, knots and feet per minute: 1000 m gives 3281 ft, 100
            // m/s gives 194.4 kt, and a 5 m/s climb gives 984 fpm. A callsign starting with N is
            // also copied into the registration.
            out += RawAircraftState(
                hex = hex,
                callsign = callsign,
                registration = if (callsign?.startsWith("N") == true) callsign else null,
                typeCode = null,
                description = null,
                operator = null,
                lat = lat,
                lon = lon,
                altBaroFeet = if (baroAltM.isFinite()) (baroAltM * 3.28084).roundToInt().coerceAtLeast(0) else 0,
                isOnGround = onGround,
                groundSpeedKnots = if (velocityMps.isFinite()) (velocityMps * 1.94384).coerceAtLeast(0.0) else 0.0,
                trackDeg = if (track.isFinite()) track else 0.0,
                baroRateFpm = if (vertRateMps.isFinite()) (vertRateMps * 196.85).roundToInt() else 0,
                squawk = squawk,
                category = null,
                dbFlags = 0,
                seenSecondsAgo = 1.0
            )
        }
        return out
    }

    private fun mergeDemoTraffic(
        live: List<RawAircraftState>,
        observer: ObserverLocation,
        nowMs: Long
    ): List<RawAircraftState> {
        // Demo aircraft whose hex already appears in the live list are dropped, so no live entry
        // gets a simulated twin. Live entries stay first.
        val seen = live.mapTo(HashSet()) { it.hex.lowercase() }
        val demo = generateSimulatedTraffic(observer, nowMs).filterNot { seen.contains(it.hex.lowercase()) }
        return live + demo
    }

    /**
     * Finds one aircraft by hex, or by callsign or registration when a callsign is given. It
     * checks the last snapshot, then an FR24 viewport of 160 nm around the hint position, then two
     * adsb.lol hex endpoints, and returns null when all of them fail.
     */
    fun fetchAircraftByHex(
        hex: String,
        callsign: String? = null,
        hintLat: Double = 18.148,
        hintLon: Double = -65.802
    ): RawAircraftState? {
        // A blank hex returns null at once, without any lookup.
        val cleanHex = hex.trim().lowercase().ifEmpty { return null }
        val cleanCallsign = callsign?.trim()?.uppercase()?.ifEmpty { null }

        // Fast path — cached from recent fetchRadarSlice
        lastLiveAircraft.firstOrNull {
            // A match on callsign or registration is accepted even when the hex differs. The first
            // match in list order wins.
            it.hex.equals(cleanHex, true) ||
                (cleanCallsign != null && (it.callsign.equals(cleanCallsign, true) || it.registration.equals(cleanCallsign, true)))
        }?.let { return it }

        // FR24 viewport of 160 nm around the hint position
        val lat = hintLat.takeIf { it != 0.0 } ?: 18.148
        // A hint of exactly 0.0 in either coordinate counts as absent and is replaced by the
        // default value for that coordinate.
        val lon = hintLon.takeIf { it != 0.0 } ?: -65.802
        try {
            // Failures here are swallowed, so the hex endpoints still get a chance.
            val slice = fetchFromFlightRadar24(lat, lon, 160.0)
            slice.firstOrNull {
                it.hex.equals(cleanHex, true) ||
                    (cleanCallsign != null && (it.callsign.equals(cleanCallsign, true) || it.registration.equals(cleanCallsign, true)))
            }?.let { return it }
        } catch (e: Exception) {
            // fall through to the adsb.lol lookup
        }

        // adsb.lol lookup by hex
        val candidates = listOf(
            "https://re-api.adsb.lol/?find_hex=$cleanHex",
            "https://api.adsb.lol/v2/hex/$cleanHex"
        )
        for (urlStr in candidates) {
            try {
                val url = URL(urlStr)
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 3000
                    readTimeout = 3500
                    instanceFollowRedirects = true
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "GalmevelRadar/1.0 (Android; Unfiltered-ADSB)")
                }
                val code = connection.responseCode
                if (code !in 200..299) { connection.disconnect(); continue }
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                // Only the first parsed aircraft of each response is returned. An empty parse
                // moves on to the next endpoint.
                AdsbParser.parseV2Response(body).firstOrNull()?.let { return it }
            } catch (e: Exception) {
                // try the next endpoint
            }
        }

        return null
    }

    /**
     * Produces six fixed aircraft placed relative to the observer. Five of them drift on periodic
     * paths driven by wall-clock seconds, and one stays at a fixed offset. Calls a few seconds
     * apart therefore show smooth motion, and equal times give identical output.
     */
    fun generateSimulatedTraffic(observer: ObserverLocation, nowEpochMs: Long): List<RawAircraftState> {
        val t = nowEpochMs / 1000.0
        // A rate of 0.018 rad/s completes one loop about every 349 s. The modulo keeps the angle
        // within 0..2π, which matters for the track derived from it below.
        val wave = (t * 0.018) % (2 * Math.PI)
        val patrolLat = observer.lat + sin(wave) * 0.022
        val patrolLon = observer.lon + cos(wave) * 0.026

        // The different rates (about 571 s and 262 s per loop) and the phase offsets of 1.4 and
        // 3.1 rad keep the paths out of step. Offsets are in degrees, so 0.038° of latitude is
        // roughly 2.3 nm.
        val loiterWave = (t * 0.011 + 1.4) % (2 * Math.PI)
        val loiterLat = observer.lat + cos(loiterWave) * 0.038
        val loiterLon = observer.lon + sin(loiterWave) * 0.045

        val cargoWave = (t * 0.024 + 3.1) % (2 * Math.PI)
        val cargoLat = observer.lat + 0.068 + sin(cargoWave) * 0.015
        val cargoLon = observer.lon - 0.048 + cos(cargoWave) * 0.018

        // The first aircraft's track comes from its loop angle: a wave of π/2 gives 360 − 90 =
        // 270°.
        return listOf(
            RawAircraftState(
                hex = "ae2658",
                callsign = "RESCU601",
                registration = "6018",
                typeCode = "H60",
                description = "Sikorsky MH-60T Jayhawk",
                operator = "United States Coast Guard",
                lat = patrolLat,
                lon = patrolLon,
                altBaroFeet = 1150,
                isOnGround = false,
                groundSpeedKnots = 138.0,
                trackDeg = (360.0 - Math.toDegrees(wave)) % 360.0,
                baroRateFpm = -150,
                squawk = "1200",
                category = "A7",
                dbFlags = 1,
                seenSecondsAgo = 0.4
            ),
            RawAircraftState(
                hex = "a8b211",
                callsign = "VAL402",
                registration = "N681VAL",
                typeCode = "BN2P",
                description = "Britten-Norman BN-2A-26 Islander",
                operator = "Vieques Air Link",
                lat = loiterLat,
                lon = loiterLon,
                altBaroFeet = 2200,
                isOnGround = false,
                groundSpeedKnots = 132.0,
                trackDeg = 118.0,
                baroRateFpm = 450,
                squawk = "0421",
                category = "A1",
                dbFlags = 0,
                seenSecondsAgo = 0.6
            ),
            RawAircraftState(
                hex = "ae1462",
                callsign = "RCH842",
                registration = "06-6164",
                typeCode = "C17",
                description = "Boeing C-17A Globemaster III",
                operator = "United States Air Force",
                lat = cargoLat,
                lon = cargoLon,
                altBaroFeet = 11400,
                isOnGround = false,
                groundSpeedKnots = 345.0,
                trackDeg = 134.0,
                baroRateFpm = 2850,
                squawk = "2314",
                category = "A5",
                dbFlags = 1,
                seenSecondsAgo = 0.3
            ),
            RawAircraftState(
                hex = "a94c10",
                callsign = "N700G",
                registration = "N700G",
                typeCode = "GLF6",
                description = "Gulfstream G650ER",
                operator = "Private LADD Filtered",
                lat = observer.lat + 0.095,
                lon = observer.lon + sin(wave) * 0.032,
                altBaroFeet = 14800,
                isOnGround = false,
                groundSpeedKnots = 410.0,
                trackDeg = 295.0,
                baroRateFpm = -1800,
                squawk = "3412",
                category = "A3",
                dbFlags = 8,
                seenSecondsAgo = 0.8
            ),
            RawAircraftState(
                hex = "a5e42d",
                callsign = "GTI8192",
                registration = "N477MC",
                typeCode = "B744",
                description = "Boeing 747-446F",
                operator = "Atlas Air",
                lat = observer.lat - 0.115,
                lon = observer.lon - 0.065 + cos(loiterWave) * 0.025,
                altBaroFeet = 24000,
                isOnGround = false,
                groundSpeedKnots = 468.0,
                trackDeg = 42.0,
                baroRateFpm = 1400,
                squawk = "4152",
                category = "A5",
                dbFlags = 0,
                seenSecondsAgo = 0.5
            ),
            RawAircraftState(
                hex = "a7c91e",
                callsign = "GPD714",
                registration = "N592TW",
                typeCode = "PC12",
                description = "Pilatus PC-12/47E",
                operator = "Tradewind Aviation",
                lat = observer.lat + 0.055,
                lon = observer.lon + 0.052,
                altBaroFeet = 9500,
                isOnGround = false,
                groundSpeedKnots = 258.0,
                trackDeg = 112.0,
                baroRateFpm = 900,
                squawk = "4611",
                category = "A1",
                dbFlags = 0,
                seenSecondsAgo = 0.7
            )
        )
    }
}
