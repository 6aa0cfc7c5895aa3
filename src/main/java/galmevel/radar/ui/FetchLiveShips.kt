/*
 * Requests real-time vessels around the settled camera centre and returns them as RawAircraftState
 * items. Both coordinates are read from the Compose states at call time.
 */
package galmevel.radar.ui

import androidx.compose.runtime.MutableDoubleState
import kotlin.math.max
import galmevel.radar.data.AisMarineClient
import galmevel.radar.domain.RawAircraftState

/**
 * The visible radius is widened by 15 percent and then clamped: 10 nm gives 16, 40 gives 46 and 60
 * gives 65.
 */
internal suspend fun fetchLiveShips(
    aisMarineClient: AisMarineClient,
    settledRadiusNm: Double,
    settledCameraLat: MutableDoubleState,
    settledCameraLon: MutableDoubleState
): List<RawAircraftState> {
    // Radius is kept between 16 and 65 nm.
    return aisMarineClient.fetchRealTimeVessels(
        settledCameraLat.doubleValue,
        settledCameraLon.doubleValue,
        max(settledRadiusNm * 1.15, 16.0).coerceAtMost(65.0),
        26
    )
}
