/*
 * Builds an aviation weather snapshot from the newest RainViewer radar frame and NOAA
 * aviationweather.gov METARs near an observer point. fetchWeatherSnapshot is the entry point. It
 * returns the cached snapshot until the observer moves, the radius grows or two minutes pass, and
 * it keeps its own 90-second cache for the radar frame. METARs build up in a concurrent map that
 * starts from a static table; each NOAA station overwrites the entry with its IATA key. The
 * station nearest the observer supplies the one-line summary.
 */
package galmevel.radar.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.cos
import kotlin.math.hypot

import org.json.JSONArray
import org.json.JSONObject

class WeatherClient {

    /**
     * Snapshot cache state is held in volatile fields, so each field's latest write is visible to
     * callers on other threads.
     */
    @Volatile private var cachedSnapshot: AviationWeatherSnapshot? = null
    @Volatile private var lastFetchMs = 0L
    @Volatile private var lastRadarFrameFetchMs = 0L
    /**
     * The initial frame has a blank path, so the blank-path check in fetchWeatherSnapshot forces a
     * network fetch on the first call.
     */
    @Volatile private var cachedRadarFrame = Triple("https://tilecache.rainviewer.com", "", 0L) // host, path, ts

    // last observer location used for the most recent fetch — lets the refresh
    // logic detect significant pans/zooms and re-query NOAA METARs automatically
    @Volatile private var lastObserverLat = Double.NaN
    @Volatile private var lastObserverLon = Double.NaN
    /**
     * Starts at 60 so the first range comparison has a baseline. The NaN observer fields already
     * force the first fetch.
     */
    @Volatile private var lastRadiusNm    = 60.0

    // accumulated METARs: seeded with all known static airports so they are always present in the
    // map even before the first NOAA fetch completes; NOAA data overwrites by IATA code each cycle
    private val accumulatedMetars = ConcurrentHashMap<String, AirportMetar>()

    /**
     * The defaults give a fixed observer point and a 60 nm radius when callers pass nothing.
     */
    fun fetchWeatherSnapshot(
        observerLat: Double     = 18.0815,
        observerLon: Double     = -65.7985,
        radiusNm: Double        = 60.0
    ): AviationWeatherSnapshot {
        val now = System.currentTimeMillis()
        val cached = cachedSnapshot
        // detect if the operator panned or zoomed significantly since the last fetch
        val locationChanged = lastObserverLat.isNaN() ||
                hypot(observerLat - lastObserverLat, observerLon - lastObserverLon) > 0.25
        // With a last radius of 60, only a radius above 81 counts as expanded. Shrinking the
        // radius never forces a refetch.
        val rangeExpanded = radiusNm > lastRadiusNm * 1.35

        if (cached != null && !locationChanged && !rangeExpanded && now - lastFetchMs < 120_000L) {
            return cached
        }

        val radarHost: String
        val radarPath: String
        val radarTs: Long

        // A frame is reused for 90 seconds only if its path is non-blank. A failed fetch stores a
        // blank path, so the next uncached call retries at once.
        if (now - lastRadarFrameFetchMs < 90_000L && cachedRadarFrame.second.isNotBlank()) {
            val c = cachedRadarFrame
            radarHost = c.first; radarPath = c.second; radarTs = c.third
        } else {
            val frame = fetchRainViewerRadarFrame()
            radarHost = frame.first; radarPath = frame.second; radarTs = frame.third
            cachedRadarFrame = frame
            lastRadarFrameFetchMs = now
        }

        val metars = fetchNoaaMetars(observerLat, observerLon, radiusNm)
        // The nearest station is found by plain degree distance without any longitude scaling.
        val sector = metars.values.minByOrNull {
            hypot(observerLat - it.lat, observerLon - it.lon)
        } ?: run {
            val coord = FlightSearchClient.findNearestAirport(observerLat, observerLon)
            AirportMetar(
                stationIcao    = coord.icao,
                iataCode       = coord.iata,
                name           = coord.name,
                lat            = coord.lat,
                lon            = coord.lon,
                flightCategory = "VFR",
                windDirDeg     = 80,
                windSpeedKt    = 10,
                windGustKt     = null,
                tempCelsius    = 24.0,
                visibilitySm   = 10.0,
                ceilingFeet    = 4500,
                rawMetar       = "${coord.icao} 08010KT 10SM FEW045 24/18 A3000"
            )
        }

        // Conversion truncates: 28.8 °C becomes 83.84 and then 83 °F.
        val tempF    = (sector.tempCelsius * 9 / 5 + 32).toInt()
        // Wind 80° at 13 kt formats as "080°@13kt". A speed of 0 gives "Calm", and gusts are left
        // out.
        val windStr  = if (sector.windSpeedKt > 0) "%03d°@%dkt".format(Locale.US, sector.windDirDeg, sector.windSpeedKt) else "Calm"
        // Example result: "SJU VFR · 83°F · Wind 080°@13kt".
        val sectorSummary = "${sector.iataCode} ${sector.flightCategory} · ${tempF}°F · Wind $windStr"

        val snapshot = AviationWeatherSnapshot(
            radarHost       = radarHost,
            radarPath       = radarPath,
            radarTimestampSec = radarTs,
            metarsByIata = metars,
            primarySummary  = sectorSummary
        )

        // The observer, radius and time are recorded only after the snapshot is built. The next
        // call's move and range checks compare against them.
        cachedSnapshot   = snapshot
        lastFetchMs      = now
        lastObserverLat  = observerLat
        lastObserverLon  = observerLon
        lastRadiusNm     = radiusNm

        return snapshot
    }

