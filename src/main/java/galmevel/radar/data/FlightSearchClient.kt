/*
 * Finds an aircraft from free text such as a flight number, a registration or a transponder hex
 * code, and turns a found aircraft into route-progress and ETA telemetry. searchGlobalAircraft
 * expands the query into candidate callsigns with expandFlightQueryToCallsigns. It checks the
 * caller's local aircraft list first, then asks the public adsb.lol and airplanes.live endpoints
 * by callsign, registration and hex, stopping at the first hit. The companion object holds static
 * airline and airport tables; computeTrackedFlightTelemetry resolves origin and destination from
 * them or from route coordinates, with inferred or nearest-airport fallbacks. Every endpoint
 * request blocks the calling thread until it answers or times out.
 */
package galmevel.radar.data

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import galmevel.radar.domain.AcousticPhysics
import galmevel.radar.domain.FlightRouteInfo
import galmevel.radar.domain.ObserverLocation
import galmevel.radar.domain.RawAircraftState

/**
 * Has no fields; its only shared data is the read-only lookup tables in the companion object.
 */
class FlightSearchClient {

    /**
     * Tries sources in a fixed order (local list, callsign endpoints, registration, unchanged
     * registration, hex) and returns the first aircraft found, or null when the trimmed query is
     * blank or nothing matches.
     */
    fun searchGlobalAircraft(rawQuery: String, localAirborne: List<RawAircraftState>): RawAircraftState? {
        val query = rawQuery.trim().uppercase()
        if (query.isBlank()) return null

        // The candidates come back in insertion order with duplicates removed, e.g. "B6 123" gives
        // [JBU123, B6123], so the ICAO form is tried first.
        val callsignsToTry = expandFlightQueryToCallsigns(query)
        // Spaces and dashes are removed so "N-123AB" can be compared with registrations whose
        // dashes are also stripped below.
        val queryCompact = query.replace(" ", "").replace("-", "")

        // 1. Check local aircraft first
        localAirborne.firstOrNull { ac ->
            val acCallsign = ac.callsign?.uppercase()?.trim() ?: ""
            // Dashes are dropped here too, so both sides of the registration comparison are in the
            // same compact form.
            val acReg = ac.registration?.uppercase()?.replace("-", "")?.trim() ?: ""
            val acHex = ac.hex.uppercase().trim()

            // A local aircraft matches on an exact candidate callsign, on callsign, registration
            // or hex equal to the compact query, or on a one-letter suffix difference.
            callsignsToTry.contains(acCallsign) ||
            acCallsign == queryCompact || acReg == queryCompact || acHex == queryCompact ||
            (acCallsign.isNotEmpty() && callsignsToTry.any {
                // Only a trailing letter may differ: JBU123A is JBU123, but JBU1234 is not JBU123.
                val (longer, shorter) = if (acCallsign.length > it.length) acCallsign to it else it to acCallsign
                // The check works in both directions: a query of JBU123A also matches a local
                // aircraft broadcasting JBU123.
                longer.length == shorter.length + 1 && longer.startsWith(shorter) && shorter.last().isDigit() && longer.last().isLetter()
            })
        }?.let { return it }

        // 2. Global API fetch around the world for ANY flight/aircraft
        // Try searching by callsign (e.g. VL2320, CPA808, AF447, N12345)
        for (callsign in callsignsToTry) {
            // Each candidate can cost two requests; airplanes.live is asked only when adsb.lol
            // yields null, which covers errors, non-2xx replies and empty results alike.
            val foundGlobal = fetchFromGlobalEndpoint("https://api.adsb.lol/v2/callsign/$callsign") ?: 
                              fetchFromGlobalEndpoint("https://api.airplanes.live/v2/callsign/$callsign")
            if (foundGlobal != null) return foundGlobal
        }

        // Try searching by registration
        val regFound = fetchFromGlobalEndpoint("https://api.adsb.lol/v2/reg/$queryCompact") ?:
                       fetchFromGlobalEndpoint("https://api.airplanes.live/v2/reg/$queryCompact")
        // The registration lookup uses the compact form, so "N-123AB" is sent as N123AB.
        if (regFound != null) return regFound

        // If query had no dashes, try the registration as entered
        if (!query.contains("-")) {
            // With no dashes, query differs from queryCompact only by any spaces it still holds.
            // Only adsb.lol is tried in this step.
            fetchFromGlobalEndpoint("https://api.adsb.lol/v2/reg/$query")?.let { return it }
        }

        // Try ICAO transponder hex code
        if (queryCompact.length == 6 && queryCompact.all { it in '0'..'9' || it in 'A'..'F' }) {
            // The endpoints are given the hex in lower case, e.g. "A1B2C3" becomes "a1b2c3".
            fetchFromGlobalEndpoint("https://api.adsb.lol/v2/hex/${queryCompact.lowercase()}")?.let { return it }
            fetchFromGlobalEndpoint("https://api.airplanes.live/v2/hex/${queryCompact.lowercase()}")?.let { return it }
        }

        // Null means every local and remote attempt came up empty.
        return null
    }

