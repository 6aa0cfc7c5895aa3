package galmevel.radar.data

/** LRU по порядку доступа: сверх 96 записей отбрасываем давно не читаные. */
internal class AircraftEnrichmentClientTrailCache : LinkedHashMap<String, List<Pair<Double, Double>>>(64, 0.75f, true) {
    /**
     * Inserting the 97th trail drops the one longest unread, keeping 96.
     */
    override fun removeEldestEntry(eldest: Map.Entry<String, List<Pair<Double, Double>>>?): Boolean = size > 96
}
