/*
 * Projects latitude and longitude into Web-Mercator world pixels and tile indices, and serves map,
 * elevation, imagery and precipitation tiles from memory, a disk cache or the network. Lookups
 * check a TileLru first and otherwise start fetchAsync, which reads the disk copy or downloads and
 * stores the bytes, decodes them on a shared four-thread pool and hands the bitmap to a callback
 * that fills the cache. Base and weather bitmaps are cached per instance and keyed by URL; DEM
 * grids, ortho pixels and radar pixels, with the disk root, pool and in-flight set, live in the
 * companion and are shared by every instance. Sample and get calls return data only after the
 * matching prefetch has landed, and radar sampling reads the frame named by the latest prefetch.
 */
package galmevel.radar.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import galmevel.radar.domain.AcousticPhysics

/**
 * Web-Mercator slippy tiles for the radar map (base styles, weather radar) and the cockpit view
 * (elevation, satellite ortho). Nothing here blocks a draw: lookups return what is cached, missing
 * tiles are fetched on a small pool into an LRU and under cacheDir, and tileLoadCounter rises as
 * each one lands.
 */
class MapTileClient(cacheDir: File) {

    /**
     * Inclusive tile index bounds of a viewport plus the camera's world-pixel centre at that zoom;
     * x bounds are left unwrapped and unclamped, y bounds are clamped to rows that exist.
     */
    data class TileRange(val minX: Int, val maxX: Int, val minY: Int, val maxY: Int, val centerWorldX: Double, val centerWorldY: Double)

    /**
     * Rises once per base or weather tile stored by getOrFetch; prefetched DEM, ortho and radar
     * pixels do not move it.
     */
    private val loadCounter = AtomicLong(0L)
    /**
     * Caps of 160 base and 64 weather bitmaps; past a cap the least recently read tile is dropped.
     */
    private val baseTiles = TileLru<ImageBitmap>(160)
    private val weatherTiles = TileLru<ImageBitmap>(64)

    val tileLoadCounter: Long get() = loadCounter.get()

    init {
        /**
         * diskRoot is in the companion, so each new instance points every later fetch, from any
         * instance, at its own cache directory.
         */
        diskRoot = File(cacheDir, "tiles")
    }

    fun getOrFetchBaseTile(style: MapStyle, z: Int, tx: Int, ty: Int, onTileLoaded: () -> Unit): ImageBitmap? =
        getOrFetch(baseTiles, tileUrl(baseTemplate(style), z, tx, ty), onTileLoaded)

    /**
     * Reads the memory cache only and never starts a fetch, so it is null for any tile not yet
     * loaded.
     */
    fun getCachedBaseTileExact(style: MapStyle, z: Int, tx: Int, ty: Int): ImageBitmap? =
        tileUrl(baseTemplate(style), z, tx, ty)?.let { baseTiles.get(it) }

    fun getOrFetchWeatherTile(radarHost: String, radarPath: String, z: Int, tx: Int, ty: Int, onTileLoaded: () -> Unit): ImageBitmap? =
        getOrFetch(weatherTiles, tileUrl(radarTemplate(radarHost, radarPath), z, tx, ty), onTileLoaded)

    /**
     * A null URL, from a zoom out of range or a row off the map, returns null without fetching. On
     * a miss the fetch starts in the background and this call still returns null; the tile appears
     * on a later draw.
     */
    private fun getOrFetch(cache: TileLru<ImageBitmap>, url: String?, onTileLoaded: () -> Unit): ImageBitmap? {
        if (url == null) return null
        cache.get(url)?.let { return it }
        // The callback runs on a pool thread: it stores the converted bitmap, bumps the counter,
        // then posts onTileLoaded to the main looper so the caller's callback runs on the main
        // thread.
        fetchAsync(url) { bitmap ->
            cache.put(url, bitmap.asImageBitmap())
            loadCounter.incrementAndGet()
            mainHandler.post(onTileLoaded)
        }
        return null
    }

