/*
 * Fills the selected aircraft's detail states in three sequential suspend steps: historical trail,
 * route metadata, then photo metadata and thumbnail bitmap. Each state is written only when its
 * step yields a value, so earlier content stays in place after an empty or failed lookup.
 */
package galmevel.radar.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import galmevel.radar.data.AircraftEnrichmentClient
import galmevel.radar.domain.AircraftPhotoMetadata
import galmevel.radar.domain.EnrichedAircraft
import galmevel.radar.domain.FlightRouteInfo

internal suspend fun loadAircraftEnrichment(
    enrichmentClient: AircraftEnrichmentClient,
    hex: String,
    callsign: String?,
    reg: String?,
    target: EnrichedAircraft,
    selectedFlightTrailState: MutableState<List<Pair<Double, Double>?>>,
    selectedRouteInfoState: MutableState<FlightRouteInfo?>,
    selectedPhotoMetaState: MutableState<AircraftPhotoMetadata?>,
    selectedPhotoBitmapState: MutableState<ImageBitmap?>
) {
    // Fetch historical trail
    val fullTrail = enrichmentClient.fetchHistoricalTrailAndRoute(hex, callsign, reg, target.raw.lat, target.raw.lon)
    // An empty trail is not written, so a trail already shown stays in place instead of being
    // cleared.
    if (fullTrail.isNotEmpty()) {
        selectedFlightTrailState.value = fullTrail
    }
    
    // Static Route Metadata
    val routeInfo = callsign?.let { enrichmentClient.getCachedRoute(it) } ?: enrichmentClient.fetchRouteInfo(callsign)
    // The cache is consulted only when a callsign exists. A cache miss or a null callsign falls
    // through to fetchRouteInfo, which receives the possibly-null callsign.
    if (routeInfo != null) {
        selectedRouteInfoState.value = routeInfo
    }
    
    // Photo
    val meta = enrichmentClient.fetchPhotoMetadata(hex, reg) ?: enrichmentClient.getCachedPhotoMetadata(hex)
    // Unlike the route, the photo lookup tries a fresh fetch first and uses cached metadata only
    // as the fallback.
    if (meta != null) {
        selectedPhotoMetaState.value = meta
        // The bitmap can only be requested once metadata exists, because its URL comes from it. A
        // null bitmap leaves the earlier image unchanged.
        val bmp = enrichmentClient.fetchBitmap(meta.thumbnailUrl)
        if (bmp != null) {
            selectedPhotoBitmapState.value = bmp
        }
    }
}
