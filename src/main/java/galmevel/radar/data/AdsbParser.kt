/*
 * Turns a raw JSON response into aircraft states. parseV2Response finds the aircraft array and
 * passes each object element to parseAircraftObject, which builds one state or rejects it with
 * null. Most fields are found through fallback chains of keys that use the private helpers, and
 * each helper yields null for a missing or wrongly typed value. Nothing mutable is shared across
 * calls, so calls may come in any order.
 */
package galmevel.radar.data

import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import galmevel.radar.domain.RawAircraftState

/**
 * Pure JSON -> [RawAircraftState] parser for the v2 response shape:
 *
 * - reads `ac` or `aircraft` array
 * - requires hex + finite lat/lon (in range)
 * - normalizes `alt_baro = "ground"` to `(altBaro=0, isOnGround=true)`
 * - defaults gs/altBaro/baroRate to 0 when missing
 *
 * Returns an empty list for blank or malformed input. Pure and JVM-only;
 * no `android.*`, no I/O.
 */
object AdsbParser {
    /**
     * One configured instance serves every call; lenient mode lets loosely quoted JSON parse
     * instead of being returned as an empty list.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun parseV2Response(rawJsonText: String): List<RawAircraftState> {
        if (rawJsonText.isBlank()) return emptyList()
        // Any parse exception is swallowed and becomes an empty list, so callers never see a parse
        // error.
        val root = try {
            json.parseToJsonElement(rawJsonText)
        } catch (_: Exception) {
            return emptyList()
        }
        val rootObj = root as? JsonObject ?: return emptyList()
        // When both keys are present, "ac" wins; an "ac" value that is not an array falls back to
        // "aircraft".
        val aircraftArr = (rootObj["ac"] as? JsonArray)
            ?: (rootObj["aircraft"] as? JsonArray)
            ?: return emptyList()
        // Non-object elements and rejected aircraft are skipped, so the result can be shorter than
        // the array.
        val out = ArrayList<RawAircraftState>(aircraftArr.size)
        for (element in aircraftArr) {
            val obj = element as? JsonObject ?: continue
            parseAircraftObject(obj)?.let { out.add(it) }
        }
        return out
    }

    fun parseAircraftObject(obj: JsonObject): RawAircraftState? {
        // Lowercasing makes "ABC123" and "abc123" the same key; a missing or whitespace-only hex
        // rejects the aircraft.
        val hex = stringOrNull(obj, "hex")?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (hex.isEmpty()) return null
        // lat and lon each fall back to lastPosition on their own, so the two values may come from
        // different sources.
        val lat = doubleOrNull(obj, "lat") ?: nestedDoubleOrNull(obj, "lastPosition", "lat") ?: return null
        val lon = doubleOrNull(obj, "lon") ?: nestedDoubleOrNull(obj, "lastPosition", "lon") ?: return null
        // NaN fails isFinite; lat 91.0 is rejected even though it is finite.
        if (!lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0) return null

        val altBaroPrim = obj["alt_baro"] as? JsonPrimitive
        var isOnGround = false
        val altBaro: Int = when {
            altBaroPrim != null && altBaroPrim.isString &&
                altBaroPrim.content.trim().equals("ground", ignoreCase = true) -> {
                isOnGround = true
                0
            }
            else -> {
                // A numeric alt_baro of 1234.6 rounds to 1235; a string other than "ground" gives
                // null and falls back to alt_geom.
                val fromNumber = altBaroPrim?.let { it.intOrNull ?: it.doubleOrNull?.roundToInt() }
                val fromAltGeom = intOrNull(obj, "alt_geom") ?: doubleOrNull(obj, "alt_geom")?.roundToInt()
                val resolved = fromNumber ?: fromAltGeom ?: 0
                // No barometric altitude, no positive altitude and slow: treat as on the ground.
                if (resolved <= 0 && (doubleOrNull(obj, "gs") ?: 0.0) < 35.0 && fromNumber == null) {
                    isOnGround = true
                }
                resolved
            }
        }

        val gs = doubleOrNull(obj, "gs") ?: doubleOrNull(obj, "tas") ?: 0.0
        val track = doubleOrNull(obj, "track") ?: doubleOrNull(obj, "true_heading") ?: doubleOrNull(obj, "calc_track")

        return RawAircraftState(
            hex = hex,
            callsign = stringOrNull(obj, "flight")?.trim()?.takeIf { it.isNotEmpty() },
            registration = stringOrNull(obj, "r")?.trim()?.takeIf { it.isNotEmpty() },
            typeCode = stringOrNull(obj, "t")?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() },
            description = stringOrNull(obj, "desc")?.trim()?.takeIf { it.isNotEmpty() },
            operator = stringOrNull(obj, "ownOp")?.trim()?.takeIf { it.isNotEmpty() },
            lat = lat,
            lon = lon,
            altBaroFeet = altBaro.coerceAtLeast(0),
            isOnGround = isOnGround,
            groundSpeedKnots = gs.coerceAtLeast(0.0),
            trackDeg = track?.let { ((it % 360.0) + 360.0) % 360.0 },
            baroRateFpm = intOrNull(obj, "baro_rate") ?: doubleOrNull(obj, "baro_rate")?.roundToInt() ?:
                intOrNull(obj, "geom_rate") ?: 0,
            squawk = stringOrNull(obj, "squawk")?.trim()?.takeIf { it.isNotEmpty() },
            category = stringOrNull(obj, "category")?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() },
            dbFlags = intOrNull(obj, "dbFlags") ?: 0,
            seenSecondsAgo = (doubleOrNull(obj, "seen") ?: doubleOrNull(obj, "seen_pos") ?: 0.0).coerceAtLeast(0.0),
            rssi = doubleOrNull(obj, "rssi")
        )
    }

    /**
     * Gives null for JSON null, objects and arrays; numbers come back as their text.
     */
    private fun stringOrNull(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull

    private fun doubleOrNull(obj: JsonObject, key: String): Double? =
        (obj[key] as? JsonPrimitive)?.doubleOrNull

    private fun intOrNull(obj: JsonObject, key: String): Int? =
        (obj[key] as? JsonPrimitive)?.intOrNull

    /**
     * Gives null when the parent key is missing or is not an object.
     */
    private fun nestedDoubleOrNull(obj: JsonObject, parentKey: String, childKey: String): Double? {
        val child = obj[parentKey] as? JsonObject ?: return null
        return doubleOrNull(child, childKey)
    }
}