    /** A cache keyed by tile URL that drops the least recently used tile past [max]. */
    private class TileLru<V>(private val max: Int) {
        /**
         * accessOrder true makes get count as a use, so tiles being drawn stay; removeEldestEntry
         * drops the oldest once size exceeds max, e.g. the 161st base tile evicts the one read
         * longest ago.
         */
        private val map = object : LinkedHashMap<String, V>(max, 0.75f, true) {
            override fun removeEldestEntry(eldest: Map.Entry<String, V>?): Boolean = size > max
        }
        /**
         * Both calls lock the map: an access-ordered get reorders entries, and pool threads put
         * while the draw thread reads.
         */
        fun get(key: String): V? = synchronized(map) { map[key] }
        fun put(key: String, value: V) = synchronized(map) { map[key] = value }
    }

    companion object {
        private const val DARK_TILES = "https://a.basemaps.cartocdn.com/dark_all/{z}/{x}/{y}.png"
        private const val IMAGERY_TILES = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}"
        private const val TOPO_TILES = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}"
        private const val VFR_TILES = "https://tiles.arcgis.com/tiles/ssFJjBXIUyZDrSYZ/arcgis/rest/services/VFR_Sectional/MapServer/tile/{z}/{y}/{x}"
        // Terrarium encoding: metres = R * 256 + G + B / 256 - 32768
        private const val TERRARIUM_TILES = "https://s3.amazonaws.com/elevation-tiles-prod/terrarium/{z}/{x}/{y}.png"
        /**
         * The latitude where the square Web-Mercator world ends; latitudes beyond it are clamped
         * before projecting.
         */
        private const val MAX_LAT = 85.05112878
        /**
         * Elevation is read from zoom-10 tiles and precipitation from zoom-7 tiles, whatever zoom
         * the map shows.
         */
        private const val TERRAIN_ZOOM = 10
        private const val RADAR_ZOOM = 7

        // RainViewer colour scheme 2 (Universal Blue), lightest return first.
        private val RADAR_RAMP = intArrayOf(
            0x88DDEE, 0x0099CC, 0x0077AA, 0x005588, 0xFFEE00, 0xFFAA00, 0xFF4400, 0xC10000, 0xFFAAFF,
        )

        /**
         * Volatile so pool threads see values written on other threads; while diskRoot is null,
         * fetches skip the disk cache and always download.
         */
        @Volatile private var diskRoot: File? = null
        @Volatile private var radarFrameTemplate: String? = null
        /**
         * Four daemon threads shared by every instance; as daemons they do not keep the process
         * alive.
         */
        private val executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "map-tiles").apply { isDaemon = true } }
        /**
         * Holds URLs with a fetch queued or running, so a missing tile drawn every frame starts
         * one fetch, not one per frame.
         */
        private val inFlight = ConcurrentHashMap.newKeySet<String>()
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
        /**
         * DEM and ortho caches are keyed 'z/x/y', the radar cache by full URL; all three are
         * shared by every instance.
         */
        private val demGrids = TileLru<FloatArray>(40)
        private val orthoPixels = TileLru<IntArray>(48)
        private val radarPixels = TileLru<IntArray>(24)

        private fun baseTemplate(style: MapStyle) = when (style) {
            MapStyle.TACTICAL_DARK -> DARK_TILES
            MapStyle.SATELLITE -> IMAGERY_TILES
            MapStyle.TERRAIN -> TOPO_TILES
            MapStyle.AVIATION_VFR -> VFR_TILES
        }

        private fun radarTemplate(radarHost: String, radarPath: String) = "$radarHost$radarPath/256/{z}/{x}/{y}/2/1_1.png"

        // x wraps around the antimeridian; rows off the map have no tile.
        private fun tileUrl(template: String, z: Int, tx: Int, ty: Int): String? {
            // Zooms outside 0..22 give no URL.
            if (z !in 0..22) return null
            val n = 1 shl z
            if (ty !in 0 until n) return null
            // The double modulo maps any x into 0 until n, e.g. at z=2 (n=4) tx=-1 gives ((-1 % 4)
            // + 4) % 4 = 3 and tx=5 gives 1.
            val x = ((tx % n) + n) % n
            return template.replace("{z}", z.toString()).replace("{x}", x.toString()).replace("{y}", ty.toString())
        }

        // Reads the tile from cacheDir or the network on the pool, then hands the decoded bitmap on.
        private fun fetchAsync(url: String, onDecoded: (Bitmap) -> Unit) {
            // add returns false when the URL is already in flight, so this caller returns at once
            // and only the first caller's callback runs.
            if (!inFlight.add(url)) return
            executor.execute {
                try {
                    // The disk name is the URL without its scheme, with every character outside
                    // letters, digits, dot, underscore and dash turned into '_', so each tile is
                    // one flat file under the root.
                    val file = diskRoot?.let { File(it, url.substringAfter("://").replace(Regex("[^A-Za-z0-9._-]"), "_")) }
                    // A disk hit skips the network; downloaded bytes are written to disk before
                    // decoding, and a failed write is ignored so the tile still shows.
                    val bytes = file?.takeIf { it.isFile }?.readBytes() ?: download(url)?.also { b ->
                        file?.let { f -> runCatching { f.parentFile?.mkdirs(); f.writeBytes(b) } }
                    }
                    // Bytes that do not decode give a null bitmap, so no callback runs and nothing
                    // is cached.
                    bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let(onDecoded)
                } catch (e: Exception) {
                    // A failed tile stays missing and is asked for again on a later draw.
                } finally {
                    // Cleared in finally so a failed fetch can start again on the next request.
                    inFlight.remove(url)
                }
            }
        }

        private fun download(url: String): ByteArray? {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 4000
                conn.readTimeout = 6000
                conn.setRequestProperty("User-Agent", "GalmevelRadar/1.0")
                // Only a 2xx answer returns bytes; any other status or exception gives null.
                if (conn.responseCode in 200..299) return conn.inputStream.use { it.readBytes() }
            } catch (e: Exception) {
                // Offline or timed out: no tile this time.
            }
            return null
        }

        /**
         * Copies the ARGB pixels row by row into one width * height array, so pixel (x, y) sits at
         * y * width + x.
         */
        private fun pixelsOf(bitmap: Bitmap): IntArray =
            IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }

        /**
         * The world is 256 * 2^zoom pixels wide; e.g. lon 0 at zoom 0 gives 180 / 360 * 256 = 128.
         */
        fun lonToWorldX(lon: Double, zoom: Int): Double = (lon + 180.0) / 360.0 * 256.0 * (1 shl zoom)

        fun latToWorldY(lat: Double, zoom: Int): Double {
            val rad = Math.toRadians(lat.coerceIn(-MAX_LAT, MAX_LAT))
            // y grows southward: lat 0 at zoom 0 gives 128, and the clamped limits map to 0 at the
            // north edge and 256 at the south edge.
            return (1.0 - ln((1.0 + sin(rad)) / cos(rad)) / PI) / 2.0 * 256.0 * (1 shl zoom)
        }

        /**
         * Inverts latToWorldY at zoom 0 only: worldY0 = 128 gives exp(0) = 1, atan(1) * 2 - PI / 2
         * = 0, so lat 0.
         */
        private fun worldYToLat(worldY0: Double): Double = Math.toDegrees(2.0 * atan(exp(PI * (1.0 - worldY0 / 128.0))) - PI / 2.0)

        fun latLonToScreenOffset(
            camLat: Double, camLon: Double, zoom: Double, targetLat: Double, targetLon: Double,
            screenCenter: Offset, densityScale: Float,
        ): Offset {
            // Differences are taken in zoom-0 world pixels and scaled by 2^zoom times density, so
            // fractional zooms scale smoothly; e.g. zoom 10 and density 2 give k = 2048 screen
            // pixels per zoom-0 pixel.
            val k = 2.0.pow(zoom) * densityScale
            val dx = (lonToWorldX(targetLon, 0) - lonToWorldX(camLon, 0)) * k
            val dy = (latToWorldY(targetLat, 0) - latToWorldY(camLat, 0)) * k
            return Offset(screenCenter.x + dx.toFloat(), screenCenter.y + dy.toFloat())
        }

        fun nmToScreenPixels(nm: Double, lat: Double, zoom: Double, densityScale: Float): Float {
            // Metres per world pixel shrink with cos(lat) because Mercator stretches toward the
            // poles; 6,378,137 m is the WGS84 equatorial radius. At the equator and zoom 10 one
            // world pixel is about 40,075,017 / 262,144 ≈ 152.9 m.
            val metresPerWorldPx = cos(Math.toRadians(lat)) * 2.0 * PI * 6_378_137.0 / (256.0 * 2.0.pow(zoom))
            return (nm * AcousticPhysics.METERS_PER_NAUTICAL_MILE / metresPerWorldPx * densityScale).toFloat()
        }

        // Moves the camera opposite to the drag, so the map follows the finger.
        fun panCameraByScreenDelta(lat: Double, lon: Double, zoom: Double, dx: Float, dy: Float, densityScale: Float): Pair<Double, Double> {
            val k = 2.0.pow(zoom) * densityScale
            // Dividing the drag by k, the same scale latLonToScreenOffset multiplies by, turns
            // screen pixels back into zoom-0 world pixels.
            val newLon = (lonToWorldX(lon, 0) - dx / k) / 256.0 * 360.0 - 180.0
            val newLat = worldYToLat(latToWorldY(lat, 0) - dy / k)
            // Latitude is clamped to the Mercator limit and longitude wrapped into -180..180, e.g.
            // 190 gives (730 % 360) - 180 = -170.
            return Pair(newLat.coerceIn(-MAX_LAT, MAX_LAT), ((newLon + 540.0) % 360.0) - 180.0)
        }

        fun tileRangeForViewport(camLat: Double, camLon: Double, zoom: Int, viewWidth: Float, viewHeight: Float, scale: Float): TileRange {
            val cx = lonToWorldX(camLon, zoom)
            val cy = latToWorldY(camLat, zoom)
            // scale is screen pixels per tile, so halfW is half the view in world pixels at this
            // integer zoom; e.g. a 1024-wide view at scale 512 gives 512 * 256 / 512 = 256, one
            // tile each side of centre.
            val halfW = viewWidth / 2.0 * 256.0 / scale
            val halfH = viewHeight / 2.0 * 256.0 / scale
            // Rows are clamped to 0..2^zoom - 1; columns stay unclamped and tileUrl wraps them
            // when the URL is built.
            val last = (1 shl zoom) - 1
            return TileRange(
                minX = floor((cx - halfW) / 256.0).toInt(), maxX = floor((cx + halfW) / 256.0).toInt(),
                minY = floor((cy - halfH) / 256.0).toInt().coerceAtLeast(0), maxY = floor((cy + halfH) / 256.0).toInt().coerceAtMost(last),
                centerWorldX = cx, centerWorldY = cy,
            )
        }

        /** Starts fetching the zoom-10 5x5 DEM and ortho block and the zoom-12 3x3 ortho block around the point. */
        fun prefetchGlobalTerrainAndOrtho(lat: Double, lon: Double) {
            // Tile indices of the point at zoom 10; the loops below skip a DEM tile already
            // cached, and prefetchOrtho checks its own cache.
            val tx10 = floor(lonToWorldX(lon, TERRAIN_ZOOM) / 256.0).toInt()
            val ty10 = floor(latToWorldY(lat, TERRAIN_ZOOM) / 256.0).toInt()
            for (dy in -2..2) for (dx in -2..2) {
                val key = "$TERRAIN_ZOOM/${tx10 + dx}/${ty10 + dy}"
                // The DEM key uses the unwrapped x, the same form getDemTileGrid and
                // sampleRealTerrainElevationFeet look up.
                tileUrl(TERRARIUM_TILES, TERRAIN_ZOOM, tx10 + dx, ty10 + dy)?.takeIf { demGrids.get(key) == null }?.let { url ->
                    fetchAsync(url) { bmp -> demGrids.put(key, decodeTerrariumFeet(pixelsOf(bmp))) }
                }
                prefetchOrtho(TERRAIN_ZOOM, tx10 + dx, ty10 + dy)
            }
            val tx12 = floor(lonToWorldX(lon, 12) / 256.0).toInt()
            val ty12 = floor(latToWorldY(lat, 12) / 256.0).toInt()
            for (dy in -1..1) for (dx in -1..1) prefetchOrtho(12, tx12 + dx, ty12 + dy)
        }

        private fun prefetchOrtho(z: Int, tx: Int, ty: Int) {
            val key = "$z/$tx/$ty"
            // A cached tile is not fetched again; fetchAsync also drops a URL already in flight.
            if (orthoPixels.get(key) != null) return
            tileUrl(IMAGERY_TILES, z, tx, ty)?.let { url -> fetchAsync(url) { bmp -> orthoPixels.put(key, pixelsOf(bmp)) } }
        }

        private fun decodeTerrariumFeet(argb: IntArray): FloatArray = FloatArray(argb.size) { i ->
            val p = argb[i]
            // Channels are read from packed ARGB with alpha ignored; the result is converted at
            // 3.28084 ft per metre.
            val metres = ((p shr 16) and 0xFF) * 256.0 + ((p shr 8) and 0xFF) + (p and 0xFF) / 256.0 - 32768.0
            (metres * 3.28084).toFloat()
        }

        /** Cached 256x256 elevation grid in feet, row-major, or null until it has been fetched. */
        fun getDemTileGrid(zoom: Int, tx: Int, ty: Int): FloatArray? = demGrids.get("$zoom/$tx/$ty")

        /** Cached 256x256 ARGB ortho pixels, or null until they have been fetched. */
        fun getSatOrthoTilePixels(zoom: Int, tx: Int, ty: Int): IntArray? = orthoPixels.get("$zoom/$tx/$ty")

        fun sampleRealTerrainElevationFeet(lat: Double, lon: Double): Double? {
            val wx = lonToWorldX(lon, TERRAIN_ZOOM)
            val wy = latToWorldY(lat, TERRAIN_ZOOM)
            val tx = floor(wx / 256.0).toInt()
            val ty = floor(wy / 256.0).toInt()
            // Null until the covering tile has been prefetched; no fetch starts here.
            val grid = getDemTileGrid(TERRAIN_ZOOM, tx, ty) ?: return null
            // Nearest pixel, no interpolation; the clamp keeps both indices within 0..255.
            val px = (wx - tx * 256.0).toInt().coerceIn(0, 255)
            val py = (wy - ty * 256.0).toInt().coerceIn(0, 255)
            // py shl 8 is py * 256, the row offset in a 256-wide grid.
            return grid[(py shl 8) + px].toDouble()
        }

        /** Starts fetching the 3x3 block of zoom-7 radar tiles of this frame around the point; later samples read it. */
        fun prefetchGlobalWeatherRadar(radarHost: String, radarPath: String, lat: Double, lon: Double) {
            val template = radarTemplate(radarHost, radarPath)
            // Later samples read this frame; a prefetch with another host or path switches every
            // sample to the new frame while its tiles may still be loading.
            radarFrameTemplate = template
            val tx = floor(lonToWorldX(lon, RADAR_ZOOM) / 256.0).toInt()
            val ty = floor(latToWorldY(lat, RADAR_ZOOM) / 256.0).toInt()
            for (dy in -1..1) for (dx in -1..1) {
                val url = tileUrl(template, RADAR_ZOOM, tx + dx, ty + dy) ?: continue
                // Radar pixels are keyed by full URL, so tiles from different frames never mix.
                if (radarPixels.get(url) == null) fetchAsync(url) { bmp -> radarPixels.put(url, pixelsOf(bmp)) }
            }
        }

        /** Precipitation at the point from the prefetched radar frame, 0 (none or not loaded) to 1 (heaviest). */
        fun sampleWeatherRadarIntensity(lat: Double, lon: Double): Float {
            // Returns 0 until a frame has been prefetched, and also while the covering tile is
            // still loading.
            val template = radarFrameTemplate ?: return 0f
            val wx = lonToWorldX(lon, RADAR_ZOOM)
            val wy = latToWorldY(lat, RADAR_ZOOM)
            val tx = floor(wx / 256.0).toInt()
            val ty = floor(wy / 256.0).toInt()
            val pixels = tileUrl(template, RADAR_ZOOM, tx, ty)?.let { radarPixels.get(it) } ?: return 0f
            val p = pixels[((wy - ty * 256.0).toInt().coerceIn(0, 255) shl 8) + (wx - tx * 256.0).toInt().coerceIn(0, 255)]
            // Pixels with alpha below 16 count as no precipitation.
            if ((p ushr 24) < 16) return 0f
            // The nearest colour of the scheme gives the step.
            val step = RADAR_RAMP.indices.minBy { i ->
                val c = RADAR_RAMP[i]
                val dr = ((c shr 16) and 0xFF) - ((p shr 16) and 0xFF)
                val dg = ((c shr 8) and 0xFF) - ((p shr 8) and 0xFF)
                val db = (c and 0xFF) - (p and 0xFF)
                dr * dr + dg * dg + db * db
            }
            // Step i becomes (i + 1) / 9, so the first colour gives about 0.11 and the last gives
            // 1.
            return (step + 1).toFloat() / RADAR_RAMP.size
        }
    }
}
