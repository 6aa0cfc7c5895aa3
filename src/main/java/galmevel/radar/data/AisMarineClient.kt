/*
 * Fetches vessel positions from VesselFinder's public endpoints around a map center and turns them
 * into RawAircraftState entries, so vessels can be shown with the same model as aircraft.
 * fetchRealTimeVessels builds a bounding box and downloads the binary position stream through
 * httpGetBytes. It decodes that stream with parseRealTimeMp2Binary, ranks and trims the list, and
 * enriches up to five vessels per call through fetchVesselClickDetails. It then maps each record
 * with the category helpers. Click details and tracks live in companion-object ConcurrentHashMap
 * caches shared by every instance, fresh for 60 and 45 seconds respectively. Network and JSON
 * failures come back as null or an empty list instead of exceptions.
 */
package galmevel.radar.data

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import kotlin.math.abs
import kotlin.math.cos

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import galmevel.radar.domain.RawAircraftState

/**
 * Live VHF Marine AIS client for the VesselFinder real-time MP2 (`/api/pub/mp2`) binary stream.
 * - Decodes byte-packed position records using Java nio ByteBuffer directly from raw bytes.
 * - Fetches detailed vessel information from VesselFinder `/api/pub/click/{mmsi}`.
 * - Fetches historical vessel tracks from VesselFinder `/api/pub/track/{mmsi}`.
 */
class AisMarineClient {

