/*
 * Looks up extra data for one aircraft over HTTP (photo metadata, a decoded photo bitmap, origin
 * and destination route info and a recent position trail) and keeps each result in a synchronized
 * map per instance so repeat lookups skip the network. The fetch methods block the calling thread
 * while they wait on HttpURLConnection, while the getCached methods only read the maps and never
 * make a request. Photo and trail entries are keyed by the trimmed lowercase hex and route entries
 * by the trimmed uppercase callsign. fetchHistoricalTrailAndRoute also writes route and photo
 * entries as a side effect, so after it runs the getCached methods can answer without separate
 * fetchPhotoMetadata or fetchRouteInfo calls.
 */
package galmevel.radar.data

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import galmevel.radar.domain.AircraftPhotoMetadata
import galmevel.radar.domain.FlightRouteInfo

class AircraftEnrichmentClient {

    /**
     * Shared by both parse helpers and the FlightRadar24 and OpenSky parsing below, all of which
     * walk JsonElement trees key by key rather than decoding into classes.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Thread-safe session cache storing photo resolutions.
     * We cache `null` values to store negative lookup responses (aircraft with no registered photo)
     * preventing repeated network calls for the same aircraft.
     */
    private val photoMetaCache = Collections.synchronizedMap(
        AircraftEnrichmentClientPhotoMetaCache()
    )

    /**
     * Thread-safe session cache mapping photo image URLs to pre-decoded ImageBitmaps.
     */
    private val bitmapCache = Collections.synchronizedMap(
        AircraftEnrichmentClientBitmapCache()
    )

    /**
     * Thread-safe session cache mapping callsigns/hexes to route metadata.
     * Negative lookups are cached as `null` to prevent repeated routing API calls.
     */
    private val routeCache = Collections.synchronizedMap(
        AircraftEnrichmentClientRouteCache()
    )

    /**
     * Thread-safe session cache mapping ICAO hexes to historical trail points.
     */
    private val trailCache = Collections.synchronizedMap(
        AircraftEnrichmentClientTrailCache()
    )

    /**
     * Never triggers a fetch; a null here means either the hex was never looked up or it was
     * looked up and stored as a miss, and the caller cannot tell the two apart.
     */
    fun getCachedPhotoMetadata(hex: String): AircraftPhotoMetadata? {
        val lowerHex = hex.trim().lowercase()
        return photoMetaCache[lowerHex]
    }

    /**
     * Keyed by the exact URL string with no trimming or case change, so it matches only a URL
     * previously passed to fetchBitmap.
     */
    fun getCachedBitmap(url: String): ImageBitmap? {
        return bitmapCache[url]
    }

    /**
     * Route entries are keyed by uppercase callsign, and fetchHistoricalTrailAndRoute also stores
     * them under the uppercase hex, so passing a hex here can hit as well.
     */
    fun getCachedRoute(callsign: String): FlightRouteInfo? {
        val upperCallsign = callsign.trim().uppercase()
        return routeCache[upperCallsign]
    }

    /**
     * An empty list covers both no entry and a failed fetch; stored trails always hold at least
     * two points, because both places that write this map check that first.
     */
    fun getCachedTrail(hex: String): List<Pair<Double, Double>> {
        val lowerHex = hex.trim().lowercase()
        return trailCache[lowerHex] ?: emptyList()
    }