    /**
     * Reads the RainViewer index and takes the last entry of radar.past as the frame. Any failure
     * returns the default host with a blank path and timestamp 0, which the caller treats as
     * "retry".
     */
    private fun fetchRainViewerRadarFrame(): Triple<String, String, Long> {
        try {
            val conn = (URL("https://api.rainviewer.com/public/weather-maps.json")
                .openConnection() as HttpURLConnection).apply {
                requestMethod  = "GET"
                connectTimeout = 3500
                readTimeout    = 4000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "GalmevelRadar/2.0")
            }
            if (conn.responseCode !in 200..299) { conn.disconnect(); return Triple("https://tilecache.rainviewer.com", "", 0L) }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            val host = root.optString("host", "https://tilecache.rainviewer.com")

            val radar = root.optJSONObject("radar")
            val past  = radar?.optJSONArray("past")
            if (past == null || past.length() <= 0) {
                return Triple("https://tilecache.rainviewer.com", "", 0L)
            }
            val latest = past.getJSONObject(past.length() - 1)
            val path   = latest.optString("path", "")
            // A missing time falls back to the current epoch seconds.
            val ts     = latest.optLong("time", System.currentTimeMillis() / 1000L)
            if (path.isBlank()) return Triple("https://tilecache.rainviewer.com", "", 0L)
            return Triple(host, path, ts)
        } catch (_: Exception) {
            return Triple("https://tilecache.rainviewer.com", "", 0L)
        }
    }

    /**
     * Queries NOAA for the box around the observer and merges the parsed stations into
     * accumulatedMetars. It always returns a copy of that map, so on an HTTP or parse failure
     * callers still get the seeded and earlier stations. Stations are never removed.
     */
    private fun fetchNoaaMetars(
        observerLat: Double,
        observerLon: Double,
        radiusNm: Double
    ): Map<String, AirportMetar> {
        // seed with the full static table on the very first call — ensures all 9 known airports
        // appear as airport dots even before NOAA responds (or if NOAA is down entirely)
        if (accumulatedMetars.isEmpty()) {
            accumulatedMetars.putAll(defaultMetars())
        }

        try {
            // compute a lat/lon bounding box that mirrors the current radar viewport
            // so NOAA returns only stations visible on screen
            val latHalfSpan = (radiusNm / 60.0 * 1.45).coerceIn(2.5, 9.5)
            // At 18.08° the cosine is ≈0.951. The 0.25 floor keeps the longitude divisor from
            // shrinking toward zero at high latitudes.
            val cosLat      = cos(Math.toRadians(observerLat)).coerceAtLeast(0.25)
            // 2.5 / 0.951 ≈ 2.63, clamped up to 2.8°.
            val lonHalfSpan = (latHalfSpan / cosLat).coerceIn(2.8, 12.5)
            val minLat = (observerLat - latHalfSpan).coerceIn(-85.0, 85.0)
            val maxLat = (observerLat + latHalfSpan).coerceIn(-85.0, 85.0)
            // A box crossing ±180 is clipped at that edge, not wrapped.
            val minLon = (observerLon - lonHalfSpan).coerceIn(-180.0, 180.0)
            val maxLon = (observerLon + lonHalfSpan).coerceIn(-180.0, 180.0)
            // NOAA bbox format is south,west,north,east
            val bboxParam = "%.2f,%.2f,%.2f,%.2f".format(Locale.US, minLat, minLon, maxLat, maxLon)

            val noaaUrl = "https://aviationweather.gov/api/data/metar?bbox=$bboxParam&format=json"
            val conn = (URL(noaaUrl).openConnection() as HttpURLConnection).apply {
                requestMethod  = "GET"
                connectTimeout = 3500
                readTimeout    = 4000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "GalmevelRadar/2.0")
            }
            if (conn.responseCode !in 200..299) { conn.disconnect(); return HashMap(accumulatedMetars) }
            val arr = JSONArray(conn.inputStream.bufferedReader().use { it.readText() })
            for (i in 0 until arr.length()) {
                val obj    = arr.optJSONObject(i) ?: continue
                // Entries without an ICAO id are skipped.
                val icao   = obj.optString("icaoId", "").uppercase()
                if (icao.isBlank()) continue
                // Keying by IATA makes a NOAA station replace the seeded entry with the same code.
                val iata   = icaoToIata(icao)
                // Missing fields fall back to VFR, 80°, 10 kt and 24 °C.
                val fltCat = obj.optString("fltCat", "VFR").ifBlank { "VFR" }
                val wdir   = obj.optInt("wdir", 80)
                val wspd   = obj.optInt("wspd", 10)
                // Gust stays null both when the key is absent and when it holds JSON null.
                val wgst   = if (obj.has("wgst") && !obj.isNull("wgst")) obj.optInt("wgst") else null
                val temp   = obj.optDouble("temp", 24.0)
                val rawOb  = obj.optString("rawOb", "")
                // extract lowest BKN/OVC ceiling from the clouds array
                val clouds  = obj.optJSONArray("clouds")
                var ceiling: Int? = null
                if (clouds != null) {
                    for (c in 0 until clouds.length()) {
                        val cl = clouds.optJSONObject(c) ?: continue
                        val type = cl.optString("cover", "")
                        val base = cl.optInt("base", 0)
                        // Only BKN and OVC layers with a positive base count, and the lowest one
                        // wins. For SCT020, BKN035 and OVC080 the ceiling is 3500. With no such
                        // layer the ceiling stays null.
                        if ((type == "BKN" || type == "OVC") && base > 0) {
                            if (ceiling == null || base < ceiling) ceiling = base
                        }
                    }
                }
                // fall back to the name/position we already know from the static table
                val prev    = accumulatedMetars[iata]
                // Name and position prefer NOAA's values, then the previous entry, then the IATA
                // code or the observer point.
                val name    = prev?.name ?: iata
                val stName  = obj.optString("name", name).ifBlank { iata }
                val stLat   = obj.optDouble("lat", prev?.lat ?: observerLat)
                val stLon   = obj.optDouble("lon", prev?.lon ?: observerLon)
                // Keeps a non-finite temperature from reaching the Fahrenheit summary.
                val stTemp  = if (temp.isFinite()) temp else 24.0
                // Visibility drops a trailing "+", so "10+" becomes 10.0. Unparsable text also
                // becomes 10.0.
                accumulatedMetars[iata] = AirportMetar(
                    stationIcao    = icao,
                    iataCode       = iata,
                    name           = stName,
                    lat            = stLat,
                    lon            = stLon,
                    flightCategory = fltCat,
                    windDirDeg     = wdir,
                    windSpeedKt    = wspd,
                    windGustKt     = wgst,
                    tempCelsius    = stTemp,
                    visibilitySm   = obj.optString("visib", "10").removeSuffix("+").toDoubleOrNull() ?: 10.0,
                    ceilingFeet    = ceiling,
                    rawMetar       = rawOb
                )
            }
        } catch (_: Exception) {}
        return HashMap(accumulatedMetars)
    }

    // converts ICAO to IATA using the comprehensive FlightSearchClient lookup; for
    // the rare 4-letter codes not in the catalog we make a best-effort strip
    private fun icaoToIata(icao: String): String {
        // A code found by FlightSearchClient.resolveAirport uses that entry's IATA code.
        val coord = FlightSearchClient.resolveAirport(icao)
        if (coord != null) return coord.iata
        // Western Hemisphere K-prefix / Canadian C-prefix fallback
        return if (icao.length == 4 && (icao.startsWith("K") || icao.startsWith("C"))) {
            icao.substring(1)
        } else {
            icao
        }
    }

    companion object {

        /**
         * Returns nine stations keyed by IATA code and builds a new map on every call. It seeds
         * the accumulated METARs.
         */
        fun defaultMetars(): Map<String, AirportMetar> {
            // The positional arguments run ICAO, IATA, name, lat, lon, category, wind direction,
            // wind speed, gust, °C, visibility (SM), ceiling (ft), raw text.
            return mapOf(
                "SJU" to AirportMetar("TJSJ", "SJU", "San Juan Intl",         18.4394, -66.0018, "VFR",  80, 13, null, 28.8, 10.0, 4500, "TJSJ 08013KT 10SM FEW028 SCT045 29/23 A3002"),
                "RVR" to AirportMetar("TJRV", "RVR", "Ceiba / Roosevelt Rds", 18.2453, -65.6434, "VFR",  85, 12, null, 29.0, 10.0, 4200, "TJRV 08512KT 10SM FEW025 29/23 A3001"),
                "VQS" to AirportMetar("TJVQ", "VQS", "Vieques",               18.1348, -65.4936, "VFR",  90, 14, null, 29.1, 10.0, 4000, "TJVQ 09014KT 10SM FEW025 29/24 A3001"),
                "CPX" to AirportMetar("TJCP", "CPX", "Culebra",               18.3133, -65.3043, "VFR",  85, 14, null, 28.9, 10.0, 4100, "TJCP 08514KT 10SM FEW026 29/23 A3001"),
                "SIG" to AirportMetar("TJIG", "SIG", "Isla Grande",           18.4568, -66.0982, "VFR",  80, 11, null, 29.0, 10.0, 4500, "TJIG 08011KT 10SM FEW030 29/23 A3002"),
                "BQN" to AirportMetar("TJBQ", "BQN", "Aguadilla / USCG",      18.4949, -67.1294, "VFR",  75, 15, 21,   28.5, 10.0, 4800, "TJBQ 07515G21KT 10SM FEW028 29/22 A3001"),
                "PSE" to AirportMetar("TJPS", "PSE", "Ponce Mercedita",       18.0083, -66.5630, "VFR", 110, 10, null, 30.0, 10.0, 5000, "TJPS 11010KT 10SM SKC 30/22 A3000"),
                "STT" to AirportMetar("TIST", "STT", "St. Thomas",            18.3373, -64.9734, "VFR",  90, 13, null, 28.7, 10.0, 4300, "TIST 09013KT 10SM FEW025 29/23 A3002"),
                "STX" to AirportMetar("TISX", "STX", "St. Croix",             17.7019, -64.7986, "VFR",  95, 14, null, 29.0, 10.0, 4400, "TISX 09514KT 10SM FEW026 29/23 A3001"),
            )
        }
    }
}
