// Stand-in for RainViewer's radar tiles (tilecache.rainviewer.com, {path}/256/{z}/{x}/{y}/2/1_1.png):
// 256 px PNGs of the world's "weatherCells" in RainViewer's colour scheme 2, clear elsewhere.
package galmevel.radar.stubs

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.serialization.Serializable

/** A rain cell: [intensity] 0..1 at its centre, falling to 40 % of it at [radiusNm]. */
@Serializable
data class WorldWeatherCell(val lat: Double, val lon: Double, val radiusNm: Double, val intensity: Double)

// Universal Blue, lightest return first.
private val RAMP = intArrayOf(0x88DDEE, 0x0099CC, 0x0077AA, 0x005588, 0xFFEE00, 0xFFAA00, 0xFF4400, 0xC10000, 0xFFAAFF)

fun radarTileStandIns(): Map<String, StandInHandler> = mapOf("tilecache.rainviewer.com" to ::radarTile)

private fun radarTile(c: StandInCall) {
    val s = c.segments
    if (s.size < 7 || s[s.size - 6] != "256" || s.last() != "1_1.png") return
    val (z, x, y) = s.subList(s.size - 5, s.size - 2).map { it.toIntOrNull() ?: return }
    if (z !in 0..22 || x !in 0 until (1 shl z) || y !in 0 until (1 shl z)) return
    val cells: List<WorldWeatherCell> = c.world.part("weatherCells") ?: emptyList()
    c.reply(200, tilePng(z, x, y) { lat, lon ->
        val v = cells.maxOfOrNull { w ->
            val dy = (lat - w.lat) * 60.0
            val dx = (lon - w.lon) * 60.0 * cos(Math.toRadians(lat))
            val d = sqrt(dx * dx + dy * dy) / w.radiusNm
            if (d > 1.0) 0.0 else w.intensity * (1.0 - 0.6 * d)
        } ?: 0.0
        val step = (v * RAMP.size).roundToInt()
        if (step < 1) 0 else (0xC0 shl 24) or RAMP[step.coerceAtMost(RAMP.size) - 1]
    }, "image/png")
}
