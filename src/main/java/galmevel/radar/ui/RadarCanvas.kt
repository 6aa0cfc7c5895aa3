package galmevel.radar.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.ln
import kotlin.math.max
import galmevel.radar.data.AirportCoordinate
import galmevel.radar.data.AviationWeatherSnapshot
import galmevel.radar.data.MapStyle
import galmevel.radar.data.MapTileClient
import galmevel.radar.data.TrackedFlightTelemetry
import galmevel.radar.domain.EnrichedAircraft
import galmevel.radar.domain.EnthusiastAvionicsTelemetry
import galmevel.radar.domain.ObserverLocation

// Radar map / cockpit view: sets up remembered state, effects, gesture input and drawing.
@Composable
fun RadarCanvas(
    observer: ObserverLocation,
    cameraLat: Double,
    cameraLon: Double,
    cameraZoom: Double,
    mapStyle: MapStyle,
    mapTileClient: MapTileClient,
    showWeatherRadar: Boolean,
    weatherSnapshot: AviationWeatherSnapshot?,
    aircraftList: List<EnrichedAircraft>,
    selectedHex: String?,
    previewHex: String?,
    trackedFlightTelemetry: TrackedFlightTelemetry?,
    selectedRouteOrigin: AirportCoordinate?,
    selectedRouteDestination: AirportCoordinate?,
    selectedFlightTrail: List<Pair<Double, Double>>,
    cockpitHudEnabled: Boolean,
    pilotCameraMode: PilotCameraMode,
    externalLookYawDeg: Float,
    externalLookPitchDeg: Float,
    externalFovZoom: Float,
    selectedAvionics: EnthusiastAvionicsTelemetry?,
    flyInProgress: Float,
    elapsedSecondsSincePoll: Double,
    radarSweepAngleDeg: Float,
    onSelectAircraft: (String) -> Unit,
    onClearSelection: () -> Unit,
    onPanAndZoom: (Double, Double, Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    val tileInvalidateTick = remember { mutableLongStateOf(0L) }
    val lookYawOffsetDegState = remember { mutableFloatStateOf(0f) }
    var lookYawOffsetDeg by lookYawOffsetDegState
    val lookPitchOffsetDegState = remember { mutableFloatStateOf(0f) }
    var lookPitchOffsetDeg by lookPitchOffsetDegState
    val fovZoomFactorState = remember { mutableFloatStateOf(1f) }
    var fovZoomFactor by fovZoomFactorState

    // Any change of selected aircraft, HUD mode or camera mode recentres the look direction and
    // restores the default field of view.
    LaunchedEffect(selectedHex, cockpitHudEnabled, pilotCameraMode) {
        lookYawOffsetDeg = 0f
        lookPitchOffsetDeg = 0f
        fovZoomFactor = 1f
    }

    // The transform detector is keyed on Unit and never restarts, so it reads these wrappers to
    // see the latest camera, mode and callback instead of the values from the first composition.
    val currentLat by rememberUpdatedState(cameraLat)
    val currentLon by rememberUpdatedState(cameraLon)
    val currentZoom by rememberUpdatedState(cameraZoom)
    val currentCockpitHud by rememberUpdatedState(cockpitHudEnabled)
    val currentOnPanAndZoom by rememberUpdatedState(onPanAndZoom)

    // Remembered so the paints are not rebuilt on every recomposition.
    val labelPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            textSize = 24f
            typeface = Typeface.MONOSPACE
            isFakeBoldText = true
        }
    }
    val subLabelPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.argb(215, 0, 240, 255)
            textSize = 19f
            typeface = Typeface.MONOSPACE
        }
    }

    Canvas(
        modifier = modifier
            .clipToBounds()
            .pointerInput(Unit) {
                // Cockpit view: drag looks around and pinch changes the field of view.
                // Map view: drag pans the camera and pinch changes the map zoom level.
                detectTransformGestures { _, pan, zoom, _ ->
                    if (currentCockpitHud) {
                        // The drag is 0.16 degrees per pixel. Kotlin's % keeps the sign of the
                        // dividend, giving a value in (-360, 360), and the branches fold it into
                        // [-180, 180]. For example, 170 with pan.x = -100 gives 186, which becomes
                        // -174.
                        val wrappedYaw = (lookYawOffsetDeg - pan.x * 0.16f) % 360f
                        lookYawOffsetDeg = when {
                            wrappedYaw > 180f -> wrappedYaw - 360f
                            wrappedYaw < -180f -> wrappedYaw + 360f
                            else -> wrappedYaw
                        }
                        // Pitch is 0.11 degrees per pixel and its limits are uneven: 38 degrees
                        // one way and 32 the other.
                        lookPitchOffsetDeg = (lookPitchOffsetDeg + pan.y * 0.11f).coerceIn(-38f, 32f)
                        if (zoom != 1f) {
                            // Each gesture frame may scale by at most 0.8 to 1.25, so one noisy
                            // pinch frame cannot jump the view. The total factor stays within 0.65
                            // to 2.5.
                            fovZoomFactor = (fovZoomFactor * zoom.coerceIn(0.8f, 1.25f)).coerceIn(0.65f, 2.5f)
                        }
                    } else {
                        // Shadows the scope's density with a floor of 1.5 before it is passed to
                        // the pan conversion.
                        val density = density.coerceAtLeast(1.5f)
                        val zoomEl = zoom.toDouble().coerceIn(0.5, 2.0)
                        // Converts pinch scale to map zoom levels with log2, so a scale of 2.0
                        // adds one level. The clamp limits each frame to one level either way, and
                        // the result stays within 3.5 to 15.5.
                        val nz = (currentZoom + ln(zoomEl) / ln(2.0)).coerceIn(3.5, 15.5)
                        // The pan is converted at the new zoom nz, so pan and zoom from the same
                        // frame are applied together.
                        val (newLat, newLon) = MapTileClient.panCameraByScreenDelta(
                            currentLat,
                            currentLon,
                            nz,
                            pan.x,
                            pan.y,
                            density,
                        )
                        currentOnPanAndZoom(newLat, newLon, nz)
                    }
                }
            }
            .pointerInput(
                aircraftList,
                cameraLat,
                cameraLon,
                cameraZoom,
                selectedHex,
                cockpitHudEnabled,
            ) {
                // This detector restarts whenever one of its keys changes, because the tap lambda
                // reads those parameters directly.
                detectTapGestures(
                    onTap = { tap ->
                        val list = aircraftList

                        if (cockpitHudEnabled) {
                            val w = size.width.toFloat()
                            val h = size.height.toFloat()
                            // A cheap check for any hit comes first. The per-aircraft search below
                            // runs only when it succeeds, and a miss clears the selection.
                            val isHit = AircraftProjection.findFirstWorldFacingHit(
                                aircraftList = list,
                                tapX = tap.x,
                                tapY = tap.y,
                                screenWidth = w,
                                screenHeight = h,
                                cameraLat = cameraLat,
                                cameraLon = cameraLon,
                                cameraZoom = cameraZoom,
                                elapsedSeconds = elapsedSecondsSincePoll,
                                lookYawOffsetDeg = lookYawOffsetDeg,
                                lookPitchOffsetDeg = lookPitchOffsetDeg,
                                fovZoomFactor = fovZoomFactor,
                            )
                            if (isHit) {
                                // firstOrNull means that when several aircraft overlap the tap,
                                // the first one in list order wins.
                                val hexFound = list
                                    .firstOrNull { aircraft ->
                                        val pf =
                                            AircraftProjection.projectAircraftToWorldScreen(
                                                aircraft = aircraft,
                                                rotationDeg = 0f,
                                                dimVelocity = false,
                                                screenWidth = w,
                                                screenHeight = h,
                                                cameraLat = cameraLat,
                                                cameraLon = cameraLon,
                                                cameraZoom = cameraZoom,
                                                elapsedSeconds = elapsedSecondsSincePoll,
                                                lookYawOffsetDeg = lookYawOffsetDeg,
                                                lookPitchOffsetDeg = lookPitchOffsetDeg,
                                                fovZoomFactor = fovZoomFactor,
                                            )
                                        if (pf != null && pf.worldFacing) {
                                            // The hit circle grows with the projected scale but
                                            // never drops below 38 px. Its centre sits 14.2 ×
                                            // scale above the projected point, where the icon is
                                            // drawn.
                                            val hitR = max(38f, pf.scaleMultiplier * 64f * 0.95f)
                                            val dx = tap.x - pf.x
                                            val dy = tap.y - (pf.y - 14.2f * pf.scaleMultiplier)
                                            dx * dx + dy * dy <= hitR * hitR
                                        } else {
                                            // Aircraft that are not world-facing, or that fail to
                                            // project, use a fixed 50 px circle.
                                            val hitR = 50f
                                            val scrY = pf?.y ?: 0f
                                            val scrX = pf?.x ?: 0f
                                            val iconY =
                                                scrY - 14.2f * ((pf?.scaleMultiplier) ?: 0f)
                                            val dx = tap.x - scrX
                                            val dy = tap.y - iconY
                                            dx * dx + dy * dy <= hitR * hitR
                                        }
                                    }?.hex
                                if (hexFound != null) {
                                    onSelectAircraft(hexFound)
                                    // Only yaw and pitch are recentred here; the field of view is
                                    // kept.
                                    lookYawOffsetDeg = 0f
                                    lookPitchOffsetDeg = 0f
                                } else {
                                    onClearSelection()
                                }
                            } else {
                                onClearSelection()
                            }
                        } else {
                            // In map view, a hit is any aircraft whose projected position lies
                            // within 50 px of the tap, and the first match in list order wins.
                            val hitRadiusPx = 50f
                            val hitId = list
                                .firstOrNull { entry ->
                                    val (sx, sy) =
                                        MapTileClient.projectToScreen(
                                            entry.latitude,
                                            entry.longitude,
                                            size.width.toFloat(),
                                            size.height.toFloat(),
                                            cameraLat,
                                            cameraLon,
                                            cameraZoom,
                                        )
                                    val dx = tap.x - sx
                                    val dy = tap.y - sy
                                    dx * dx + dy * dy <= hitRadiusPx * hitRadiusPx
                                }?.hex
                            if (hitId != null) {
                                onSelectAircraft(hitId)
                            } else {
                                onClearSelection()
                            }
                        }
                    },
                )
            },
    ) {
        // The look offsets and FOV are passed as state holders rather than values, so the draw
        // layer reads their current values each time it draws.
        drawRadarCanvasLayer(
            aircraftList = aircraftList,
            trackedFlightTelemetry = trackedFlightTelemetry,
            selectedRouteOrigin = selectedRouteOrigin,
            selectedRouteDestination = selectedRouteDestination,
            cockpitHudEnabled = cockpitHudEnabled,
            selectedAvionics = selectedAvionics,
            cameraLat = cameraLat,
            cameraLon = cameraLon,
            cameraZoom = cameraZoom,
            mapTileClient = mapTileClient,
            mapStyle = mapStyle,
            showWeatherRadar = showWeatherRadar,
            weatherSnapshot = weatherSnapshot,
            observer = observer,
            radarSweepAngleDeg = radarSweepAngleDeg,
            subLabelPaint = subLabelPaint,
            elapsedSecondsSincePoll = elapsedSecondsSincePoll,
            labelPaint = labelPaint,
            tileInvalidateTick = tileInvalidateTick,
            selectedHex = selectedHex,
            pilotCameraMode = pilotCameraMode,
            externalLookYawDeg = externalLookYawDeg,
            externalLookPitchDeg = externalLookPitchDeg,
            externalFovZoom = externalFovZoom,
            lookYawOffsetDeg = lookYawOffsetDegState,
            lookPitchOffsetDeg = lookPitchOffsetDegState,
            fovZoomFactor = fovZoomFactorState,
            selectedFlightTrail = selectedFlightTrail,
            previewHex = previewHex,
            flyInProgress = flyInProgress,
            scope = this,
        )
    }
}
