/*
 * Callable action that selects an aircraft and moves the camera onto it when it sits beyond 85% of
 * the viewport radius.
 */
package galmevel.radar.ui

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import galmevel.radar.domain.EnrichedAircraft

internal class SelectAircraftAction(
    private val item: EnrichedAircraft,
    private val viewportRadiusNm: Double,
    private val selectedHex: MutableState<String?>,
    private val userHasPannedMap: MutableState<Boolean>,
    private val cameraLat: MutableDoubleState,
    private val cameraLon: MutableDoubleState
) : () -> Unit {
    override fun invoke() {
        selectedHex.value = item.raw.hex
        // Recenter the camera when the aircraft lies near or beyond the viewport edge
        if (item.acoustic.horizontalDistanceNm > viewportRadiusNm * 0.85) {
            // With a 10 nm radius the threshold is 8.5 nm. A target at 9 nm takes this branch,
            // while one at 8 nm is only selected.
            userHasPannedMap.value = true
            cameraLat.doubleValue = item.raw.lat
            cameraLon.doubleValue = item.raw.lon
        }
    }
}
