/*
 * Fetches an aviation weather snapshot centred on the settled camera position, reading both
 * Compose double states when called.
 */
package galmevel.radar.ui

import androidx.compose.runtime.MutableDoubleState
import kotlin.math.max
import galmevel.radar.data.AviationWeatherSnapshot
import galmevel.radar.data.WeatherClient

/**
 * The radius is 1.35 times the visible one with no upper cap: 20 nm gives 60 and 100 gives 135.
 */
internal suspend fun fetchSnapshot(
    weatherClient: WeatherClient,
    settledRadiusNm: Double,
    settledCameraLat: MutableDoubleState,
    settledCameraLon: MutableDoubleState
): AviationWeatherSnapshot {
    // Query a wider area than the visible radius, at least 60 nm.
    return weatherClient.fetchWeatherSnapshot(
        settledCameraLat.doubleValue,
        settledCameraLon.doubleValue,
        max(settledRadiusNm * 1.35, 60.0)
    )
}
