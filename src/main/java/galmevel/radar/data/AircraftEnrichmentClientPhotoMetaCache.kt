package galmevel.radar.data

import galmevel.radar.domain.AircraftPhotoMetadata

/** LRU по порядку доступа, не больше 200 записей. */
internal class AircraftEnrichmentClientPhotoMetaCache : LinkedHashMap<String, AircraftPhotoMetadata?>(128, 0.75f, true) {
    /**
     * Initial capacity 128 is below the 200 cap, so the table grows once.
     */
    override fun removeEldestEntry(eldest: Map.Entry<String, AircraftPhotoMetadata?>?): Boolean = size > 200
}