    companion object {
        /**
         * Coordinates travel as integers in units of 1/600000 degree (a ten-thousandth of an
         * arcminute), so 24.5° is encoded as 14,700,000.
         */
        private const val ARCMIN_SCALE = 600000.0
        private const val TRACK_XOR_SHORT = 21845 // 0x5555
        /**
         * XOR mask applied to each raw track coordinate int before it is scaled by ARCMIN_SCALE.
         */
        private const val TRACK_XOR_COORD = 1431655765 // 0x55555555
        /**
         * Default staleness cutoff for parseRealTimeMp2Binary, also passed explicitly by
         * fetchRealTimeVessels.
         */
        const val MAX_REALTIME_AGE_MINUTES = 10

        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Keyed by MMSI and written by fetchVesselClickDetails on every successful fetch; entries
         * are never removed, and freshness is judged from fetchedAtMs.
         */
        private val clickCache = ConcurrentHashMap<Int, EnrichedVesselClickInfo>()
        /**
         * Value is (fetch time in ms, decoded lat/lon points); only non-empty tracks are stored.
         */
        private val trackCache = ConcurrentHashMap<Int, Pair<Long, List<Pair<Double, Double>>>>()

        /**
         * Decodes a raw binary byte array from VesselFinder's real-time MP2 stream.
         */
        fun parseRealTimeMp2Binary(bytes: ByteArray, maxAgeMinutes: Int = MAX_REALTIME_AGE_MINUTES): List<RawMarineVesselRecord> {
            // Byte 0 is not read; bytes 1-2 hold the unsigned length of a header section, and
            // records start right after it at offset 4 + flagLength.
            if (bytes.size < 12) return emptyList()
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
            val flagLength = buf.getShort(1).toInt() and 0xFFFF
            var pos = 4 + flagLength
            if (pos > bytes.size || pos < 4) return emptyList()

            var selected = 0
            // With a header of at least 4 bytes, its last 4 bytes name one MMSI whose record
            // carries extra bytes; e.g. flagLength 4 gives pos 8 and reads the MMSI at offset 4.
            if (pos >= 8) {
                selected = buf.getInt(pos - 4)
            }

            val results = ArrayList<RawMarineVesselRecord>(64)
            // Each record starts with 2-byte flags, 4-byte MMSI, 4-byte lat and 4-byte lon, then
            // 1-byte age and 1-byte name length; requiring 16 bytes guarantees that fixed part
            // fits.
            while (pos + 16 <= bytes.size) {
                val flags = buf.getShort(pos).toInt() and 0xFFFF
                val mmsi = buf.getInt(pos + 2)
                val latEnc = buf.getInt(pos + 6)
                val lonEnc = buf.getInt(pos + 10)
                pos += 14

                if (mmsi == selected && mmsi != 0) {
                    // The selected vessel has 6 extra bytes after its coordinates; a truncated
                    // record ends decoding but keeps the records already collected.
                    if (pos + 6 > bytes.size) break
                    pos += 6
                }

                if (pos + 2 > bytes.size) break
                // Read as a signed byte, so raw values above 127 become negative and are rejected
                // as stale below.
                val ageMinutes = buf.get(pos).toInt() // signed age in minutes
                val nameLen = buf.get(pos + 1).toInt() and 0xFF
                pos += 2
                if (pos + nameLen > bytes.size) break
                val name = String(bytes, pos, nameLen, Charsets.UTF_8).trim()
                pos += nameLen

                // The selected vessel also has 4 extra bytes after its name; skipping them keeps
                // later records aligned.
                if (mmsi == selected && mmsi != 0) {
                    if (pos + 4 > bytes.size) break
                    pos += 4
                }

                val isSar = (flags and 0x02) != 0
                // Flag bit 0x02 marks a SAR record that carries 2 more bytes after the name.
                if (isSar) {
                    if (pos + 2 > bytes.size) break
                    pos += 2
                }

                // Bits 0x01 or 0x04 mark an old record, bits 4-7 give the color category and bits
                // 8-13 the icon; e.g. flags 0x0340 gives category 4 and icon 3.
                val isOld = (flags and 0x01) != 0 || (flags and 0x04) != 0
                val colorCategory = (flags shr 4) and 0x0F
                val iconId = (flags shr 8) and 0x3F

                val lat = latEnc / ARCMIN_SCALE
                val lon = lonEnc / ARCMIN_SCALE

                // Strict validation range
                if (lat.isFinite() && lon.isFinite() && abs(lat) <= 85.0 && abs(lon) <= 180.0) {
                    // Skip stale vessels
                    if (isOld || ageMinutes < 0 || ageMinutes > maxAgeMinutes) continue
                    // Records that are out of range, stale or have a non-positive MMSI are
                    // skipped, but pos has already advanced, so the following records still
                    // decode. A blank name becomes "VESSEL <mmsi>".
                    if (mmsi > 0) {
                        results.add(
                            RawMarineVesselRecord(
                                mmsi = mmsi,
                                name = if (name.isBlank()) "VESSEL $mmsi" else name,
                                lat = lat,
                                lon = lon,
                                ageMinutes = ageMinutes,
                                isOldFlag = false,
                                iconNumber = iconId,
                                colorCategory = colorCategory,
                                isSar = isSar
                            )
                        )
                    }
                }
            }
            return results
        }

        /**
         * Decodes a vessel historical track path from raw 16-byte records.
         * De-XORs lon/lat coordinates to yield decimal degrees.
         */
        fun parseVesselTrackBinary(bytes: ByteArray, maxPoints: Int = 90): List<Pair<Double, Double>> {
            // Trailing bytes beyond a whole 16-byte record are ignored; only offsets 4 (lon) and 8
            // (lat) of each record are read.
            if (bytes.size < 16) return emptyList()
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
            val len = bytes.size / 16
            // Keeps only the last maxPoints records; e.g. 200 records with maxPoints 90 gives
            // offset 110 and decodes indexes 110 to 199.
            val offset = (len - maxPoints).coerceAtLeast(0)
            
            // The capacity is an upper bound, because points failing the range check are dropped.
            val points = ArrayList<Pair<Double, Double>>(len - offset)
            for (i in offset until len) {
                val pos = i * 16
                val lonRaw = buf.getInt(pos + 4)
                val latRaw = buf.getInt(pos + 8)
                
                val lon = (lonRaw xor TRACK_XOR_COORD) / ARCMIN_SCALE
                val lat = (latRaw xor TRACK_XOR_COORD) / ARCMIN_SCALE
                if (lat.isFinite() && lon.isFinite() && abs(lat) <= 85.0 && abs(lon) <= 180.0) {
                    // Pairs are (lat, lon), although the raw record stores lon before lat.
                    points.add(Pair(lat, lon))
                }
            }
            return points
        }

        /**
         * Maps MP2 vessel categories, type descriptions and names to short type codes.
         */
        fun mapVesselCategoryToTypeCode(colorCategory: Int, typeDescription: String, name: String): String {
            val descUpper = typeDescription.uppercase(Locale.US)
            val nameUpper = name.uppercase(Locale.US)
            
            // The first matching branch wins, so order matters: a "CRUISE" description with
            // colorCategory 6 yields "CRUZ", not "TANK".
            return when {
                descUpper.contains("CRUISE") || descUpper.contains("PASSENGER") || nameUpper.contains("OF THE SEAS") || nameUpper.contains("CARNIVAL") || nameUpper.contains("NORWEGIAN") || colorCategory == 3 -> "CRUZ"
                descUpper.contains("TANKER") || colorCategory == 6 -> "TANK"
                descUpper.contains("CARGO") || descUpper.contains("CONTAINER") || descUpper.contains("RO-RO") || descUpper.contains("BULK") || colorCategory == 4 -> "CARG"
                descUpper.contains("TUG") || descUpper.contains("PILOT") || colorCategory == 2 -> "TUG"
                descUpper.contains("SAR") || descUpper.contains("MILITARY") || descUpper.contains("COAST GUARD") || colorCategory == 7 -> "USCG"
                descUpper.contains("YACHT") || descUpper.contains("SAIL") || descUpper.contains("PLEASURE") || colorCategory == 8 -> "YCHT"
                else -> "SHIP"
            }
        }

        /**
         * Default descriptions based on the color category int codes.
         */
        fun defaultCategoryDescription(colorCategory: Int): String {
            // Category 5's text matches none of the keywords in mapVesselCategoryToTypeCode, so a
            // fishing vessel without a better description maps to "SHIP".
            return when (colorCategory) {
                0, 1 -> "Maritime AIS Vessel"
                2 -> "Harbor Tug / Pilot Vessel"
                3 -> "Passenger / Cruise Ship"
                4 -> "Cargo / Container Vessel"
                5 -> "Commercial Fishing Vessel"
                6 -> "Ocean Tanker"
                7 -> "SAR / Patrol Vessel"
                8 -> "Yacht / Sailing Vessel"
                else -> "Maritime AIS Vessel"
            }
        }
    }