    /**
     * Fetches aircraft photo metadata from Planespotters.net.
     */
    fun fetchPhotoMetadata(hex: String, registration: String? = null): AircraftPhotoMetadata? {
        val lowerHex = hex.trim().lowercase()
        // containsKey is used instead of a null check so that a stored null, meaning an earlier
        // miss, is returned without another network call.
        if (photoMetaCache.containsKey(lowerHex)) {
            return photoMetaCache[lowerHex]
        }

        // Attempt lookup by hex first.
        val endpoints = mutableListOf("https://api.planespotters.net/pub/photos/hex/$lowerHex")
        
        // If registration is supplied, add it as secondary fall-through option.
        if (!registration.isNullOrBlank()) {
            // The registration is uppercased for its path while the hex is lowercased, but
            // whichever endpoint succeeds, the result is cached under the hex only.
            val cleanReg = registration.trim().uppercase()
            endpoints.add("https://api.planespotters.net/pub/photos/reg/$cleanReg")
        }

        // Endpoints are tried in order and the first one that yields a parseable photo wins; a
        // non-2xx status, an exception or a body with no usable photo all move on to the next one.
        for (endpoint in endpoints) {
            try {
                val conn = URL(endpoint).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Each attempt gives up if connecting takes over 3000 ms or a single read waits
                // over 3500 ms.
                conn.connectTimeout = 3000
                conn.readTimeout = 3500
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("User-Agent", "GalmevelRadar/1.0")

                // Any 2xx status counts as success; other statuses fall through without reading
                // the body.
                if (conn.responseCode in 200..299) {
                    val response = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val meta = parsePlanespottersJson(response)
                    // A null parse caches nothing yet, so the registration endpoint still gets its
                    // turn before the miss is recorded.
                    if (meta != null) {
                        photoMetaCache[lowerHex] = meta
                        return meta
                    }
                }
            } catch (e: Exception) {
                // Response parse, timeout, or runtime exception handled gracefully. 
                // Proceeds to fallback endpoint or writes graceful negative cache.
            }
        }

        // Cache null response so future repeated views don't re-trigger network connections.
        photoMetaCache[lowerHex] = null
        return null
    }

    /**
     * Downloads remote photo bitmap, caches the decoded Compose ImageBitmap,
     * and returns it.
     */
    fun fetchBitmap(imageUrl: String): ImageBitmap? {
        // Only successful decodes are cached, so a URL that failed is requested again on every
        // call, unlike the photo and route lookups, which remember misses.
        bitmapCache[imageUrl]?.let { return it }

        try {
            val conn = URL(imageUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 3500
            conn.readTimeout = 4500
            conn.setRequestProperty("User-Agent", "GalmevelRadar/1.0")

            if (conn.responseCode in 200..299) {
                val bytes = conn.inputStream.use { it.readBytes() }
                // decodeByteArray returns null for bytes it cannot decode, for example a non-image
                // body served with a 2xx status; that null is returned without being cached.
                val decodedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                val imageBitmap = decodedBitmap?.asImageBitmap()
                if (imageBitmap != null) {
                    bitmapCache[imageUrl] = imageBitmap
                }
                return imageBitmap
            }
        } catch (e: Exception) {
            // Network, decoding, or timeout handled gracefully to preserve UI state.
        }
        return null
    }

    /**
     * Fetches flight routing metadata (Origin/Destination) from ADSBDB.com via callsign lookup.
     * Includes offline local resolution for common Vieques Air Link, Coast Guard and Tradewind callsigns.
     */
    fun fetchRouteInfo(callsign: String?): FlightRouteInfo? {
        // Trimming and uppercasing first make " val12 " and "VAL12" share one cache entry and
        // match the prefix checks below; a null or blank callsign returns null and caches nothing.
        val cleanCs = callsign?.trim()?.uppercase()
        if (cleanCs.isNullOrEmpty()) return null

        // Check cache first
        if (routeCache.containsKey(cleanCs)) {
            // Also reached for stored nulls, so an earlier failed lookup returns null without a
            // new request.
            return routeCache[cleanCs]
        }

        // Offline/Instant Resolution Shortcuts for Vieques Air Link (VAL/VALxxx) and Coast Guard
        if (cleanCs.startsWith("VAL")) {
            // This is a prefix match only, so any callsign starting with VAL, such as VAL42, gets
            // this fixed route with no network call and is cached like a fetched result.
            val fallback = FlightRouteInfo(
                callsign = cleanCs,
                originIata = "RVR",
                originName = "José Aponte de la Torre (Ceiba)",
                destinationIata = "VQS",
                destinationName = "Antonio Rivera Rodríguez (Vieques)",
                airlineName = "Vieques Air Link"
            )
            routeCache[cleanCs] = fallback
            return fallback
        }
        if (cleanCs.startsWith("RESCU") || cleanCs.startsWith("CGRD")) {
            // SAR is stored in the destination code slot here, with a patrol area as its name
            // rather than an airport.
            val cgFallback = FlightRouteInfo(
                callsign = cleanCs,
                originIata = "BQN",
                originName = "USCG Air Station Borinquen",
                destinationIata = "SAR",
                destinationName = "Caribbean Maritime Patrol",
                airlineName = "U.S. Coast Guard"
            )
            routeCache[cleanCs] = cgFallback
            return cgFallback
        }
        if (cleanCs.startsWith("GPD")) {
            val tradewindFallback = FlightRouteInfo(
                callsign = cleanCs,
                originIata = "SJU",
                originName = "Luis Muñoz Marín Intl (San Juan)",
                destinationIata = "SBH",
                destinationName = "Gustaf III (St. Barthélemy)",
                airlineName = "Tradewind Aviation"
            )
            routeCache[cleanCs] = tradewindFallback
            return tradewindFallback
        }

        // Fetch active route via ADSBDB Public API
        try {
            val endpoint = "https://api.adsbdb.com/v0/callsign/$cleanCs"
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 2800
            conn.readTimeout = 3200
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "GalmevelRadar/1.0")

            if (conn.responseCode in 200..299) {
                val response = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val parsedRoute = parseAdsbdbRouteJson(cleanCs, response)
                // The parse result is cached even when it is null, so a 2xx response without a
                // usable route is remembered as a miss, the same as a failed request.
                routeCache[cleanCs] = parsedRoute
                return parsedRoute
            }
        } catch (e: Exception) {
            // Parse or API timeout handled safely.
        }

        // Cache negative result
        routeCache[cleanCs] = null
        return null
    }

