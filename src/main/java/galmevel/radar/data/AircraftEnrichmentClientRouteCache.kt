package galmevel.radar.data

import galmevel.radar.domain.FlightRouteInfo

/** LRU по порядку доступа, не больше 200 записей. */
internal class AircraftEnrichmentClientRouteCache : LinkedHashMap<String, FlightRouteInfo?>(128, 0.75f, true) {
    /**
     * Runs after every insert; reads also refresh order, so eviction skips recently read routes.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, FlightRouteInfo?>?): Boolean = size > 200
}