    /**
     * HTTP GET to fetch binary byte arrays with browser headers, capable of reading Gzip.
     */
    private fun httpGetBytes(urlStr: String, timeoutMs: Int): ByteArray? {
        // Declared outside the try so the finally block can disconnect on every path, including
        // early returns.
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(urlStr)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
            conn.setRequestProperty("Referer", "https://www.vesselfinder.com/")
            conn.setRequestProperty("Accept-Encoding", "gzip")
            
            val code = conn.responseCode
            // Non-2xx responses return null without reading the body.
            if (code !in 200..299) return null
            
            val baseStream = conn.inputStream
            val encoding = conn.contentEncoding?.lowercase(Locale.US) ?: ""
            
            // When the Content-Encoding header says gzip, the body is decompressed while
            // streaming.
            if (encoding.contains("gzip")) {
                GZIPInputStream(baseStream).use { it.readBytes() }
            } else {
                // Otherwise the whole body is buffered so it can be checked for the gzip magic
                // bytes 0x1f 0x8b.
                val peek = baseStream.use { it.readBytes() }
                // Body may still be gzip-compressed without a Content-Encoding header
                if (peek.size >= 2 && peek[0] == 0x1f.toByte() && peek[1] == 0x8b.toByte()) {
                    GZIPInputStream(ByteArrayInputStream(peek)).use { it.readBytes() }
                } else {
                    peek
                }
            }
        } catch (e: Exception) {
            // Any failure, such as a timeout, bad URL or corrupt gzip data, is reported as null.
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Fetches live vessels within an air-radar scope range (radiusNm),
     * enriches a few of them with VesselFinder click details,
     * and converts them into RawAircraftState entries.
     */
    fun fetchRealTimeVessels(
        centerLat: Double,
        centerLon: Double,
        radiusNm: Double,
        maxVessels: Int = 36
    ): List<RawAircraftState> {
        return try {
            // Radius is clamped to 45–95 nm whatever the radar scope asks for.
            val safeRadius = radiusNm.coerceIn(45.0, 95.0)
            
            // Convert radius to bounding box coordinate offsets
            val latDeg = safeRadius / 60.0
            // One nautical mile is one arcminute of latitude, so 60 nm gives 1.0°, then clamped to
            // 0.65–1.6°.
            val latDegOffset = latDeg.coerceIn(0.65, 1.6)
            // The 0.25 floor keeps the longitude offset finite near the poles.
            val cosLat = cos(Math.toRadians(centerLat)).coerceAtLeast(0.25)
            // Longitude degrees shrink with cos(lat); e.g. 60 nm at 40° latitude gives 60 / (60 ×
            // 0.766) ≈ 1.31°, within the 0.95–1.8 clamp.
            val lonDegOffset = (safeRadius / (60.0 * cosLat)).coerceIn(0.95, 1.8)
            
            // Box corners use the stream's own 1/600000-degree integer units.
            val minLon = ((centerLon - lonDegOffset) * ARCMIN_SCALE).toInt()
            val minLat = ((centerLat - latDegOffset) * ARCMIN_SCALE).toInt()
            val maxLon = ((centerLon + lonDegOffset) * ARCMIN_SCALE).toInt()
            val maxLat = ((centerLat + latDegOffset) * ARCMIN_SCALE).toInt()
            
            val mp2Url = "https://www.vesselfinder.com/api/pub/mp2?bbox=$minLon,$minLat,$maxLon,$maxLat&zoom=11"
            // A failed download yields no vessels.
            val mp2Bytes = httpGetBytes(mp2Url, 4500) ?: return emptyList()
            
            // Parse and filter by age <= 10 minutes
            val parsed = parseRealTimeMp2Binary(mp2Bytes, MAX_REALTIME_AGE_MINUTES)
            if (parsed.isEmpty()) return emptyList()
            
            // Sort by underway status, category, age, then distance from center
            val sorted = parsed
                .sortedWith(
                    compareByDescending<RawMarineVesselRecord> { it.isUnderway }
                    .thenByDescending { it.colorCategory == 6 || it.colorCategory == 3 }
                    .thenBy { it.ageMinutes }
                    .thenBy { rec ->
                        val dLat = rec.lat - centerLat
                        // Scaling dLon by cosLat gives an equirectangular squared distance; no
                        // square root is needed because it only orders ties after underway status,
                        // tanker or cruise category, and age.
                        val dLon = (rec.lon - centerLon) * cosLat
                        dLat * dLat + dLon * dLon
                    }
                )
                .take(maxVessels)
            
            // Enrich top vessels with details from VesselFinder /click/ API (limit to 5 calls)
            val now = System.currentTimeMillis()
            // Caps click lookups at five per call; vessels with a cache entry no older than 60 s
            // are skipped and do not count.
            var clickCalls = 0
            for (rec in sorted) {
                val cached = clickCache[rec.mmsi]
                if (cached != null && (now - cached.fetchedAtMs <= 60_000L)) {
                    continue // Cache hit is fresh
                }
                // Only underway vessels or categories 2, 3, 4, 6 and 7 qualify for a lookup.
                if (clickCalls < 5 && (rec.isUnderway || rec.colorCategory in listOf(2, 3, 4, 6, 7))) {
                    clickCalls++
                    val details = fetchVesselClickDetails(rec.mmsi)
                    if (details != null) {
                        clickCache[rec.mmsi] = details
                    }
                }
            }
            
            // Convert into RawAircraftState
            sorted.map { rec ->
                val detail = clickCache[rec.mmsi]
                // A blank or missing click type falls back to the category's default description.
                val typeDesc = detail?.vesselType?.takeIf { it.isNotBlank() } ?: defaultCategoryDescription(rec.colorCategory)
                val typeCode = mapVesselCategoryToTypeCode(rec.colorCategory, typeDesc, rec.name)
                
                // A missing "ss" is stored as 0.0, which passes this check, so an enriched vessel
                // without speed reports 0.0 rather than an estimate.
                val speedKnots = if (detail != null && detail.sogKnots >= 0.0) {
                    detail.sogKnots
                } else if (rec.isUnderway) {
                    // Underway vessels with no usable detail get a fixed speed by type code, e.g.
                    // 16.5 kn for "CRUZ".
                    when (typeCode) {
                        "TUG" -> 8.5
                        "CARG" -> 12.5
                        "CRUZ" -> 16.5
                        "TANK" -> 12.5
                        else -> 9.5
                    }
                } else {
                    0.0
                }
                
                // Heading prefers the click course when it lies within 0–360, then the record's
                // approximate heading, then 90°.
                val heading = detail?.cogDeg?.takeIf { it in 0.0..360.0 } ?: rec.approxHeadingDeg ?: 90.0
                
                // Append dimensions if present
                val dims = if (detail != null && detail.lengthMeters > 0) " (${detail.lengthMeters}m × ${detail.beamMeters}m)" else ""
                
                // Vessels are given zero altitude and vertical rate, category "AIS" and an id
                // prefixed with "MMSI_".
                RawAircraftState(
                    hex = "MMSI_${rec.mmsi}",
                    callsign = rec.name,
                    registration = "MMSI ${rec.mmsi}",
                    typeCode = typeCode,
                    description = "⚓ $typeDesc$dims",
                    operator = detail?.country?.takeIf { it.isNotBlank() } ?: "Live VHF Marine AIS",
                    lat = rec.lat,
                    lon = rec.lon,
                    altBaroFeet = 0,
                    isOnGround = false,
                    groundSpeedKnots = speedKnots,
                    trackDeg = heading,
                    baroRateFpm = 0,
                    squawk = null,
                    category = "AIS",
                    dbFlags = 0,
                    seenSecondsAgo = (rec.ageMinutes * 60.0).coerceAtLeast(5.0),
                    destinationIata = detail?.destination?.takeIf { it.isNotBlank() },
                    isMaritimeVessel = true
                )
            }
        } catch (e: Exception) {
            // Any exception during fetching, ranking or mapping returns an empty list.
            emptyList()
        }
    }

    /**
     * Retrieves dimensions, speed, course and destination from VesselFinder /click/ API.
     */
    fun fetchVesselClickDetails(mmsi: Int): EnrichedVesselClickInfo? {
        return try {
            val clickUrl = "https://www.vesselfinder.com/api/pub/click/$mmsi"
            // Uses a 3.2 s timeout; a failed request returns null and leaves the cache untouched.
            val jsonBytes = httpGetBytes(clickUrl, 3200) ?: return null
            val jsonStr = String(jsonBytes, Charsets.UTF_8)
            val obj = json.parseToJsonElement(jsonStr).jsonObject
            
            val name = obj["name"]?.jsonPrimitive?.content?.trim() ?: ""
            val type = obj["type"]?.jsonPrimitive?.content?.trim() ?: ""
            val country = obj["country"]?.jsonPrimitive?.content?.trim() ?: ""
            // Missing speed defaults to 0.0, while a missing course stays null so the caller can
            // fall back.
            val ss = obj["ss"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            val cu = obj["cu"]?.jsonPrimitive?.doubleOrNull
            val dest = obj["dest"]?.jsonPrimitive?.content?.trim() ?: ""
            // Missing dimensions default to 0, which makes fetchRealTimeVessels omit the size
            // suffix.
            val al = obj["al"]?.jsonPrimitive?.intOrNull ?: 0
            val aw = obj["aw"]?.jsonPrimitive?.intOrNull ?: 0
            val ts = obj["ts"]?.jsonPrimitive?.longOrNull ?: 0L
            val slts = obj["slts"]?.jsonPrimitive?.longOrNull ?: 0L
            
            // reportEpochSec takes the later of the two timestamps, so a missing one (0) does not
            // mask the other.
            val details = EnrichedVesselClickInfo(
                mmsi = mmsi,
                name = name,
                vesselType = type,
                country = country,
                sogKnots = ss,
                cogDeg = cu,
                destination = dest,
                lengthMeters = al,
                beamMeters = aw,
                reportEpochSec = maxOf(ts, slts),
                fetchedAtMs = System.currentTimeMillis()
            )
            // Caches the result even when text fields are empty, so the 60 s freshness window
            // applies to it.
            clickCache[mmsi] = details
            details
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Fetches /track/{mmsi} and decodes the historical path positions, cached for 45 seconds.
     */
    fun fetchVesselHistoricalTrack(mmsi: Int): List<Pair<Double, Double>> {
        val now = System.currentTimeMillis()
        val cached = trackCache[mmsi]
        // A track fetched within the last 45 s is returned without a request.
        if (cached != null && (now - cached.first < 45_000L)) {
            return cached.second
        }

        return try {
            val trackUrl = "https://www.vesselfinder.com/api/pub/track/$mmsi"
            // Uses a 4 s timeout; a failed request returns empty without caching.
            val bytes = httpGetBytes(trackUrl, 4000) ?: return emptyList()
            val parsed = parseVesselTrackBinary(bytes, maxPoints = 90)
            // Empty results are not cached, so the next call retries the request.
            if (parsed.isNotEmpty()) {
                trackCache[mmsi] = now to parsed
            }
            parsed
        } catch (e: Exception) {
            emptyList()
        }
    }
}
