/*
 * Turns taps on the radar canvas into camera and selection changes. In cockpit HUD mode, a double
 * tap resets the look yaw, pitch and field-of-view zoom states, and single taps do nothing. In map
 * mode, a double tap pans toward the tapped point and zooms in one level. A single tap
 * extrapolates every aircraft by the time since the last poll, projects it to the screen and
 * selects the nearest one within a density-scaled radius. Camera values are fixed for the lifetime
 * of each instance.
 */
package galmevel.radar.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import galmevel.radar.data.MapTileClient
import galmevel.radar.domain.AcousticPhysics
import galmevel.radar.domain.EnrichedAircraft

internal class RadarCanvasTapHandler(
    private val cockpitHudEnabled: Boolean,
    private val cameraLat: Double,
    private val cameraLon: Double,
    private val cameraZoom: Double,
    private val onPanAndZoom: (Double, Double, Double) -> Unit,
    private val lookYawOffsetDegState: MutableFloatState,
    private val lookPitchOffsetDegState: MutableFloatState,
    private val fovZoomFactorState: MutableFloatState,
    private val aircraftList: List<EnrichedAircraft>,
    private val elapsedSecondsSincePoll: State<Double>,
    private val onSelectAircraft: (String) -> Unit,
    private val selectedHex: String?,
    private val onClearSelection: () -> Unit,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Because onDoubleTap is supplied, detectTapGestures holds back onTap until a second tap
        // can be ruled out.
        detectTapGestures(
            onDoubleTap = { offset ->
                if (cockpitHudEnabled) {
                    // Reset the cockpit view to its default look direction and zoom
                    lookYawOffsetDegState.floatValue = 0f
                    lookPitchOffsetDegState.floatValue = 0f
                    fovZoomFactorState.floatValue = 1.0f
                } else {
                    // Floors the density used for tile math at 1.5, so a density of 1.0 is treated
                    // as 1.5.
                    val densityFactor = density.coerceAtLeast(1.5f)
                    val width = size.width
                    val height = size.height
                    val centerX = width / 2.0f
                    val centerY = height / 2.0f
                    // Measured from the tap toward the centre, so a tap 100 px right of centre
                    // gives offsetX = -100.
                    val offsetX = centerX - offset.x
                    val offsetY = centerY - offset.y

                    // Only half the delta is passed, so -100 becomes -50 and the pan covers half
                    // the tap's distance from centre.
                    val (newLat, newLon) = MapTileClient.panCameraByScreenDelta(
                        cameraLat,
                        cameraLon,
                        cameraZoom,
                        offsetX * 0.5f,
                        offsetY * 0.5f,
                        densityFactor,
                    )
                    // Zoom caps at 15.5, so 15.0 becomes 15.5 and 15.5 stays at 15.5.
                    val nextZoom = (cameraZoom + 1.0).coerceAtMost(15.5)
                    onPanAndZoom(newLat, newLon, nextZoom)
                }
            },
            onTap = { offset ->
                if (!cockpitHudEnabled) {
                    val densityFactor = density.coerceAtLeast(1.5f)
                    val width = size.width
                    val height = size.height
                    val centerX = width / 2.0f
                    val centerY = height / 2.0f
                    val center = Offset(centerX, centerY)
                    var closestHex: String? = null
                    // Uses raw density, not the floored value, so at density 2.0 a tap must land
                    // within 92 px.
                    var closestDist = 46.0f * density
                    for (a in aircraftList) {
                        val (lat, lon) = AcousticPhysics.deadReckonPosition(
                            a.raw,
                            elapsedSecondsSincePoll.value,
                        )
                        val screenPos = MapTileClient.latLonToScreenOffset(
                            cameraLat,
                            cameraLon,
                            cameraZoom,
                            lat,
                            lon,
                            center,
                            densityFactor,
                        )
                        val distance = kotlin.math.hypot(offset.x - screenPos.x, offset.y - screenPos.y)
                        // A strict comparison keeps the earlier aircraft on a tie, and each hit
                        // narrows the radius for the rest.
                        if (distance < closestDist) {
                            closestDist = distance
                            closestHex = a.raw.hex
                        }
                    }
                    // A miss clears any existing selection and otherwise does nothing.
                    if (closestHex != null) {
                        onSelectAircraft(closestHex)
                    } else if (selectedHex != null) {
                        onClearSelection()
                    }
                }
            },
        )
    }
}
