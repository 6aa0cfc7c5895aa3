package galmevel.radar.data

import androidx.compose.ui.graphics.ImageBitmap

/** LRU по порядку доступа, не больше 48 битмапов. */
internal class AircraftEnrichmentClientBitmapCache : LinkedHashMap<String, ImageBitmap?>(48, 0.75f, true) {
    /**
     * Checked after each put; the 49th entry evicts the least recently accessed bitmap.
     */
    override fun removeEldestEntry(eldest: Map.Entry<String, ImageBitmap?>?): Boolean = size > 48
}