    /**
     * Returns only the first aircraft parsed from a 2xx body. It returns null for any other
     * status, for an empty parse result or for any exception, so the caller can fall through to
     * the next endpoint.
     */
    private fun fetchFromGlobalEndpoint(urlStr: String): RawAircraftState? {
        return try {
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // Connecting may take up to 3.5 s, and each read up to 4 s, before an exception turns
            // the call into null.
            conn.connectTimeout = 3500
            conn.readTimeout = 4000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "GalmevelRadar/2.0 (Android; GlobalFlightFinder)")

            val code = conn.responseCode
            if (code in 200..299) {
                // use closes the reader after the whole body is read as one string.
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val parsed = AdsbParser.parseV2Response(body)
                parsed.firstOrNull()
            } else { conn.disconnect(); null }
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        /**
         * Keys are looked up with the first regex group of expandFlightQueryToCallsigns. A key is
         * reachable only as two letters or digits, or as 2–10 letters; "SUNCOUNTRY", at ten
         * letters, is at that limit.
         */
        private val IATA_TO_ICAO_AIRLINES = mapOf(
            "AA" to "AAL", "AMERICAN" to "AAL",
            "B6" to "JBU", "JETBLUE" to "JBU",
            "DL" to "DAL", "DELTA" to "DAL",
            "UA" to "UAL", "UNITED" to "UAL",
            "WN" to "SWA", "SOUTHWEST" to "SWA",
            "NK" to "NKS", "SPIRIT" to "NKS",
            "F9" to "FFT", "FRONTIER" to "FFT",
            "AS" to "ASA", "ALASKA" to "ASA",
            "9K" to "KAP", "CAPEAIR" to "KAP", "CAPE" to "KAP",
            "IB" to "IBE", "IBERIA" to "IBE",
            "BA" to "BAW", "BRITISH" to "BAW",
            "CM" to "CMP", "COPA" to "CMP",
            "AV" to "AVA", "AVIANCA" to "AVA",
            "AC" to "ACA",
            "SY" to "SCX", "SUNCOUNTRY" to "SCX",
            "3M" to "SIL", "SILVER" to "SIL", // Silver Airways
            "TJ" to "GPD", "TRADEWIND" to "GPD", // TradeWind/Caribbean
            "VIEQUES" to "VAL",
            "FX" to "FDX", "FEDEX" to "FDX", // FedEx Express Cargo
            "5X" to "UPS", "UPS" to "UPS", // UPS Cargo
            "5Y" to "GTI", "ATLAS" to "GTI" // Atlas Air Cargo
        )

        /**
         * Keyed by IATA through associateBy. RVR and NRR share the ICAO code TJRV, so an ICAO
         * search for TJRV finds the RVR entry first.
         */
        val AIRPORT_DIRECTORY: Map<String, AirportCoordinate> = listOf(
            // Puerto Rico & Caribbean
            AirportCoordinate("SJU", "TJSJ", "San Juan Luis Muñoz Marín", 18.4394, -66.0018),
            AirportCoordinate("RVR", "TJRV", "Ceiba José Aponte de la Torre", 18.2453, -65.6434),
            AirportCoordinate("NRR", "TJRV", "Ceiba José Aponte de la Torre", 18.2453, -65.6434),
            AirportCoordinate("VQS", "TJVQ", "Vieques Antonio Rivera Rodríguez", 18.1348, -65.4936),
            AirportCoordinate("CPX", "TJCP", "Culebra Benjamín Rivera Noriega", 18.3133, -65.3043),
            AirportCoordinate("SIG", "TJIG", "San Juan Isla Grande", 18.4568, -66.0982),
            AirportCoordinate("BQN", "TJBQ", "Aguadilla Rafael Hernández", 18.4949, -67.1294),
            AirportCoordinate("PSE", "TJPS", "Ponce Mercedita", 18.0083, -66.5630),
            AirportCoordinate("MAZ", "TJMZ", "Mayagüez Eugenio María de Hostos", 18.2557, -67.1485),
            AirportCoordinate("STT", "TIST", "St. Thomas Cyril E. King", 18.3373, -64.9734),
            AirportCoordinate("STX", "TISX", "St. Croix Henry E. Rohlsen", 17.7019, -64.7986),
            AirportCoordinate("SXM", "TNCM", "St. Maarten Princess Juliana", 18.0410, -63.1089),
            AirportCoordinate("SBH", "TFFJ", "St. Barthélemy Gustaf III", 17.9044, -62.8436),
            AirportCoordinate("EIS", "TUPJ", "Tortola Beef Island", 18.4448, -64.5430),
            AirportCoordinate("SDQ", "MDSD", "Santo Domingo Las Américas", 18.4297, -69.6689),
            AirportCoordinate("PUJ", "MDPC", "Punta Cana Intl", 18.5674, -68.3634),

            // Florida & Southeast US
            AirportCoordinate("MIA", "KMIA", "Miami Intl", 25.7959, -80.2870),
            AirportCoordinate("FLL", "KFLL", "Fort Lauderdale-Hollywood", 26.0726, -80.1527),
            AirportCoordinate("PBI", "KPBI", "Palm Beach Intl", 26.6832, -80.0956),
            AirportCoordinate("MCO", "KMCO", "Orlando Intl", 28.4312, -81.3081),
            AirportCoordinate("TPA", "KTPA", "Tampa Intl", 27.9755, -82.5332),

            // Northeast US
            AirportCoordinate("JFK", "KJFK", "New York JFK", 40.6413, -73.7781),
            AirportCoordinate("EWR", "KEWR", "Newark Liberty Intl", 40.6895, -74.1745),
            AirportCoordinate("LGA", "KLGA", "New York LaGuardia", 40.7769, -73.8740),
            AirportCoordinate("BOS", "KBOS", "Boston Logan Intl", 42.3656, -71.0096),
            AirportCoordinate("BDL", "KBDL", "Hartford Bradley Intl", 41.9389, -72.6832),
            AirportCoordinate("PHL", "KPHL", "Philadelphia Intl", 39.8744, -75.2424),
            AirportCoordinate("BWI", "KBWI", "Baltimore/Washington", 39.1754, -76.6684),
            AirportCoordinate("IAD", "KIAD", "Washington Dulles", 38.9531, -77.4565),
            AirportCoordinate("DCA", "KDCA", "Washington Reagan National", 38.8512, -77.0402),

            // Southeast US
            AirportCoordinate("RDU", "KRDU", "Raleigh-Durham", 35.8776, -78.7875),
            AirportCoordinate("CLT", "KCLT", "Charlotte Douglas Intl", 35.2140, -80.9431),
            AirportCoordinate("ATL", "KATL", "Atlanta Hartsfield-Jackson", 33.6407, -84.4277),
            AirportCoordinate("BNA", "KBNA", "Nashville Intl", 36.1245, -86.6782),
            AirportCoordinate("MSY", "KMSY", "New Orleans Louis Armstrong", 29.9934, -90.2580),

            // Midwest US
            AirportCoordinate("ORD", "KORD", "Chicago O'Hare", 41.9742, -87.9073),
            AirportCoordinate("MDW", "KMDW", "Chicago Midway", 41.7868, -87.7522),
            AirportCoordinate("DTW", "KDTW", "Detroit Metro", 42.2124, -83.3534),
            AirportCoordinate("MSP", "KMSP", "Minneapolis-St. Paul", 44.8848, -93.2223),

            // Texas & Central US
            AirportCoordinate("DFW", "KDFW", "Dallas/Fort Worth", 32.8998, -97.0403),
            AirportCoordinate("AUS", "KAUS", "Austin-Bergstrom Intl", 30.1945, -97.6699),
            AirportCoordinate("IAH", "KIAH", "Houston George Bush", 29.9902, -95.3368),
            AirportCoordinate("DEN", "KDEN", "Denver Intl", 39.8561, -104.6737),
            AirportCoordinate("SLC", "KSLC", "Salt Lake City Intl", 40.7884, -111.9778),

            // Southwest & West US
            AirportCoordinate("PHX", "KPHX", "Phoenix Sky Harbor", 33.4343, -112.0116),
            AirportCoordinate("LAS", "KLAS", "Las Vegas Harry Reid", 36.0840, -115.1537),
            AirportCoordinate("LAX", "KLAX", "Los Angeles Intl", 33.9416, -118.4085),
            AirportCoordinate("SAN", "KSAN", "San Diego Intl", 32.7338, -117.1933),
            AirportCoordinate("SFO", "KSFO", "San Francisco Intl", 37.6213, -122.3790),
            AirportCoordinate("PDX", "KPDX", "Portland Intl", 45.5898, -122.5951),
            AirportCoordinate("SEA", "KSEA", "Seattle-Tacoma", 47.4502, -122.3088),

            // Alaska & Hawaii
            AirportCoordinate("ANC", "PANC", "Anchorage Ted Stevens", 61.1743, -149.9962),
            AirportCoordinate("HNL", "PHNL", "Honolulu Daniel K. Inouye", 21.3187, -157.9224),

            // Canada
            AirportCoordinate("YYZ", "CYYZ", "Toronto Pearson", 43.6777, -79.6248),
            AirportCoordinate("YVR", "CYVR", "Vancouver Intl", 49.1947, -123.1792),

            // Mexico, Central & South America
            AirportCoordinate("MEX", "MMMX", "Mexico City Benito Juárez", 19.4363, -99.0721),
            AirportCoordinate("PTY", "MPTO", "Panama City Tocumen", 9.0714, -79.3835),
            AirportCoordinate("BOG", "SKBO", "Bogotá El Dorado", 4.7016, -74.1469),
            AirportCoordinate("GRU", "SBGR", "São Paulo Guarulhos", -23.4356, -46.4731),

            // Europe
            AirportCoordinate("LHR", "EGLL", "London Heathrow", 51.4700, -0.4543),
            AirportCoordinate("CDG", "LFPG", "Paris Charles de Gaulle", 49.0097, 2.5479),
            AirportCoordinate("AMS", "EHAM", "Amsterdam Schiphol", 52.3105, 4.7683),
            AirportCoordinate("FRA", "EDDF", "Frankfurt Main", 50.0379, 8.5622),
            AirportCoordinate("MAD", "LEMD", "Madrid-Barajas", 40.4983, -3.5676),
            AirportCoordinate("ZRH", "LSZH", "Zurich Airport", 47.4582, 8.5555),
            AirportCoordinate("FCO", "LIRF", "Rome Fiumicino", 41.8003, 12.2389),

            // Asia & Oceania
            AirportCoordinate("DXB", "OMDB", "Dubai Intl", 25.2532, 55.3657),
            AirportCoordinate("HND", "RJTT", "Tokyo Haneda", 35.5494, 139.7798),
            AirportCoordinate("NRT", "RJAA", "Tokyo Narita", 35.7720, 140.3929),
            AirportCoordinate("ICN", "RKSI", "Seoul Incheon", 37.4602, 126.4407),
            AirportCoordinate("SIN", "WSSS", "Singapore Changi", 1.3644, 103.9915),
            AirportCoordinate("SYD", "YSSY", "Sydney Kingsford Smith", -33.9399, 151.1753)
        ).associateBy { it.iata }

        /**
         * Tries a direct IATA key first, then a linear scan by ICAO. "jfk" hits the key JFK, while
         * "kjfk" misses the key and is found by the scan. Null or blank input gives null.
         */
        fun resolveAirport(codeOrIcao: String?): AirportCoordinate? {
            if (codeOrIcao.isNullOrBlank()) return null
            val clean = codeOrIcao.trim().uppercase()
            return AIRPORT_DIRECTORY[clean] ?: AIRPORT_DIRECTORY.values.firstOrNull { 
                it.icao.equals(clean, ignoreCase = true) 
            }
        }

        /**
         * A directory entry wins. Otherwise a coordinate is built from the route only when
         * latitude, longitude and IATA are all present. The IATA code is reused as ICAO, and a
         * blank name falls back to the IATA code.
         */
        fun resolveOriginAirport(routeInfo: FlightRouteInfo?): AirportCoordinate? {
            routeInfo ?: return null
            return resolveAirport(routeInfo.originIata) ?: run {
                if (routeInfo.originLat != null && routeInfo.originLon != null && !routeInfo.originIata.isNullOrBlank()) {
                    AirportCoordinate(
                        iata = routeInfo.originIata,
                        icao = routeInfo.originIata,
                        name = routeInfo.originName?.takeIf { it.isNotBlank() } ?: routeInfo.originIata,
                        lat = routeInfo.originLat,
                        lon = routeInfo.originLon
                    )
                } else null
            }
        }

        /**
         * Same rules as the origin, applied to the destination fields of the route.
         */
        fun resolveDestinationAirport(routeInfo: FlightRouteInfo?): AirportCoordinate? {
            routeInfo ?: return null
            return resolveAirport(routeInfo.destinationIata) ?: run {
                if (routeInfo.destinationLat != null && routeInfo.destinationLon != null && !routeInfo.destinationIata.isNullOrBlank()) {
                    AirportCoordinate(
                        iata = routeInfo.destinationIata,
                        icao = routeInfo.destinationIata,
                        name = routeInfo.destinationName?.takeIf { it.isNotBlank() } ?: routeInfo.destinationIata,
                        lat = routeInfo.destinationLat,
                        lon = routeInfo.destinationLon
                    )
                } else null
            }
        }

        /**
         * Picks the directory airport with the smallest great-circle distance. The "LOC" entry at
         * the given point is reached only when the directory is empty.
         */
        fun findNearestAirport(lat: Double, lon: Double): AirportCoordinate {
            return AIRPORT_DIRECTORY.values.minByOrNull { ap ->
                AcousticPhysics.haversineMeters(lat, lon, ap.lat, ap.lon)
            } ?: AirportCoordinate("LOC", "KLOC", "Local Airspace", lat, lon)
        }

        /**
         * Returns a non-empty, ordered, duplicate-free list of callsigns to try.
         */
        fun expandFlightQueryToCallsigns(rawQuery: String): List<String> {
            val query = rawQuery.trim().uppercase()
            val queryCompact = query.replace(" ", "").replace("-", "")
            val expanded = mutableSetOf<String>()
            
            // Pattern: AA226 or VL-2320 or DL 8
            val pattern = Regex("^([A-Z]{2,10}|[A-Z0-9]{2})\\s*[-]?\\s*([0-9]{1,5}[A-Z]?)$")
            val match = pattern.find(query)
            if (match != null) {
                val airlineAlpha = match.groupValues[1]
                // Leading zeros are stripped, and an all-zero number becomes "0". "DL 0008" gives
                // flightNum "8" while group 2 keeps "0008".
                val flightNum = match.groupValues[2].trimStart('0').ifEmpty { "0" }
                
                // For "DL 0008" this adds DAL8 and DAL0008, then DL8 and DL0008. The compact query
                // DL0008 is a duplicate and is dropped by the set.
                val icao = IATA_TO_ICAO_AIRLINES[airlineAlpha]
                if (icao != null) {
                    expanded.add("$icao$flightNum")
                    expanded.add("$icao${match.groupValues[2]}")
                }
                expanded.add("$airlineAlpha$flightNum")
                expanded.add("$airlineAlpha${match.groupValues[2]}")
            }
            
            // The compact query is always added last, so unusual input such as a registration is
            // still tried as entered.
            expanded.add(queryCompact)
            return expanded.toList()
        }

        /**
         * Combines the aircraft position with resolved or fallback airports to produce distances,
         * a progress fraction, an ETA and a one-line status text.
         */
        fun computeTrackedFlightTelemetry(
            aircraft: RawAircraftState,
            routeInfo: FlightRouteInfo?,
            observer: ObserverLocation
        ): TrackedFlightTelemetry {
            // Without a known origin, a point 35 NM behind the aircraft stands in. This is still
            // null when the aircraft reports no track.
            val originAirport = resolveOriginAirport(routeInfo) ?: inferOriginFromTrack(aircraft)
            // The destination is never null: without route data it is the directory airport
            // nearest the observer.
            val destAirport = resolveDestinationAirport(routeInfo) ?: findNearestAirport(observer.lat, observer.lon)

            val distToDestMeters = AcousticPhysics.haversineMeters(aircraft.lat, aircraft.lon, destAirport.lat, destAirport.lon)
            // Both distances are converted from metres to nautical miles with the shared constant.
            val distToDestNm = distToDestMeters / AcousticPhysics.METERS_PER_NAUTICAL_MILE

            val distFromOriginMeters = originAirport?.let { 
                AcousticPhysics.haversineMeters(it.lat, it.lon, aircraft.lat, aircraft.lon) 
            }
            val distFromOriginNm = distFromOriginMeters?.let { it / AcousticPhysics.METERS_PER_NAUTICAL_MILE }

            // Compute progress fraction along the route
            val totalRouteNm = if (originAirport != null) {
                (distFromOriginNm ?: 0.0) + distToDestNm
            } else distToDestNm

            // With an origin and a route over 5 NM, progress is distance flown over total
            // distance, clamped to 0.03–0.99; 120 NM flown and 80 NM left gives 0.6. Otherwise it
            // is 1 − min(remaining/500, 0.95), so 250 NM left gives 0.5 and 600 NM left gives
            // 0.05.
            val progress = if (originAirport != null && totalRouteNm > 5.0) {
                ((distFromOriginNm ?: 0.0) / totalRouteNm).toFloat().coerceIn(0.03f, 0.99f)
            } else {
                // If origin unknown, compute progress based on distance remaining vs typical cruise radius
                (1.0 - (distToDestNm / 500.0).coerceIn(0.0, 0.95)).toFloat()
            }

            // Compute real ETA
            val effectiveSpeedKt = aircraft.groundSpeedKnots.coerceAtLeast(110.0)
            // Speed is floored at 110 kt, so a slow or stopped aircraft still gets a finite ETA.
            // 200 NM at 400 kt gives 30 minutes, and at 0 kt gives 109. The result is at least 1.
            val etaMinutes = ((distToDestNm / effectiveSpeedKt) * 60.0).roundToInt().coerceAtLeast(1)
            val etaMillis = System.currentTimeMillis() + (etaMinutes * 60_000L)
            // Formats the ETA in the device's default time zone with US AM/PM text, e.g. "3:07
            // PM".
            val etaTimeStr = SimpleDateFormat("h:mm a", Locale.US).format(Date(etaMillis))

            // The label falls back from callsign to registration to upper-case hex.
            val callsign = aircraft.callsign ?: aircraft.registration ?: aircraft.hex.uppercase()
            // An inferred origin counts as known here, so its placeholder code DEP can appear,
            // e.g. "DEP ━━✈️━━ SJU (42%)".
            val routeStr = if (originAirport != null) {
                "${originAirport.iata} ━━✈️━━ ${destAirport.iata} (${(progress * 100f).roundToInt()}%)"
            } else {
                "Inbound → ${destAirport.iata}"
            }

            // Example: "SJU ━━✈️━━ MIA (60%) · 80 NM to MIA · ETA 12m (3:07 PM)".
            val statusLine = "$routeStr · ${distToDestNm.roundToInt()} NM to ${destAirport.iata} · ETA ${etaMinutes}m ($etaTimeStr)"

            // queryText and resolvedCallsign both carry the same display label, not the user's
            // original query.
            return TrackedFlightTelemetry(
                queryText = callsign,
                resolvedCallsign = callsign,
                originAirport = originAirport,
                destinationAirport = destAirport,
                distanceRemainingNm = distToDestNm,
                distanceFromOriginNm = distFromOriginNm,
                routeProgressFraction = progress,
                etaMinutes = etaMinutes,
                etaClockFormatted = etaTimeStr,
                statusHeadline = statusLine
            )
        }

        /**
         * Returns null when the aircraft has no track. Otherwise it returns a flat-earth estimate
         * of a point behind the aircraft.
         */
        private fun inferOriginFromTrack(aircraft: RawAircraftState): AirportCoordinate? {
            val track = aircraft.trackDeg ?: return null
            // Project 35 NM backward along the inverse of flight track
            val inverseBearing = (180.0 + track) % 360.0
            val distNm = 35.0
            // Uses 60 NM per degree of latitude, so 35 NM is about 0.583°.
            val distDeg = distNm / 60.0
            val inverseRad = Math.toRadians(inverseBearing)
            
            val latRad = Math.toRadians(aircraft.lat)
            val deltaLat = distDeg * Math.cos(inverseRad)
            // Longitude degrees shrink with cos(latitude). The cosine is floored at 0.2 (about
            // 78.5°) to keep the offset bounded near the poles. At 18° latitude, going due east,
            // deltaLon ≈ 0.583 / 0.951 ≈ 0.613°.
            val deltaLon = (distDeg * Math.sin(inverseRad)) / (Math.cos(latRad).coerceAtLeast(0.2))

            // The placeholder codes DEP mark an inferred point rather than a real airport.
            return AirportCoordinate(
                iata = "DEP",
                icao = "DEP",
                name = "Departure Track",
                lat = aircraft.lat + deltaLat,
                lon = aircraft.lon + deltaLon
            )
        }
    }
}
