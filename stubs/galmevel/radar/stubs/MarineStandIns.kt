// Stand-in for VesselFinder's public map API: /api/pub/mp2 (binary positions of the vessels in the
// asked box), /api/pub/click/{mmsi} (vessel details) and /api/pub/track/{mmsi} (binary past
// positions). Vessels are the world's "vessels", moved along their course at their speed.
package galmevel.radar.stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.GZIPOutputStream
import kotlin.math.roundToInt
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
data class WorldVessel(
    val mmsi: Int,
    val name: String = "",
    val type: String = "",
    val country: String = "",
    /** The map's colour category: 2 tug/pilot, 3 passenger, 4 cargo, 5 fishing, 6 tanker, 7 SAR, 8 yacht. */
    val category: Int = 0,
    val lat: Double,
    val lon: Double,
    val sogKnots: Double = 0.0,
    val cogDeg: Double = 0.0,
    val destination: String = "",
    val lengthM: Int = 0,
    val beamM: Int = 0,
    /** Minutes since its last AIS report: answers show it where it was then. */
    val ageMin: Int = 0,
)

fun marineStandIns(): Map<String, StandInHandler> = mapOf("www.vesselfinder.com" to ::vesselFinder)

// Coordinates travel as 1/10000 arcminute (1/600000 degree); track records XOR them with
// 0x55555555, and their speed and course shorts with 0x5555.
private const val UNITS = 600000.0
private const val XOR_COORD = 0x55555555
private const val XOR_SHORT = 0x5555
private const val TRACK_MINUTES = 240
private const val TRACK_STEP_MINUTES = 3

private fun StandInCall.vessels(): List<WorldVessel> = world.part("vessels") ?: emptyList()

/** Where [v] was [minutesAgo] before the request. */
private fun StandInCall.position(v: WorldVessel, minutesAgo: Double): Pair<Double, Double> {
    val minutes = (nowMs - world.startMs) / 60_000.0 - minutesAgo
    return destination(v.lat, v.lon, v.cogDeg, v.sogKnots * minutes / 60.0)
}

private fun vesselFinder(c: StandInCall) {
    val s = c.segments
    if (s.size < 3 || s[0] != "api" || s[1] != "pub") return
    if (s.size == 3 && s[2] == "mp2") return mp2(c)
    if (s.size != 4) return
    val vessel = s[3].toIntOrNull()?.let { m -> c.vessels().firstOrNull { it.mmsi == m } } ?: return
    when (s[2]) {
        "click" -> click(c, vessel)
        "track" -> track(c, vessel)
    }
}

private fun binary(c: StandInCall, write: DataOutputStream.() -> Unit) {
    val body = ByteArrayOutputStream().also { DataOutputStream(it).write() }.toByteArray()
    if (c.exchange.requestHeaders.getFirst("Accept-Encoding")?.contains("gzip") != true) {
        return c.reply(200, body, "application/octet-stream")
    }
    c.exchange.responseHeaders.set("Content-Encoding", "gzip")
    c.reply(200, ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(body) } }.toByteArray(), "application/octet-stream")
}

/**
 * ?bbox=minLon,minLat,maxLon,maxLat. A 4-byte header (no selected vessel), then per vessel: flags
 * (colour category in bits 4-7, icon in bits 8-13: the course in 32 slots while under way, 32 when
 * still), MMSI, lat, lon, age in minutes, name length and name.
 */
private fun mp2(c: StandInCall) {
    val box = c.query["bbox"]?.split(',')?.mapNotNull { it.trim().toIntOrNull()?.div(UNITS) }
    if (box?.size != 4) return c.error(400, "bbox=minLon,minLat,maxLon,maxLat")
    binary(c) {
        writeByte(1)
        writeShort(0)
        writeByte(0)
        for (v in c.vessels()) {
            val (lat, lon) = c.position(v, v.ageMin.toDouble())
            if (lat !in box[1]..box[3] || lon !in box[0]..box[2]) continue
            val icon = if (v.sogKnots >= 0.5) (v.cogDeg / 11.25).roundToInt() % 32 else 32
            val name = v.name.toByteArray().take(255).toByteArray()
            writeShort((icon shl 8) or ((v.category and 0x0F) shl 4))
            writeInt(v.mmsi)
            writeInt((lat * UNITS).roundToInt())
            writeInt((lon * UNITS).roundToInt())
            writeByte(v.ageMin.coerceAtMost(127))
            writeByte(name.size)
            write(name)
        }
    }
}

private fun click(c: StandInCall, v: WorldVessel) = c.json(buildJsonObject {
    put("name", v.name)
    put("type", v.type)
    put("country", v.country)
    put("ss", v.sogKnots)
    put("cu", v.cogDeg)
    put("dest", v.destination)
    put("al", v.lengthM)
    put("aw", v.beamM)
    put("ts", c.nowMs / 1000 - v.ageMin * 60)
})

/** 16-byte records, oldest first, every few minutes up to the last report: time, lon, lat, speed and course in tenths. */
private fun track(c: StandInCall, v: WorldVessel) = binary(c) {
    for (m in TRACK_MINUTES downTo 0 step TRACK_STEP_MINUTES) {
        val ago = (v.ageMin + m).toDouble()
        val (lat, lon) = c.position(v, ago)
        writeInt((c.nowMs / 1000 - (ago * 60).toLong()).toInt())
        writeInt((lon * UNITS).roundToInt() xor XOR_COORD)
        writeInt((lat * UNITS).roundToInt() xor XOR_COORD)
        writeShort((v.sogKnots * 10).roundToInt() xor XOR_SHORT)
        writeShort((v.cogDeg * 10).roundToInt() xor XOR_SHORT)
    }
}