    /**
     * Reads only the first entry of the photos array, and each URL falls back to the other: with
     * only thumbnail.src = a, both URLs become a, and with only thumbnail_large.src = b, both
     * become b. A missing photographer or link gets a fixed site default, and a structural
     * mismatch, such as photos not being an array, throws inside the try and yields null.
     */
    internal fun parsePlanespottersJson(rawJson: String): AircraftPhotoMetadata? {
        return try {
            val root = json.parseToJsonElement(rawJson).jsonObject
            val photoArray = root["photos"]?.jsonArray ?: return null
            if (photoArray.isEmpty()) return null

            val firstPhoto = photoArray.first().jsonObject
            
            val thumbnailObj = firstPhoto["thumbnail"] as? JsonObject
            val thumbnailLargeObj = firstPhoto["thumbnail_large"] as? JsonObject
            
            val thumbSrc = (thumbnailObj?.get("src") as? JsonPrimitive)?.contentOrNull
            val thumbLargeSrc = (thumbnailLargeObj?.get("src") as? JsonPrimitive)?.contentOrNull ?: thumbSrc

            // After this check at least one of the two values is non-null, so neither !! in the
            // constructor below can throw.
            if (thumbSrc.isNullOrBlank() && thumbLargeSrc.isNullOrBlank()) return null

            val photographer = (firstPhoto["photographer"] as? JsonPrimitive)?.contentOrNull ?: "Planespotters.net"
            val link = (firstPhoto["link"] as? JsonPrimitive)?.contentOrNull ?: "https://www.planespotters.net"

            AircraftPhotoMetadata(
                thumbnailUrl = thumbSrc ?: thumbLargeSrc!!,
                largeUrl = thumbLargeSrc ?: thumbSrc!!,
                photographer = photographer,
                pageLink = link
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Expects response.flightroute, and a missing level returns null while a non-object value
     * throws and is caught as null. Codes prefer iata_code and then icao_code, and names prefer
     * municipality and then name, so iata_code null with icao_code "TJSJ" yields "TJSJ". The
     * callsign argument is stored as given, not anything read from the body.
     */
    internal fun parseAdsbdbRouteJson(callsign: String, rawJson: String): FlightRouteInfo? {
        return try {
            val root = json.parseToJsonElement(rawJson).jsonObject
            val response = root["response"]?.jsonObject ?: return null
            val flightRoute = response["flightroute"]?.jsonObject ?: return null

            val originObj = flightRoute["origin"] as? JsonObject
            val destObj = flightRoute["destination"] as? JsonObject
            val airlineObj = flightRoute["airline"] as? JsonObject

            val originIata = (originObj?.get("iata_code") as? JsonPrimitive)?.contentOrNull
                ?: (originObj?.get("icao_code") as? JsonPrimitive)?.contentOrNull
            val originName = (originObj?.get("municipality") as? JsonPrimitive)?.contentOrNull
                ?: (originObj?.get("name") as? JsonPrimitive)?.contentOrNull

            val destIata = (destObj?.get("iata_code") as? JsonPrimitive)?.contentOrNull
                ?: (destObj?.get("icao_code") as? JsonPrimitive)?.contentOrNull
            val destName = (destObj?.get("municipality") as? JsonPrimitive)?.contentOrNull
                ?: (destObj?.get("name") as? JsonPrimitive)?.contentOrNull

            val airlineName = (airlineObj?.get("name") as? JsonPrimitive)?.contentOrNull

            // Only both codes blank rejects the route; one known end is enough to keep it.
            if (originIata.isNullOrBlank() && destIata.isNullOrBlank()) return null

            FlightRouteInfo(
                callsign = callsign,
                originIata = originIata,
                originName = originName,
                destinationIata = destIata,
                destinationName = destName,
                airlineName = airlineName
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Fetches the recent trajectory path for an aircraft hex.
     * Tries the FlightRadar24 feed and clickhandler first (which also enrich the route and photo caches),
     * then falls back to the OpenSky-Network public API.
     */
    fun fetchHistoricalTrailAndRoute(
        hex: String,
        callsign: String?,
        registration: String?,
        lat: Double,
        lon: Double
    ): List<Pair<Double, Double>> {
        val lowerHex = hex.trim().lowercase()
        // Kept so that, if every source below fails, the older trail is returned at the end rather
        // than lost; only a trail of 8 or more points skips the refresh, so 2 to 7 points still
        // trigger all three passes and their route and photo writes.
        val cachedTrail = trailCache[lowerHex]
        // Return cached trail if detailed enough. Otherwise proceed to refresh and enrich routes/photos.
        if (cachedTrail != null && cachedTrail.size >= 8) {
            return cachedTrail
        }

        // Sent on all three requests in this method, instead of the app agent string that the
        // other fetch methods in this class send.
        val browserUA = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36"

        // --- PASS 1: FLIGHTRADAR24 CLOUD FEED (Surrounding Aircraft Resolution) ---
        // Resolves internal FR24 flight ID along with baseline route codes.
        var fr24FlightId: String? = null
        // Airport codes taken from the matched feed row; they fill a route only when the
        // clickhandler pass is skipped or its own codes are blank.
        var fr24FallbackOrigin: String? = null
        var fr24FallbackDest: String? = null
        try {
            // The query box reaches 1.25 degrees each way from the position, is clamped to ±89.9
            // and ±179.9, and is formatted with Locale.US so the decimal separator is always a
            // dot; lat 18.10 and lon -65.40 give bounds=19.35,16.85,-66.65,-64.15.
            val latMax = String.format(Locale.US, "%.2f", (lat + 1.25).coerceIn(-89.9, 89.9))
            val latMin = String.format(Locale.US, "%.2f", (lat - 1.25).coerceIn(-89.9, 89.9))
            val lonMin = String.format(Locale.US, "%.2f", (lon - 1.25).coerceIn(-179.9, 179.9))
            val lonMax = String.format(Locale.US, "%.2f", (lon + 1.25).coerceIn(-179.9, 179.9))

            val feedEndpoint = "https://data-cloud.flightradar24.com/zones/fcgi/feed.js?" +
                    "bounds=$latMax,$latMin,$lonMin,$lonMax" +
                    "&faa=1&satellite=1&mlat=1&flarm=1&adsb=1&gnd=0&air=1&vehicles=0&estimated=1&maxage=14400&gliders=1&stats=0"

            val feedConn = URL(feedEndpoint).openConnection() as HttpURLConnection
            feedConn.requestMethod = "GET"
            feedConn.connectTimeout = 3000
            feedConn.readTimeout = 3500
            feedConn.setRequestProperty("User-Agent", browserUA)
            feedConn.setRequestProperty("Accept", "application/json")

            if (feedConn.responseCode in 200..299) {
                val response = feedConn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val root = json.parseToJsonElement(response).jsonObject
                // Each top-level key is taken as a flight ID and its value as a row array;
                // non-array values and rows shorter than 14 elements are skipped, and index 16
                // uses getOrNull so a 14- or 15-element row just has no callsign.
                for ((flightId, infoElem) in root) {
                    val infoArr = infoElem as? JsonArray ?: continue
                    if (infoArr.size < 14) continue

                    // A row with no string at index 0 is skipped entirely, while the registration
                    // and callsign columns may be null.
                    val flightHex = infoArr.getOrNull(0)?.let { (it as? JsonPrimitive)?.contentOrNull }?.trim() ?: continue
                    val flightReg = infoArr.getOrNull(9)?.let { (it as? JsonPrimitive)?.contentOrNull }?.trim()
                    val flightCallsign = infoArr.getOrNull(16)?.let { (it as? JsonPrimitive)?.contentOrNull }?.trim()

                    // Any one of the three matches is enough, and blank inputs are never compared,
                    // so a blank registration cannot match rows whose registration is also empty;
                    // the loop stops at the first match, so object order decides between two
                    // matching rows.
                    val isMatch = flightHex.equals(lowerHex, ignoreCase = true) || 
                                  (!registration.isNullOrBlank() && flightReg.equals(registration.trim(), ignoreCase = true)) ||
                                  (!callsign.isNullOrBlank() && flightCallsign.equals(callsign.trim(), ignoreCase = true))

                    if (isMatch) {
                        fr24FlightId = flightId
                        fr24FallbackOrigin = infoArr.getOrNull(11)?.let { (it as? JsonPrimitive)?.contentOrNull }
                        fr24FallbackDest = infoArr.getOrNull(12)?.let { (it as? JsonPrimitive)?.contentOrNull }
                        
                        // Treat blank airport codes as missing
                        if (fr24FallbackOrigin.isNullOrBlank()) fr24FallbackOrigin = null
                        if (fr24FallbackDest.isNullOrBlank()) fr24FallbackDest = null
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Fallback to OpenSky gracefully
        }

        // --- PASS 2: FLIGHTRADAR24 CLICKHANDLER FETCH (Routes, Photo & Trail) ---
        if (!fr24FlightId.isNullOrBlank()) {
            try {
                // Runs only when the feed produced a flight ID; otherwise the else branch below
                // builds a route from the feed codes alone.
                val clickEndpoint = "https://data-live.flightradar24.com/clickhandler/?version=1.5&flight=$fr24FlightId"
                val clickConn = URL(clickEndpoint).openConnection() as HttpURLConnection
                clickConn.requestMethod = "GET"
                clickConn.connectTimeout = 3200
                clickConn.readTimeout = 4000
                clickConn.setRequestProperty("User-Agent", browserUA)
                clickConn.setRequestProperty("Accept", "application/json")

                if (clickConn.responseCode in 200..299) {
                    val response = clickConn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val root = json.parseToJsonElement(response).jsonObject

                    // 1. Extract accurate Routes & Airports (with fallback logic)
                    val airportObj = root["airport"] as? JsonObject
                    val originObj = airportObj?.get("origin") as? JsonObject
                    val destObj = airportObj?.get("destination") as? JsonObject

                    val originCodeObj = originObj?.get("code") as? JsonObject
                    val destCodeObj = destObj?.get("code") as? JsonObject

                    val originPosObj = originObj?.get("position") as? JsonObject
                    val destPosObj = destObj?.get("position") as? JsonObject

                    val originRegionObj = originPosObj?.get("region") as? JsonObject
                    val destRegionObj = destPosObj?.get("region") as? JsonObject

                    // Each code takes the first non-blank of iata, icao and then the feed value,
                    // so iata "" with icao "TJSJ" gives "TJSJ", and with both absent the feed
                    // column is used.
                    val finalOriginIata = (originCodeObj?.get("iata") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                        ?: (originCodeObj?.get("icao") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                        ?: fr24FallbackOrigin
                        
                    val finalDestIata = (destCodeObj?.get("iata") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                        ?: (destCodeObj?.get("icao") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                        ?: fr24FallbackDest

                    // Names prefer region.city over the airport name and stay null when both are
                    // blank, unlike the else branch, which reuses the code as the name.
                    val finalOriginName = (originRegionObj?.get("city") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                        ?: (originObj?.get("name") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                        
                    val finalDestName = (destRegionObj?.get("city") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                        ?: (destObj?.get("name") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

                    // Non-numeric or missing coordinates become null rather than failing the whole
                    // parse.
                    val originLat = (originPosObj?.get("latitude") as? JsonPrimitive)?.doubleOrNull
                    val originLon = (originPosObj?.get("longitude") as? JsonPrimitive)?.doubleOrNull
                    val destLat = (destPosObj?.get("latitude") as? JsonPrimitive)?.doubleOrNull
                    val destLon = (destPosObj?.get("longitude") as? JsonPrimitive)?.doubleOrNull

                    val airlineObj = root["airline"] as? JsonObject
                    val airlineName = (airlineObj?.get("name") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

                    if (!finalOriginIata.isNullOrBlank() || !finalDestIata.isNullOrBlank()) {
                        // Without a callsign the hex stands in, so hex "a1b2c3" gives "A1B2C3",
                        // and both cache keys below are then the same.
                        val finalCallsign = callsign?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: lowerHex.uppercase()
                        val enrichedRoute = FlightRouteInfo(
                            callsign = finalCallsign,
                            originIata = finalOriginIata,
                            originName = finalOriginName,
                            destinationIata = finalDestIata,
                            destinationName = finalDestName,
                            airlineName = airlineName,
                            originLat = originLat,
                            originLon = originLon,
                            destinationLat = destLat,
                            destinationLon = destLon
                        )
                        // Overwrites any earlier entry under these keys, including a cached null
                        // or a fixed route written by fetchRouteInfo.
                        routeCache[finalCallsign] = enrichedRoute
                        routeCache[lowerHex.uppercase()] = enrichedRoute
                    }

                    // 2. Extract JetPhotos Photo Cache payload
                    if (photoMetaCache[lowerHex] == null) {
                        // Runs when the map holds no photo for this hex, whether it was never
                        // looked up or was stored as a miss, so an existing Planespotters result
                        // is never replaced; the medium array is used if present, else thumbnails,
                        // and the first entry's src fills both URLs.
                        val aircraftObj = root["aircraft"] as? JsonObject
                        val imagesObj = aircraftObj?.get("images") as? JsonObject
                        val mediumArr = imagesObj?.get("medium") as? JsonArray ?: imagesObj?.get("thumbnails") as? JsonArray
                        val firstPhoto = mediumArr?.firstOrNull() as? JsonObject
                        val src = (firstPhoto?.get("src") as? JsonPrimitive)?.contentOrNull
                        if (firstPhoto != null && !src.isNullOrBlank()) {
                            val photographer = (firstPhoto["copyright"] as? JsonPrimitive)?.contentOrNull ?: "JetPhotos"
                            val link = (firstPhoto["link"] as? JsonPrimitive)?.contentOrNull ?: "https://www.jetphotos.com"
                            photoMetaCache[lowerHex] = AircraftPhotoMetadata(
                                thumbnailUrl = src,
                                largeUrl = src,
                                photographer = photographer,
                                pageLink = link
                            )
                        }
                    }

                    // 3. Extract FlightRadar24 trail path
                    val trailArr = root["trail"] as? JsonArray
                    if (!trailArr.isNullOrEmpty()) {
                        val fr24TrailPoints = ArrayList<Pair<Double, Double>>(trailArr.size)
                        // Points are collected in reverse of the feed's order.
                        for (idx in trailArr.indices.reversed()) {
                            // Entries without numeric lat and lng values, or outside ±90 and ±180,
                            // are dropped silently rather than ending the walk.
                            val pointObj = trailArr[idx] as? JsonObject ?: continue
                            val pLat = (pointObj["lat"] as? JsonPrimitive)?.doubleOrNull ?: continue
                            val pLon = (pointObj["lng"] as? JsonPrimitive)?.doubleOrNull ?: continue
                            if (pLat in -90.0..90.0 && pLon in -180.0..180.0) {
                                fr24TrailPoints.add(pLat to pLon)
                            }
                        }
                        // Fewer than two valid points caches nothing and falls through to OpenSky;
                        // a trail of two or more returns here, before OpenSky is contacted.
                        if (fr24TrailPoints.size >= 2) {
                            trailCache[lowerHex] = fr24TrailPoints
                            return fr24TrailPoints
                        }
                    }
                }
            } catch (e: Exception) {
                // Fallback gracefully to OpenSky trails
            }
        } else {
            // Even if Clickhandler wasn't resolved, apply FR24 fallback airport codes if available!
            if (!fr24FallbackOrigin.isNullOrBlank() || !fr24FallbackDest.isNullOrBlank()) {
                // The feed row carries only codes, so each code is also used as its airport name
                // and the airline stays null.
                val finalCallsign = callsign?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: lowerHex.uppercase()
                val basicRoute = FlightRouteInfo(
                    callsign = finalCallsign,
                    originIata = fr24FallbackOrigin,
                    originName = fr24FallbackOrigin,
                    destinationIata = fr24FallbackDest,
                    destinationName = fr24FallbackDest,
                    airlineName = null
                )
                routeCache[finalCallsign] = basicRoute
                routeCache[lowerHex.uppercase()] = basicRoute
            }
        }

        // --- PASS 3: OPENSKY-NETWORK HISTORICAL PATH FALLBACK ---
        try {
            // Reached whenever the FlightRadar24 passes produced no trail of two or more points;
            // only the path array of the response is read.
            val historyEndpoint = "https://opensky-network.org/api/tracks/all?icao24=$lowerHex&time=0"
            val connection = URL(historyEndpoint).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 3000
            connection.readTimeout = 3500
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", browserUA)

            if (connection.responseCode in 200..299) {
                val response = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val root = json.parseToJsonElement(response).jsonObject
                // A response without a path key returns the trail found at the start, or an empty
                // list, without caching anything.
                val pathArr = root["path"]?.jsonArray ?: return cachedTrail ?: emptyList()
                if (pathArr.isNotEmpty()) {
                    val trailPoints = ArrayList<Pair<Double, Double>>(pathArr.size)
                    for (pointElem in pathArr) {
                        val pointArr = pointElem as? JsonArray ?: continue
                        // Elements 1 and 2 of each entry are read as latitude and longitude;
                        // unlike the FlightRadar24 trail, the points keep the response order.
                        val pLat = (pointArr.getOrNull(1) as? JsonPrimitive)?.doubleOrNull ?: continue
                        val pLon = (pointArr.getOrNull(2) as? JsonPrimitive)?.doubleOrNull ?: continue
                        if (pLat in -90.0..90.0 && pLon in -180.0..180.0) {
                            trailPoints.add(pLat to pLon)
                        }
                    }
                    if (trailPoints.size >= 2) {
                        trailCache[lowerHex] = trailPoints
                        return trailPoints
                    }
                }
            } else connection.disconnect()
        } catch (e: Exception) {
            // Silently ignore outages
        }
        
        // Every failing path ends here with the trail found at the start, which may have fewer
        // than 8 points, or with an empty list.
        return cachedTrail ?: emptyList()
    }
}
