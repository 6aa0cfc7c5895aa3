// Stand-in for the map tile hosts that MapTileClient names: CARTO's dark basemap, Esri's World
// Imagery and World Topo Map, the FAA VFR sectional tiles and the AWS Terrarium elevation tiles.
// Each tile is a 256 px PNG computed from z/x/y and the world's "land" circles and "peaks".
package galmevel.radar.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlinx.serialization.Serializable

@Serializable
data class WorldLand(val lat: Double, val lon: Double, val radiusNm: Double)

@Serializable
data class WorldPeak(val name: String = "", val lat: Double, val lon: Double, val elevationFt: Double, val radiusNm: Double)

fun tileStandIns(): Map<String, StandInHandler> = mapOf(
    "a.basemaps.cartocdn.com" to { c -> slippy(c, "dark_all", xFirst = true) { t, lat, lon -> mapColour(t, lat, lon, DARK) } },
    "server.arcgisonline.com" to { c ->
        slippy(c, "World_Imagery", xFirst = false) { t, lat, lon -> mapColour(t, lat, lon, IMAGERY) }
        if (!c.answered) slippy(c, "World_Topo_Map", xFirst = false) { t, lat, lon -> mapColour(t, lat, lon, TOPO) }
    },
    "tiles.arcgis.com" to { c -> slippy(c, "VFR_Sectional", xFirst = false) { t, lat, lon -> mapColour(t, lat, lon, VFR) } },
    "s3.amazonaws.com" to { c -> slippy(c, "terrarium", xFirst = true, ::terrarium) },
)

// water, low land, high land (RGB)
private val DARK = intArrayOf(0x0B1422, 0x1A2535, 0x2E3A4C)
private val IMAGERY = intArrayOf(0x0E3A5C, 0x3E6B35, 0x7A6A52)
private val TOPO = intArrayOf(0xA8CCE8, 0xDCE8C4, 0xB0926A)
private val VFR = intArrayOf(0x9FC7E0, 0xF2EAD0, 0xC8B48C)

/** The land circles and peaks of the world, read once per tile. */
class Terrain(world: World) {
    private val land: List<WorldLand> = world.part("land") ?: emptyList()
    private val peaks: List<WorldPeak> = world.part("peaks") ?: emptyList()

    fun isLand(lat: Double, lon: Double) = land.any { nm(lat, lon, it.lat, it.lon) <= it.radiusNm } || elevationFt(lat, lon) > 0.0

    /** Highest cosine bell of the peaks; each bell is the peak's elevation at its centre and 0 at its radius. */
    fun elevationFt(lat: Double, lon: Double): Double = peaks.maxOfOrNull { p ->
        val d = nm(lat, lon, p.lat, p.lon)
        if (d >= p.radiusNm) 0.0 else p.elevationFt * (cos(PI * d / p.radiusNm) + 1.0) / 2.0
    } ?: 0.0

    private fun nm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dy = (lat1 - lat2) * 60.0
        val dx = (lon1 - lon2) * 60.0 * cos(Math.toRadians(lat1))
        return sqrt(dx * dx + dy * dy)
    }
}

private fun mapColour(t: Terrain, lat: Double, lon: Double, palette: IntArray): Int {
    if (!t.isLand(lat, lon)) return palette[0]
    val f = (t.elevationFt(lat, lon) / 4000.0).coerceIn(0.0, 1.0)
    fun mix(shift: Int) = (((palette[1] shr shift) and 0xFF) * (1 - f) + ((palette[2] shr shift) and 0xFF) * f).toInt() shl shift
    return mix(16) or mix(8) or mix(0)
}

/** Terrarium: metres + 32768 = R * 256 + G + B / 256; water and bare land below the peaks is 0 m. */
private fun terrarium(t: Terrain, lat: Double, lon: Double): Int {
    val v = t.elevationFt(lat, lon) / 3.28084 + 32768.0
    val whole = floor(v).toInt()
    return ((whole shr 8) shl 16) or ((whole and 0xFF) shl 8) or floor((v - whole) * 256.0).toInt()
}

/**
 * Answers a tile path that holds [layer] followed by z and then x/y ([xFirst]) or y/x, the last
 * with an optional extension; each pixel's RGB comes from [pixel] at the pixel's centre.
 */
fun slippy(c: StandInCall, layer: String, xFirst: Boolean, pixel: (Terrain, Double, Double) -> Int) {
    val s = c.segments
    val i = s.lastIndexOf(layer).takeIf { it >= 0 } ?: return
    val nums = s.drop(i + 1).filter { it != "MapServer" && it != "tile" }.map { it.substringBefore('.').toIntOrNull() ?: return }
    if (nums.size != 3) return
    val (z, a, b) = nums
    val (x, y) = if (xFirst) a to b else b to a
    if (z !in 0..22 || x !in 0 until (1 shl z) || y !in 0 until (1 shl z)) return
    val t = Terrain(c.world)
    c.reply(200, tilePng(z, x, y) { lat, lon -> 0xFF shl 24 or pixel(t, lat, lon) }, "image/png")
}

/** A 256 px ARGB PNG of tile z/x/y, each pixel from [argb] at its centre's latitude and longitude. */
fun tilePng(z: Int, x: Int, y: Int, argb: (Double, Double) -> Int): ByteArray {
    val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB)
    val size = 256.0 * (1 shl z)
    for (py in 0 until 256) {
        val lat = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * (y * 256 + py + 0.5) / size))))
        for (px in 0 until 256) img.setRGB(px, py, argb(lat, (x * 256 + px + 0.5) / size * 360.0 - 180.0))
    }
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}
