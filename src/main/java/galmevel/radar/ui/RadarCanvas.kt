/*
 * Draws an interactive radar and map view in Compose, and turns drags and pinches into either map
 * panning and zooming or cockpit look-around. RadarCanvas keeps the shared state cells: look yaw,
 * look pitch, field-of-view zoom and a tile invalidation tick. It passes those cells, not their
 * values, to the gesture handlers, the tap handler and drawRadarScope, so gestures and tile loads
 * redraw the frame without recomposing. drawRadarScope either hands the whole frame to the pilot
 * POV renderer or paints layers from back to front: background, coastlines, base tiles, style
 * tint, weather tiles, range rings and sweep, airports, the selected flight's trail and route,
 * then aircraft glyphs with labels. Labels are placed greedily against a growing list of occupied
 * rectangles, so the order of aircraftList decides which labels move when space is tight.
 */
package galmevel.radar.ui

import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import galmevel.radar.data.AirportCoordinate
import galmevel.radar.data.AviationWeatherSnapshot
import galmevel.radar.data.FlightSearchClient
import galmevel.radar.data.MapStyle
import galmevel.radar.data.MapTileClient
import galmevel.radar.data.TrackedFlightTelemetry
import galmevel.radar.domain.AcousticPhysics
import galmevel.radar.domain.AirframeSilhouette
import galmevel.radar.domain.EnrichedAircraft
import galmevel.radar.domain.EnthusiastAvionicsTelemetry
import galmevel.radar.domain.InterestReason
import galmevel.radar.domain.ObserverLocation
import galmevel.radar.domain.RarityTier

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
    // Bumped by tile-load callbacks. drawRadarScope reads it first, so a finished download redraws
    // the Canvas on its own.
    val tileInvalidateTick = remember { mutableLongStateOf(0L) }
    // Look yaw offset in degrees, kept within [-180, 180] by the drag handler. The state object
    // itself goes to the tap handler and the draw call, so all three see one value.
    val lookYawOffsetDegState = remember { mutableFloatStateOf(0f) }
    var lookYawOffsetDeg by lookYawOffsetDegState
    // Look pitch offset in degrees. The cockpit drag handler clamps it to [-38, 32].
    val lookPitchOffsetDegState = remember { mutableFloatStateOf(0f) }
    var lookPitchOffsetDeg by lookPitchOffsetDegState
    // Multiplier on the cockpit field of view. The pinch handler keeps it in [0.65, 2.5], and 1
    // means no zoom.
    val fovZoomFactorState = remember { mutableFloatStateOf(1f) }
    var fovZoomFactor by fovZoomFactorState

    // Runs on first composition and again whenever the selection, the HUD flag or the camera mode
    // changes, so each new target or view starts looking straight ahead at unit zoom.
    LaunchedEffect(selectedHex, cockpitHudEnabled, pilotCameraMode) {
        lookYawOffsetDeg = 0f
        lookPitchOffsetDeg = 0f
        fovZoomFactor = 1f
    }

    // The transform detector below is keyed on Unit and never restarts, so it reads camera, HUD
    // flag and callback through these wrappers; plain parameters would stay frozen at their first
    // values.
    val currentLat by rememberUpdatedState(cameraLat)
    val currentLon by rememberUpdatedState(cameraLon)
    val currentZoom by rememberUpdatedState(cameraZoom)
    val currentCockpitHud by rememberUpdatedState(cockpitHudEnabled)
    val currentOnPanAndZoom by rememberUpdatedState(onPanAndZoom)
    // The tap detector restarts only when one of its keys changes, so it reads the time since the
    // poll through this wrapper to project aircraft where they are drawn now.
    val currentElapsedSecondsSincePoll = rememberUpdatedState(elapsedSecondsSincePoll)

    // Remembered so the same android.graphics.Paint is reused across recompositions. Text is drawn
    // through the native canvas, which needs a Paint rather than a Compose text style.
    val labelPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            textSize = 24f
            typeface = Typeface.MONOSPACE
            isFakeBoldText = true
        }
    }
    // Smaller monospace Paint for the second line of labels and for airport METAR tags.
    val subLabelPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.argb(215, 0, 240, 255)
            textSize = 19f
            typeface = Typeface.MONOSPACE
        }
    }

    // Two pointerInput modifiers share the surface. The first handles transforms for the whole
    // lifetime of the Canvas. The second rebuilds its tap handler whenever the aircraft list,
    // camera, selection or HUD flag changes, so taps are tested against what is currently drawn.
    Canvas(
        modifier = modifier
            .clipToBounds()
            .pointerInput(Unit) {
                // Cockpit view: drag looks around and pinch changes the field of view.
                // Map view: drag pans the camera and pinch changes the map zoom level.
                detectTransformGestures { _, pan, zoom, _ ->
                    if (currentCockpitHud) {
                        // Dragging right (positive pan.x) turns the view left at 0.16 degrees per
                        // pixel. Kotlin's % keeps the dividend's sign, so the result is in (-360,
                        // 360), and the when folds it into [-180, 180]. For example, 170 with
                        // pan.x -100 gives 186, which becomes -174.
                        val wrappedYaw = (lookYawOffsetDeg - pan.x * 0.16f) % 360f
                        lookYawOffsetDeg = when {
                            wrappedYaw > 180f -> wrappedYaw - 360f
                            wrappedYaw < -180f -> wrappedYaw + 360f
                            else -> wrappedYaw
                        }
                        // 0.11 degrees per pixel of vertical drag, limited to 38 degrees one way
                        // and 32 the other.
                        lookPitchOffsetDeg = (lookPitchOffsetDeg + pan.y * 0.11f).coerceIn(-38f, 32f)
                        if (zoom != 1f) {
                            // Each pinch event's factor is capped to [0.8, 1.25] before it is
                            // applied, so one jumpy event cannot jump the view. For example, 2.4
                            // times a raw 1.3 becomes 2.4 × 1.25 = 3.0, which is clamped to 2.5.
                            fovZoomFactor = (fovZoomFactor * zoom.coerceIn(0.8f, 1.25f)).coerceIn(0.65f, 2.5f)
                        }
                    } else {
                        // The same 1.5 floor as densityScale in drawRadarScope. Without it, pan
                        // distances would not match the drawn map on low-density screens.
                        val density = density.coerceAtLeast(1.5f)
                        val pinchScale = zoom.toDouble().coerceIn(0.5, 2.0)
                        // Converts the pinch ratio to zoom levels with log2. From zoom 10, a pinch
                        // of 2.0 gives 11 and a pinch of 0.5 gives 9. The 0.5–2.0 clamp limits one
                        // event to at most one level, and the result stays within [3.5, 15.5].
                        val nz = (currentZoom + ln(pinchScale) / ln(2.0)).coerceIn(3.5, 15.5)
                        // The pan is converted at the new zoom nz, so a pinch and drag in the same
                        // event move the map at the scale being shown.
                        val (newLat, newLon) = MapTileClient.panCameraByScreenDelta(
                            currentLat,
                            currentLon,
                            nz,
                            pan.x,
                            pan.y,
                            density,
                        )
                        // Nothing changes locally; the caller must feed the new camera back in as
                        // parameters for the map to move.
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
                block = RadarCanvasTapHandler(
                    cockpitHudEnabled, cameraLat, cameraLon, cameraZoom, onPanAndZoom, lookYawOffsetDegState, lookPitchOffsetDegState,
                    fovZoomFactorState, aircraftList, currentElapsedSecondsSincePoll, onSelectAircraft, selectedHex, onClearSelection,
                ),
            ),
    ) {
        // Runs in the draw phase. The state objects are passed whole, so their reads happen here
        // and a change redraws the frame without recomposing RadarCanvas.
        drawRadarScope(
            canvas = this,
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
            tileInvalidateTickState = tileInvalidateTick,
            selectedHex = selectedHex,
            pilotCameraMode = pilotCameraMode,
            externalLookYawDeg = externalLookYawDeg,
            externalLookPitchDeg = externalLookPitchDeg,
            externalFovZoom = externalFovZoom,
            lookYawOffsetDegState = lookYawOffsetDegState,
            lookPitchOffsetDegState = lookPitchOffsetDegState,
            fovZoomFactorState = fovZoomFactorState,
            selectedFlightTrail = selectedFlightTrail,
            previewHex = previewHex,
            flyInProgress = flyInProgress,
        )
    }
}

/**
 * Palette shared by the drawing helpers. The non-private colours are visible outside this file,
 * and resolveAircraftColor returns several of them.
 */
private val BgDeepSpace = Color(0xFF050911)
private val RadarGridCyan = Color(0xFF0E293C)
val AcousticEmerald = Color(0xFF10B981)
val TacticalCyan = Color(0xFF00F0FF)
private val MilitaryAmber = Color(0xFFFFB800)
val EmergencyCrimson = Color(0xFFFF2E54)
private val MythicGold = Color(0xFFFFD166)
val EpicPurple = Color(0xFFC084FC)
private val CoastlineStroke = Color(0xFF1E4E68)
private val LandFill = Color(0xFF0A1624)

// Paints one radar frame: background, coastlines, map tiles, range rings, sweep,
// airports with weather markers, the selected flight, and the aircraft with labels.
// With the cockpit HUD on and a selected target, the pilot POV view is drawn instead.
private fun drawRadarScope(
    canvas: DrawScope,
    aircraftList: List<EnrichedAircraft>,
    trackedFlightTelemetry: TrackedFlightTelemetry?,
    selectedRouteOrigin: AirportCoordinate?,
    selectedRouteDestination: AirportCoordinate?,
    cockpitHudEnabled: Boolean,
    selectedAvionics: EnthusiastAvionicsTelemetry?,
    cameraLat: Double,
    cameraLon: Double,
    cameraZoom: Double,
    mapTileClient: MapTileClient,
    mapStyle: MapStyle,
    showWeatherRadar: Boolean,
    weatherSnapshot: AviationWeatherSnapshot?,
    observer: ObserverLocation,
    radarSweepAngleDeg: Float,
    subLabelPaint: Paint,
    elapsedSecondsSincePoll: Double,
    labelPaint: Paint,
    tileInvalidateTickState: MutableLongState,
    selectedHex: String?,
    pilotCameraMode: PilotCameraMode,
    externalLookYawDeg: Float,
    externalLookPitchDeg: Float,
    externalFovZoom: Float,
    lookYawOffsetDegState: MutableFloatState,
    lookPitchOffsetDegState: MutableFloatState,
    fovZoomFactorState: MutableFloatState,
    selectedFlightTrail: List<Pair<Double, Double>>,
    previewHex: String?,
    flyInProgress: Float
) {
    // The value is discarded; the read only subscribes this draw pass to the tick so tile
    // callbacks trigger a redraw.
    tileInvalidateTickState.read()
    // Screens below 1.5 density are drawn as if at 1.5, matching the gesture handler. Every
    // projection below takes this value.
    val densityScale = canvas.density.coerceAtLeast(1.5f)
    val w = canvas.size.width
    val h = canvas.size.height
    val center = Offset(w / 2f, h / 2f)

    // Matches the selected hex without regard to case; the first match wins, and a null selection
    // always gives null.
    val activeTarget = aircraftList.find { selectedHex != null && it.raw.hex.equals(selectedHex, ignoreCase = true) }
    // Airports from tracked telemetry take precedence over the route chosen in the UI; either may
    // be null.
    val routeOrig = trackedFlightTelemetry?.originAirport ?: selectedRouteOrigin
    val routeDest = trackedFlightTelemetry?.destinationAirport ?: selectedRouteDestination

    // All three must be present. With the HUD enabled but no target in the current list, or no
    // avionics, the ordinary map is drawn instead.
    if (cockpitHudEnabled && activeTarget != null && selectedAvionics != null) {
        // User look offsets are added to the external ones without wrapping. Pitch is clamped to
        // [-45, 40], wider than the gesture's own range, and the combined zoom is clamped to
        // [0.65, 2.5]; for example, 2.0 × 1.5 = 3.0 becomes 2.5.
        with(PilotPovRenderer) { canvas.drawPilotPovSyntheticVision(
            aircraft = activeTarget,
            avionics = selectedAvionics,
            observer = observer,
            aircraftList = aircraftList,
            weatherSnapshot = weatherSnapshot,
            routeOrigin = routeOrig,
            routeDestination = routeDest,
            elapsedSecondsSincePoll = elapsedSecondsSincePoll,
            cameraMode = pilotCameraMode,
            lookYawOffsetDeg = (lookYawOffsetDegState.read() + externalLookYawDeg),
            lookPitchOffsetDeg = (lookPitchOffsetDegState.read() + externalLookPitchDeg).coerceIn(-45f, 40f),
            fovZoomFactor = (fovZoomFactorState.read() * externalFovZoom).coerceIn(0.65f, 2.5f),
            radarSweepAngleDeg = radarSweepAngleDeg,
            labelPaint = labelPaint,
            subLabelPaint = subLabelPaint
        ) }
        // The POV renderer owns the whole frame in this mode, so none of the map layers below are
        // painted.
        return
    }

    // drawRect without a size fills the whole canvas, so this clears the previous frame's content.
    canvas.drawRect(BgDeepSpace)

    // Draw Coastlines mapped to Web Mercator projection with crisp aviation-style line coordinates
    canvas.drawCoastlinePolygonMercator(PR_MAIN_COASTLINE, cameraLat, cameraLon, cameraZoom, center, densityScale, strokeOnly = true)
    // These outlines are drawn before the tiles, so any tile drawn later paints over them where it
    // covers them.
    canvas.drawCoastlinePolygonMercator(VIEQUES_COASTLINE, cameraLat, cameraLon, cameraZoom, center, densityScale, strokeOnly = true)
    canvas.drawCoastlinePolygonMercator(CULEBRA_COASTLINE, cameraLat, cameraLon, cameraZoom, center, densityScale, strokeOnly = true)

    // Draw slippy map raster tiles
    canvas.drawSlippyMapTiles(mapTileClient, mapStyle, cameraLat, cameraLon, cameraZoom, densityScale) {
        // Copies the client's load counter into the tick state; the read at the top of this
        // function turns that write into a new frame.
        tileInvalidateTickState.write(mapTileClient.tileLoadCounter)
    }

    // Overlay Cohesive Modern Tactical Choropleth Coastlines and Land polygons
    when (mapStyle) {
        // Only this style paints filled land over the tiles, with a second, stronger stroke; the
        // other styles just tint the tiles.
        MapStyle.TACTICAL_DARK -> {
            // Dark land fill so the landmass stands out against the ocean
            canvas.drawRect(color = Color(0x4C030C18)) 
            canvas.drawCoastlinePolygonMercator(PR_MAIN_COASTLINE, cameraLat, cameraLon, cameraZoom, center, densityScale, strokeOnly = false)
            canvas.drawCoastlinePolygonMercator(VIEQUES_COASTLINE, cameraLat, cameraLon, cameraZoom, center, densityScale, strokeOnly = false)
            canvas.drawCoastlinePolygonMercator(CULEBRA_COASTLINE, cameraLat, cameraLon, cameraZoom, center, densityScale, strokeOnly = false)
        }
        // Weaker wash than the terrain styles below.
        MapStyle.SATELLITE -> {
            // Dark terrain tint to keep avionics graphics readable
            canvas.drawRect(color = Color(0x38040B14))
        }
        // Both styles share one tint.
        MapStyle.TERRAIN, MapStyle.AVIATION_VFR -> {
            // Dark tint wash
            canvas.drawRect(color = Color(0x60050D1A))
        }
    }

    // Overlay precipitation radar tiles
    if (showWeatherRadar && weatherSnapshot != null && weatherSnapshot.radarPath.isNotBlank()) {
        // Drawn after the land tint so the precipitation stays on top; skipped when the snapshot
        // has no radar path.
        canvas.drawWeatherRadarTiles(mapTileClient, weatherSnapshot.radarHost, weatherSnapshot.radarPath, cameraLat, cameraLon, cameraZoom, densityScale) {
            tileInvalidateTickState.write(mapTileClient.tileLoadCounter)
        }
    }

    // Observer position on screen relative to the camera center
    val obsScreenPos = MapTileClient.latLonToScreenOffset(cameraLat, cameraLon, cameraZoom, observer.lat, observer.lon, center, densityScale)

    // Draw distance rings using geographic mathematics (5nm, 8.5nm, 15nm) 
    val rangeRadius8_5nmPixels = MapTileClient.nmToScreenPixels(AcousticPhysics.ACOUSTIC_HORIZON_NM, observer.lat, cameraZoom, densityScale)
    // Ring radii in pixels come from the observer's latitude, not the camera's, so the rings stay
    // true in nautical miles near the observer.
    val ring5nmPixels = MapTileClient.nmToScreenPixels(5.0, observer.lat, cameraZoom, densityScale)
    val ring15nmPixels = MapTileClient.nmToScreenPixels(15.0, observer.lat, cameraZoom, densityScale)

    // Draw high-resolution geographic spokes and concentric world coordinate range radius rings
    if (ring15nmPixels in 40f..2800f) {
        // Twelve spokes, one every 30 degrees clockwise from north. Screen y grows downward, hence
        // x = +sin and y = −cos; bearing 90 gives a point ring15nmPixels to the right of the
        // observer at the same height.
        for (bearingDeg in 0 until 360 step 30) {
            val rRad = Math.toRadians(bearingDeg.toDouble())
            val lx = obsScreenPos.x + (ring15nmPixels * sin(rRad)).toFloat()
            val ly = obsScreenPos.y - (ring15nmPixels * cos(rRad)).toFloat()
            
            // Bearings 0, 90, 180 and 270 get a brighter, thicker spoke.
            val isCardinal = (bearingDeg % 90 == 0)
            val spokeAlpha = if (isCardinal) 0.30f else 0.14f
            val spokeWidth = if (isCardinal) 1.5f else 1.0f
            
            canvas.drawLine(
                color = TacticalCyan.copy(alpha = spokeAlpha),
                start = obsScreenPos,
                end = Offset(lx, ly),
                strokeWidth = spokeWidth
            )
        }
    }

    // Each ring is drawn only inside its pixel window, so rings that would be a dot or far larger
    // than the screen are skipped at extreme zooms.
    if (ring5nmPixels in 15f..3000f) {
        canvas.drawCircle(color = TacticalCyan.copy(alpha = 0.25f), radius = ring5nmPixels, center = obsScreenPos, style = Stroke(width = 1.2f))
    }
    // Dashed emerald ring at AcousticPhysics.ACOUSTIC_HORIZON_NM, the only ring whose radius comes
    // from domain code.
    if (rangeRadius8_5nmPixels in 20f..3500f) {
        canvas.drawCircle(color = AcousticEmerald.copy(alpha = 0.80f), radius = rangeRadius8_5nmPixels, center = obsScreenPos, style = Stroke(width = 2.6f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 9f))))
    }
    // The outer ring's window differs from the spokes' window (40–2800), so at some zooms the ring
    // shows without spokes.
    if (ring15nmPixels in 30f..4000f) {
        canvas.drawCircle(color = TacticalCyan.copy(alpha = 0.50f), radius = ring15nmPixels, center = obsScreenPos, style = Stroke(width = 1.8f))
    }
    if (ring15nmPixels in 30f..3000f) {
        // Same north-clockwise convention as the spokes; the gradient fades from the observer
        // outward to the ring's edge.
        val sweepAngleRad = Math.toRadians(radarSweepAngleDeg.toDouble())
        val sweepEndX = obsScreenPos.x + (ring15nmPixels * sin(sweepAngleRad)).toFloat()
        val sweepEndY = obsScreenPos.y - (ring15nmPixels * cos(sweepAngleRad)).toFloat()
        canvas.drawLine(
            brush = Brush.linearGradient(listOf(TacticalCyan.copy(alpha = 0.04f), TacticalCyan.copy(alpha = 0.45f)), start = obsScreenPos, end = Offset(sweepEndX, sweepEndY)),
            start = obsScreenPos,
            end = Offset(sweepEndX, sweepEndY),
            strokeWidth = 2.5f,
            cap = StrokeCap.Round
        )
    }

    // Halo and solid dot marking the observer; drawn after the rings so they sit on top.
    canvas.drawCircle(color = AcousticEmerald.copy(alpha = 0.28f), radius = 14f, center = obsScreenPos)
    canvas.drawCircle(color = AcousticEmerald, radius = 5.5f, center = obsScreenPos)

    // Draw all curated regional, directory and weather station airports on the dynamic Mercator map
    val drawAirportsList = mutableListOf<AirportMarker>()
    // add returns false for a code already present, so the first source wins: curated list, then
    // the airport directory, then METAR stations.
    val drawnCodes = mutableSetOf<String>()

    // 1. Core regional anchors
    for (m in CARIBBEAN_AIRPORTS) {
        // Curated entries are added without the duplicate check, so their codes claim precedence
        // over every later source.
        drawAirportsList.add(m)
        drawnCodes.add(m.code)
    }

    // 2. Airports from FlightSearchClient.AIRPORT_DIRECTORY
    for (ap in FlightSearchClient.AIRPORT_DIRECTORY.values) {
        if (drawnCodes.add(ap.iata)) {
            // Directory airports have no heading data here and always get 90 degrees.
            drawAirportsList.add(AirportMarker(ap.iata, ap.name, ap.lat, ap.lon, 90.0f))
        }
    }

    // 3. METAR stations from the weather snapshot
    weatherSnapshot?.metarsByIata?.values?.forEach { ap ->
        if (drawnCodes.add(ap.iataCode)) {
            // METAR-only stations use the reported wind direction as the angle of the marker bar.
            drawAirportsList.add(AirportMarker(ap.iataCode, ap.stationIcao, ap.lat, ap.lon, ap.windDirDeg.toFloat()))
        }
    }

    // Each airport is projected, then culled with a 120 px margin so markers and labels partly
    // outside the edge still show.
    drawAirportsList.forEach { ap ->
        val apScreenPos = MapTileClient.latLonToScreenOffset(cameraLat, cameraLon, cameraZoom, ap.lat, ap.lon, center, densityScale)
        // Cull airports outside view area
        if (apScreenPos.x in -120f..(w + 120f) && apScreenPos.y in -120f..(h + 120f)) {
            // Looked up by the marker code, whatever source it came from. Without a METAR, the
            // marker shows VFR with 80° and 12 kt defaults.
            val liveMetar = weatherSnapshot?.metarsByIata?.get(ap.code)
            val flightCat = liveMetar?.flightCategory ?: "VFR"
            val windDir = liveMetar?.windDirDeg ?: 80
            val windSpd = liveMetar?.windSpeedKt ?: 12
            
            // Labels show in the VFR map style or when zoomed in to 9.2 or more
            val isFocused = mapStyle == MapStyle.AVIATION_VFR || cameraZoom >= 9.2
            // isFocused only toggles the dashed extended centreline; the code label is drawn
            // either way.
            canvas.drawAirportAndMetarMarker(apScreenPos, ap, flightCat, windDir, windSpd, isFocused, subLabelPaint)
        }
    }

    // Draw Live Dynamic Flight Trail Breadcrumbs for selected target
    if (activeTarget != null) {
        // The target is projected forward by the time since the last poll, so the trail's end and
        // the route line start where the glyph is drawn this frame.
        val (targetLat, targetLon) = AcousticPhysics.deadReckonPosition(activeTarget.raw, elapsedSecondsSincePoll)
        val targetPlanePos = MapTileClient.latLonToScreenOffset(cameraLat, cameraLon, cameraZoom, targetLat, targetLon, center, densityScale)

        // Combine historical full-flight telemetry trail with currently accumulated radar-derived trail points
        val finalTrailPoints = mutableListOf<Pair<Double, Double>>()
        // With a full-flight trail, live radar points are appended only when they lie more than
        // 0.0003 degrees (Euclidean over lat and lon) from the last kept point. A step of 0.0002
        // in both gives about 0.000283, so that point is dropped.
        if (selectedFlightTrail.isNotEmpty()) {
            finalTrailPoints.addAll(selectedFlightTrail)
            
            // Splice in accumulated live radar track points that lie far enough from the last kept point
            for (pt in activeTarget.trailPoints) {
                val lastTrailPoint = finalTrailPoints.lastOrNull()
                if (lastTrailPoint == null || java.lang.Math.hypot(pt.first - lastTrailPoint.first, pt.second - lastTrailPoint.second) > 0.0003) {
                    finalTrailPoints.add(pt)
                }
            }
        } else {
            // Without a stored trail, the live radar points are used as they are.
            finalTrailPoints.addAll(activeTarget.trailPoints)
        }

        // One path from the first trail point through every point and finally to the live
        // position, so the trail always meets the glyph.
        if (finalTrailPoints.isNotEmpty()) {
            val trailPath = androidx.compose.ui.graphics.Path()
            var firstPointScreenPos: Offset? = null
            finalTrailPoints.forEachIndexed { i, pt ->
                val ptScreenPos = MapTileClient.latLonToScreenOffset(cameraLat, cameraLon, cameraZoom, pt.first, pt.second, center, densityScale)
                if (i == 0) {
                    firstPointScreenPos = ptScreenPos
                    trailPath.moveTo(ptScreenPos.x, ptScreenPos.y)
                } else {
                    trailPath.lineTo(ptScreenPos.x, ptScreenPos.y)
                }
            }
            // Connect the most recent trail point directly to the plane's live vector track
            trailPath.lineTo(targetPlanePos.x, targetPlanePos.y)

            // Wide translucent stroke first, then the narrow gold one on top; swapping the order
            // would hide the gold line under the glow.
            canvas.drawPath(
                path = trailPath,
                color = TacticalCyan.copy(alpha = 0.28f),
                style = Stroke(width = 10f, cap = StrokeCap.Round)
            )
            canvas.drawPath(
                path = trailPath,
                color = MythicGold.copy(alpha = 0.94f),
                style = Stroke(width = 4.2f, cap = StrokeCap.Round)
            )

            // Gold marker with a soft halo at the first trail point
            firstPointScreenPos?.let { startPos ->
                canvas.drawCircle(color = MythicGold.copy(alpha = 0.35f), radius = 11f, center = startPos)
                // Halo and dot mark the oldest trail point, i.e. where the drawn track begins.
                canvas.drawCircle(color = MythicGold, radius = 5.0f, center = startPos)
            }
        }

        // Great-circle route segment from the aircraft to its destination
        if (routeDest != null) {
            // Drawn only when a destination is known; the dashed style puts the pin and label at
            // the destination end.
            val destScreenPos = MapTileClient.latLonToScreenOffset(cameraLat, cameraLon, cameraZoom, routeDest.lat, routeDest.lon, center, densityScale)
            canvas.drawGreatCircleRouteSegment(targetPlanePos, destScreenPos, TacticalCyan.copy(alpha = 0.82f), true, routeDest.iata, labelPaint)
        }
    }

    // Draw ADS-B callsign blips and vessel tracks/boats
    val occupiedRects = mutableListOf<RectF>()
    // Labels may not overlap this band, nor the two rectangles below. They scale with
    // densityScale, so they grow with the UI.
    occupiedRects.add(RectF(0f, 0f, w, 118f * densityScale)) // Reserved top band
    occupiedRects.add(RectF(0f, h - 110f * densityScale, w, h)) // Reserved bottom band
    occupiedRects.add(RectF(w - 118f * densityScale, 0f, w, 260f * densityScale)) // Reserved top-right column

    // Each item is drawn in list order; its blip rectangle and label join occupiedRects, so later
    // labels avoid earlier ones but may cover later blips.
    aircraftList.forEach { item ->
        val isSelected = selectedHex != null && item.raw.hex.equals(selectedHex, ignoreCase = true)
        val isPreview = !isSelected && previewHex != null && item.raw.hex.equals(previewHex, ignoreCase = true)

        // Dead-reckoned live position, used as the end point of the fly-in sample.
        val (liveItemLat, liveItemLon) = AcousticPhysics.deadReckonPosition(item.raw, elapsedSecondsSincePoll)

        // GLOBAL FLY-IN ANIMATION: Apply smooth cubic ease-out alignment
        val easedIn = 1f - (1f - flyInProgress.coerceIn(0f, 1f)).pow(3f)
        // The selected aircraft flies in along its full stored trail when there is one, and others
        // along their recent points.
        val trailForItem = if (isSelected && selectedFlightTrail.isNotEmpty()) selectedFlightTrail else item.trailPoints
        // Position and heading for this frame of the fly-in animation. The wakePoints it returns
        // feed the wake drawn below.
        val sample = AcousticPhysics.sampleFlyInTrajectory(
            raw = item.raw, liveLat = liveItemLat, liveLon = liveItemLon, trailPoints = trailForItem, flyInProgress = flyInProgress
        )
        val headingDeg = sample.headingDeg
        // Only the shadow uses this radian heading; the glyph is rotated in degrees.
        val rotationRad = Math.toRadians(headingDeg)
        val blipPos = MapTileClient.latLonToScreenOffset(cameraLat, cameraLon, cameraZoom, sample.lat, sample.lon, center, densityScale)

        // A 36 px margin keeps blips whose glyph still pokes into view.
        val isVisible = blipPos.x >= -36f && blipPos.x <= w + 36f && blipPos.y >= -36f && blipPos.y <= h + 36f
        // easedIn is the cubic ease-out of flyInProgress: 0.5 gives 1 − 0.5³ = 0.875. Off-screen
        // items are skipped only once the animation is nearly done, so wakes entering from outside
        // the view still draw.
        if (!isVisible && easedIn >= 0.99f) return@forEach

        // A 32 × 32 rectangle around the blip keeps later labels off it; it is added even for
        // off-screen items during the fly-in.
        occupiedRects.add(RectF(blipPos.x - 16f, blipPos.y - 16f, blipPos.x + 16f, blipPos.y + 16f)) // plane blip bounds

        // The same colour drives the wake, rings, track lines, glyph and label border of this
        // item.
        val iconColor = resolveAircraftColor(item)

        // TRAJECTORY MOTION WAKE: Entry trails gradient wake fading from origin airport/vessel to live location
        if (easedIn < 0.995f && sample.wakePoints.size >= 2) {
            // The wake gradient runs from the first to the last wake point in screen space, from
            // the icon colour through cyan to transparent.
            val wakePath = androidx.compose.ui.graphics.Path()
            var wStartPx: Offset? = null
            var wTailPx: Offset? = null
            sample.wakePoints.forEachIndexed { idx, pt ->
                val posPx = MapTileClient.latLonToScreenOffset(cameraLat, cameraLon, cameraZoom, pt.first, pt.second, center, densityScale)
                if (idx == 0) {
                    wStartPx = posPx
                    wakePath.moveTo(posPx.x, posPx.y)
                } else {
                    wakePath.lineTo(posPx.x, posPx.y)
                }
                wTailPx = posPx
            }
            // Skipped when the wake spans 2 px or less on screen, for example when zoomed far out.
            if (wStartPx != null && wTailPx != null && java.lang.Math.hypot((wTailPx!!.x - wStartPx!!.x).toDouble(), (wTailPx!!.y - wStartPx!!.y).toDouble()) > 2.0) {
                canvas.drawPath(
                    path = wakePath,
                    brush = Brush.linearGradient(colors = listOf(iconColor, TacticalCyan, Color.Transparent), start = wStartPx!!, end = wTailPx!!),
                    style = Stroke(width = if (item.raw.isMaritimeVessel) 3.2f else 4.5f, cap = StrokeCap.Round)
                )
            }

            // Expanding arrival ring as the fly-in completes
            if (easedIn > 0.65f) {
                // Maps easedIn from 0.65–1 to 0–1. At easedIn 0.825, progress is 0.5, the radius
                // is 12 + 18 = 30 px and the alpha is 0.375. Because the enclosing block needs
                // easedIn < 0.995, the ring disappears just before it is fully faded.
                val ringProgress = ((easedIn - 0.65f) / 0.35f).coerceIn(0f, 1f)
                canvas.drawCircle(
                    color = iconColor.copy(alpha = (1f - ringProgress) * 0.75f),
                    radius = 12f + (ringProgress * 36f),
                    center = blipPos,
                    style = Stroke(width = 2.2f)
                )
            }
        }

        // SHADOW PROJECTION: High-altitude cruise jets (>=26,000ft) cast a subtle passive shadow below
        if (isVisible && !item.raw.isOnGround && item.raw.altBaroFeet >= 26000) {
            // The line goes opposite to the heading. For heading 0 (north), sin is 0 and cos is 1,
            // so the shadow ends 34 px below the blip.
            val shadowLen = 34.0
            val shadowX = (blipPos.x - (sin(rotationRad) * shadowLen)).toFloat()
            val shadowY = (blipPos.y + (cos(rotationRad) * shadowLen)).toFloat()
            canvas.drawLine(
                brush = Brush.linearGradient(colors = listOf(Color.White.copy(alpha = 0.55f), Color.Transparent), start = blipPos, end = Offset(shadowX, shadowY)),
                start = blipPos,
                end = Offset(shadowX, shadowY),
                strokeWidth = 4.0f,
                cap = StrokeCap.Round
            )
        }

        // DYNAMIC TRACK LINE: Draw historical recent multi-poll breadcrumbs trail of non-selected targets
        if (isVisible && !isSelected && easedIn >= 0.98f && item.trailPoints.size >= 2) {
            // Recent-points track for unselected items, shown only once the fly-in is 98% eased,
            // so it does not compete with the wake. Previewed items get a bolder, more opaque
            // stroke.
            val trPath = androidx.compose.ui.graphics.Path()
            item.trailPoints.forEachIndexed { idx, pt ->
                val posPx = MapTileClient.latLonToScreenOffset(cameraLat, cameraLon, cameraZoom, pt.first, pt.second, center, densityScale)
                if (idx == 0) trPath.moveTo(posPx.x, posPx.y) else trPath.lineTo(posPx.x, posPx.y)
            }
            // Ends at the blip, not at the last recorded point, so the line meets the glyph.
            trPath.lineTo(blipPos.x, blipPos.y) // Bridge directly to current active headings position blip
            canvas.drawPath(
                path = trPath,
                color = iconColor.copy(alpha = if (isPreview) 0.80f else 0.42f),
                style = Stroke(width = if (isPreview) 2.8f else 1.8f, cap = StrokeCap.Round)
            )
        }

        // PROJECTED TRACK: Line to the dead-reckoned position 45s ahead for moving targets with a known track
        val isAirOrSea = !item.raw.isOnGround && item.raw.trackDeg != null
        
        // Needs an airborne or underway item with a known track and more than 25 kt. The end point
        // is the dead-reckoned position 45 s further on than now.
        if (isVisible && isAirOrSea && item.raw.groundSpeedKnots > 25.0) {
            val (projectedLat, projectedLon) = AcousticPhysics.deadReckonPosition(item.raw, elapsedSecondsSincePoll + 45.0)
            val projectedPos = MapTileClient.latLonToScreenOffset(cameraLat, cameraLon, cameraZoom, projectedLat, projectedLon, center, densityScale)
            
            canvas.drawLine(
                color = iconColor.copy(alpha = 0.58f),
                start = blipPos,
                end = projectedPos,
                strokeWidth = 1.6f
            )
        }

        // Ring style by priority: selected, then preview, then interesting; only one of the three
        // is drawn.
        if (isSelected) {
            canvas.drawCircle(color = TacticalCyan.copy(alpha = 0.28f), radius = 27f, center = blipPos)
            canvas.drawCircle(color = iconColor, radius = 22f, center = blipPos, style = Stroke(width = 2.6f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 6f))))
        } else if (isPreview) {
            // Hover preview lock-in ring
            canvas.drawCircle(color = MythicGold.copy(alpha = 0.25f), radius = 26f, center = blipPos)
            canvas.drawCircle(color = MythicGold, radius = 22f, center = blipPos, style = Stroke(width = 2.4f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))))
        } else if (item.interest.isInteresting) {
            canvas.drawCircle(color = iconColor.copy(alpha = 0.24f), radius = 17f, center = blipPos)
        }

        // Airframe glyph at the blip, larger when selected or previewed
        canvas.drawAircraftSilhouette(blipPos, headingDeg.toFloat(), item.species.silhouette, iconColor, if (isSelected || isPreview) 1.32f else 1.05f, radarSweepAngleDeg * 5f, isUnderway = item.raw.groundSpeedKnots >= 1.5)

        // Small gold dot 12 px up and right of the blip, drawn over the glyph.
        if (item.isNewSpecies) {
            canvas.drawCircle(color = MythicGold, radius = 4.4f, center = Offset(blipPos.x + 12f, blipPos.y - 12f))
        }

        // Either the raw vessel flag or the vessel silhouette makes the item a vessel, for both
        // the label text and label visibility.
        val isMaritimeVessel = item.raw.isMaritimeVessel || item.species.silhouette == AirframeSilhouette.MARITIME_VESSEL
        // Any one condition shows the label. With 18 or fewer items in the list, every drawn item
        // is labelled.
        val showLabel = isSelected || isPreview || item.interest.isInteresting || item.acoustic.isWithinAcousticHorizon || isMaritimeVessel || aircraftList.size <= 18
        if (showLabel) {
            // Custom generated telemetry overlap labels box
            val labelName = if (isMaritimeVessel) "\u2693 ${item.displayTitle}" else item.displayTitle
            // Vessel age is rounded to whole minutes: 29 s gives 0 and shows LIVE, while 31 s
            // rounds to 1 and shows 1m.
            val labelTelemetry = if (isMaritimeVessel) {
                val ageMin = (item.raw.seenSecondsAgo / 60.0).roundToInt()
                val seenStr = if (ageMin <= 0) "LIVE" else "${ageMin}m"
                "${item.species.typeCode} · ${item.raw.groundSpeedKnots.roundToInt()}kt · $seenStr"
            } else {
                // From 18,000 ft up, altitude shows as FL followed by the altitude divided by 100;
                // below that, in feet.
                val altStr = if (item.raw.altBaroFeet >= 18000) "FL${item.raw.altBaroFeet / 100}" else "${item.raw.altBaroFeet}ft"
                "${item.species.typeCode} · $altStr"
            }

            // Label width from the widest measured text, eliminating clipping
            val pillWidth = maxOf(labelPaint.measureText(labelName), subLabelPaint.measureText(labelTelemetry)) + 18f
            // Fixed height for two text lines; the text baselines are drawn 20 and 38 px below the
            // top.
            val pillHeight = 46f
            
            // Candidate label anchors in order of preference
            val candidatePositions = listOf(
                Offset(blipPos.x + 18f, blipPos.y - 24f), // East
                Offset(blipPos.x - 18f - pillWidth, blipPos.y - 24f), // West
                Offset(blipPos.x - (pillWidth / 2f), blipPos.y + 18f), // South
                Offset(blipPos.x - (pillWidth / 2f), blipPos.y - 20f - pillHeight) // North
            )

            // Tries east, west, south and north in turn. The first rectangle that stays 6 px
            // inside the canvas and touches no occupied rectangle wins; if none fits, the label is
            // dropped.
            var labelRect: RectF? = null
            for (v in candidatePositions) {
                val testRect = RectF(v.x, v.y, v.x + pillWidth, v.y + pillHeight)
                val insideBounds = testRect.left >= 6f && testRect.right <= (w - 6f) && testRect.top >= 6f && testRect.bottom <= (h - 6f)
                val intersectsOther = occupiedRects.any { RectF.intersects(it, testRect) }

                if (insideBounds && !intersectsOther) {
                    labelRect = testRect
                    break
                }
            }

            // Force selected or preview aircraft/vessel to always show tactical labels cleanly clamped inside safe viewport limits
            if (labelRect == null && (isSelected || isPreview)) {
                // Only selected or previewed items reach this fallback. It ignores overlaps and
                // just clamps the east position into view.
                var fallX = blipPos.x + 18f
                var fallY = blipPos.y - 24f
                // coerceAtLeast keeps the upper bound from dropping below 8, because coerceIn
                // throws when max < min. With w = 200 and pillWidth = 250, the bound −58 becomes
                // 8, so fallX is 8.
                fallX = fallX.coerceIn(8f, (w - pillWidth - 8f).coerceAtLeast(8f))
                fallY = fallY.coerceIn(8f, (h - pillHeight - 8f).coerceAtLeast(8f))
                labelRect = RectF(fallX, fallY, fallX + pillWidth, fallY + pillHeight)
            }

            if (labelRect != null) {
                val safePill = labelRect
                // Registered before drawing, so every later label in this frame avoids it.
                occupiedRects.add(safePill)
                
                // Draw rounded transparent heads-up display callout glass overlay
                canvas.drawRoundRect(color = Color(0xD8050D18), topLeft = Offset(safePill.left, safePill.top), size = Size(safePill.width(), safePill.height()), cornerRadius = CornerRadius(7f, 7f))
                val pillBorderColor = if (isSelected || isPreview) iconColor else iconColor.copy(alpha = 0.55f)
                canvas.drawRoundRect(color = pillBorderColor, topLeft = Offset(safePill.left, safePill.top), size = Size(safePill.width(), safePill.height()), cornerRadius = CornerRadius(7f, 7f), style = Stroke(width = if (isSelected || isPreview) 2.0f else 1.1f))

                // Drawn with the native canvas and the remembered Paints; x is 9 px in from the
                // pill's left edge.
                canvas.drawContext.canvas.nativeCanvas.drawText(labelName, safePill.left + 9f, safePill.top + 20f, labelPaint)
                canvas.drawContext.canvas.nativeCanvas.drawText(labelTelemetry, safePill.left + 9f, safePill.top + 38f, subLabelPaint)
            }
        }
    }

    if (cockpitHudEnabled && activeTarget != null && selectedAvionics != null) {
        canvas.drawSyntheticVisionCockpitHud(
            aircraft = activeTarget,
            avionics = selectedAvionics,
            labelPaint = labelPaint,
            subLabelPaint = subLabelPaint
        )
    }
}

/**
 * Base map tiles at the integer zoom nearest the camera, scaled to the fractional zoom. Tiles are
 * drawn when cached; otherwise they are requested and a quarter of the parent tile is drawn if
 * that one is cached. onTileLoaded is passed to the client for each fetch.
 */
private fun DrawScope.drawSlippyMapTiles(
    mapTileClient: MapTileClient,
    mapStyle: MapStyle,
    cameraLat: Double,
    cameraLon: Double,
    cameraZoom: Double,
    densityScale: Float,
    onTileLoaded: () -> Unit,
) {
    // Zoom 10.3 rounds to z = 10, giving zoomFactor 2^0.3 ≈ 1.23. At density 2 a tile covers 256 ×
    // 2 × 1.23 ≈ 630 px. The clamp to 3–16 means zooms outside that range stretch or shrink tiles
    // further.
    val z = cameraZoom.roundToInt().coerceIn(3, 16)
    val zoomFactor = 2.0.pow(cameraZoom - z).toFloat()
    val scale = 256f * densityScale * zoomFactor

    val range = MapTileClient.tileRangeForViewport(
        camLat = cameraLat,
        camLon = cameraLon,
        zoom = z,
        viewWidth = size.width,
        viewHeight = size.height,
        scale = scale,
    )

    val centerScreenX = size.width / 2f
    val centerScreenY = size.height / 2f
    // centerWorldX/Y are compared with tx × 256, so they are in 256-per-tile world pixels at zoom
    // z; this factor turns those units into screen pixels.
    val pixelsPerWorldUnit = scale / 256f

    for (tx in range.minX..range.maxX) {
        for (ty in range.minY..range.maxY) {
            val worldX = tx * 256.0
            val worldY = ty * 256.0

            // Each edge is computed from world coordinates and rounded on its own. Tile tx's right
            // edge and tile tx+1's left edge then round to the same pixel, so no seams appear.
            val screenLeftD = centerScreenX + (worldX - range.centerWorldX) * pixelsPerWorldUnit
            val screenTopD = centerScreenY + (worldY - range.centerWorldY) * pixelsPerWorldUnit
            val screenRightD = centerScreenX + (worldX + 256.0 - range.centerWorldX) * pixelsPerWorldUnit
            val screenBottomD = centerScreenY + (worldY + 256.0 - range.centerWorldY) * pixelsPerWorldUnit

            val screenLeft = screenLeftD.roundToInt()
            val screenTop = screenTopD.roundToInt()
            val screenRight = screenRightD.roundToInt()
            val screenBottom = screenBottomD.roundToInt()

            // At least 1 px, so an extreme zoom-out never yields a zero-sized destination.
            val dstW = (screenRight - screenLeft).coerceAtLeast(1)
            val dstH = (screenBottom - screenTop).coerceAtLeast(1)

            // Returns a cached image or null. A null result also starts a fetch, whose completion
            // calls onTileLoaded.
            val img = mapTileClient.getOrFetchBaseTile(mapStyle, z, tx, ty, onTileLoaded)
            if (img != null) {
                drawImage(
                    image = img,
                    dstOffset = IntOffset(screenLeft, screenTop),
                    dstSize = IntSize(dstW, dstH),
                )
            } else {
                // Fall back to the matching quarter of the cached parent tile
                var parentZ = z - 1
                // Shifting right by one halves the index toward negative infinity. Tile (5, 12)
                // maps to parent (2, 6), and only the cached parent is checked, not further
                // ancestors.
                var parentTx = tx shr 1
                var parentTy = ty shr 1
                val parentImg = mapTileClient.getCachedBaseTileExact(mapStyle, parentZ, parentTx, parentTy)
                if (parentImg != null) {
                    // Gives 0 or 1 even for a negative index. For (5, 12) that is column 1, row 0,
                    // the top-right quarter of the parent.
                    val subX = ((tx % 2) + 2) % 2
                    val subY = ((ty % 2) + 2) % 2
                    // Integer halves, so an odd-sized parent loses its last pixel column or row in
                    // the crop.
                    val halfW = parentImg.width / 2
                    val halfH = parentImg.height / 2

                    drawImage(
                        image = parentImg,
                        srcOffset = IntOffset(subX * halfW, subY * halfH),
                        srcSize = IntSize(halfW, halfH),
                        dstOffset = IntOffset(screenLeft, screenTop),
                        dstSize = IntSize(dstW, dstH),
                    )
                }
            }
        }
    }
}

private fun DrawScope.drawWeatherRadarTiles(
    mapTileClient: MapTileClient,
    radarHost: String,
    radarPath: String,
    cameraLat: Double,
    cameraLon: Double,
    cameraZoom: Double,
    densityScale: Float,
    onTileLoaded: () -> Unit,
) {
    // Precipitation tiles are capped at zoom 7, so at camera zoom 12 each tile is stretched by 2^5
    // = 32. There is no parent fallback; missing tiles are simply left out.
    val z = cameraZoom.roundToInt().coerceIn(3, 7)
    val zoomFactor = 2.0.pow(cameraZoom - z).toFloat()
    val scale = 256f * densityScale * zoomFactor

    val range = MapTileClient.tileRangeForViewport(
        camLat = cameraLat,
        camLon = cameraLon,
        zoom = z,
        viewWidth = size.width,
        viewHeight = size.height,
        scale = scale,
    )

    val centerScreenX = size.width / 2f
    val centerScreenY = size.height / 2f
    val pixelsPerWorldUnit = scale / 256f

    // The screen maths matches drawSlippyMapTiles, including rounding each edge on its own so
    // stretched tiles butt together.
    for (tx in range.minX..range.maxX) {
        for (ty in range.minY..range.maxY) {
            val img = mapTileClient.getOrFetchWeatherTile(radarHost, radarPath, z, tx, ty, onTileLoaded)
            if (img != null) {
                val worldX = tx * 256.0
                val worldY = ty * 256.0

                val screenLeftD = centerScreenX + (worldX - range.centerWorldX) * pixelsPerWorldUnit
                val screenTopD = centerScreenY + (worldY - range.centerWorldY) * pixelsPerWorldUnit
                val screenRightD = centerScreenX + (worldX + 256.0 - range.centerWorldX) * pixelsPerWorldUnit
                val screenBottomD = centerScreenY + (worldY + 256.0 - range.centerWorldY) * pixelsPerWorldUnit

                val screenLeft = screenLeftD.roundToInt()
                val screenTop = screenTopD.roundToInt()
                val screenRight = screenRightD.roundToInt()
                val screenBottom = screenBottomD.roundToInt()

                val dstW = (screenRight - screenLeft).coerceAtLeast(1)
                val dstH = (screenBottom - screenTop).coerceAtLeast(1)

                // 55% alpha so the base map and coastlines show through the precipitation.
                drawImage(
                    image = img,
                    dstOffset = IntOffset(screenLeft, screenTop),
                    dstSize = IntSize(dstW, dstH),
                    alpha = 0.55f,
                )
            }
        }
    }
}

/**
 * Projects a lat/lon ring onto the screen and closes it. With strokeOnly false it fills the land
 * and strokes it more strongly; otherwise it only draws a fainter outline.
 */
private fun DrawScope.drawCoastlinePolygonMercator(
    points: List<Pair<Double, Double>>,
    cameraLat: Double,
    cameraLon: Double,
    cameraZoom: Double,
    screenCenter: androidx.compose.ui.geometry.Offset,
    densityScale: Float,
    strokeOnly: Boolean,
) {
    // A polygon needs three vertices; shorter lists draw nothing.
    if (points.size < 3) return
    val path = Path()
    points.forEachIndexed { i, (lat, lon) ->
        val offset = MapTileClient.latLonToScreenOffset(
            camLat = cameraLat,
            camLon = cameraLon,
            zoom = cameraZoom,
            targetLat = lat,
            targetLon = lon,
            screenCenter = screenCenter,
            densityScale = densityScale,
        )
        if (i == 0) path.moveTo(offset.x, offset.y) else path.lineTo(offset.x, offset.y)
    }
    path.close()
    if (!strokeOnly) {
        drawPath(path = path, color = LandFill.copy(alpha = 0.85f))
    }
    drawPath(
        path = path,
        color = CoastlineStroke.copy(alpha = if (strokeOnly) 0.55f else 0.85f),
        style = Stroke(width = if (strokeOnly) 1.5f else 1.8f),
    )
}

// ────────────────────────────────────────────────────────────────
// Airport + METAR marker (runway orientation + wind barb)
// ────────────────────────────────────────────────────────────────
private fun DrawScope.drawAirportAndMetarMarker(
    pos: Offset,
    airport: AirportMarker,
    metarCategory: String,
    windDirDeg: Int,
    windSpeedKt: Int,
    showExtendedCenterline: Boolean,
    labelPaint: Paint,
) {
    // Unknown or missing categories fall back to the VFR colour.
    val flightColor = when (metarCategory) {
        "VFR" -> AcousticEmerald
        "MVFR" -> TacticalCyan
        "IFR" -> EmergencyCrimson
        "LIFR" -> EpicPurple
        else -> AcousticEmerald
    }

    // Runway orientation marker rotated to the runway heading
    withTransform({
        // Translate, then rotate clockwise by the marker angle. The runway bar is drawn along the
        // local y axis, so 0 degrees is vertical and 90 is horizontal.
        translate(pos.x, pos.y)
        rotate(airport.runwayHeadingDeg, Offset.Zero)
    }) {
        // A 130 px dashed centreline through the marker, drawn only when focused.
        if (showExtendedCenterline) {
            drawLine(
                color = TacticalCyan.copy(alpha = 0.32f),
                start = Offset(0f, -65f),
                end = Offset(0f, 65f),
                strokeWidth = 1.4f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f),
            )
        }

        // An 18 px bar in the flight-category colour.
        drawLine(
            color = flightColor,
            start = Offset(0f, -9f),
            end = Offset(0f, 9f),
            strokeWidth = 3.2f,
            cap = StrokeCap.Square,
        )
    }

    // Fixed-length wind leader pointing toward the wind direction
    val rad = Math.toRadians(windDirDeg.toDouble())
    // The leader is 16 px long whatever the wind speed, in the same north-clockwise convention as
    // the radar spokes. Wind 270 puts its end 16 px left of the marker; windSpeedKt is not used.
    val windLinePos = Offset(
        pos.x + kotlin.math.sin(rad).toFloat() * 16f,
        pos.y - kotlin.math.cos(rad).toFloat() * 16f,
    )
    drawLine(
        color = flightColor.copy(alpha = 0.75f),
        start = pos,
        end = windLinePos,
        strokeWidth = 1.5f,
    )

    // The ring marks the airport position itself.
    drawCircle(color = flightColor.copy(alpha = 0.55f), radius = 11f, center = pos, style = Stroke(width = 1.4f))

    // The tag joins the code and category with a middle dot and sits 14 px to the right of the
    // marker.
    val metarLabel = "${airport.code}·$metarCategory"
    drawContext.canvas.nativeCanvas.drawText(
        metarLabel,
        pos.x + 14f,
        pos.y + 5f,
        labelPaint,
    )
}

/**
 * Draws one straight screen-space line between two points, with a pin and an airplane-prefixed
 * label at one end.
 */
private fun DrawScope.drawGreatCircleRouteSegment(
    start: Offset,
    end: Offset,
    color: Color,
    dashed: Boolean,
    airportLabel: String,
    labelPaint: Paint,
) {
    // Dashed lines are slightly thinner than solid ones.
    val width = if (dashed) 2.6f else 3.2f
    val pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(14f, 10f), 0f) else null

    drawLine(
        color = color,
        start = start,
        end = end,
        strokeWidth = width,
        cap = StrokeCap.Round,
        pathEffect = pathEffect,
    )

    // Waypoint pin: at the end of a dashed segment, otherwise at the start
    val pinPos = if (dashed) end else start
    drawCircle(color = color.copy(alpha = 0.30f), radius = 14f, center = pinPos)
    drawCircle(color = color, radius = 6f, center = pinPos)

    drawContext.canvas.nativeCanvas.drawText(
        "✈ $airportLabel",
        pinPos.x + 14f,
        pinPos.y - 8f,
        labelPaint,
    )
}

/**
 * Paints a tinted canopy, a green HUD frame, a bank-rolled horizon with pitch ticks, a fixed
 * centre reticle, a marker for the observer and text readouts from the aircraft and avionics data.
 */
private fun DrawScope.drawSyntheticVisionCockpitHud(
    aircraft: EnrichedAircraft,
    avionics: EnthusiastAvionicsTelemetry,
    labelPaint: Paint,
    subLabelPaint: Paint
) {
    val cx = size.width / 2f
    // Horizon at 45% of the height
    val horizonY = size.height * 0.45f
    // Half-sizes are limited both by screen fraction and by fixed pixel caps, so the HUD stops
    // growing on large screens.
    val hudWidthHalf = min(size.width * 0.34f, 380f)
    val hudHeightHalf = min(size.height * 0.22f, 195f)

    val hudGreen = Color(0xFF00FF9D)

    // Semi-transparent tinted canopy overlay
    drawRect(Color(0xAA020912))

    // Main Heads-Up Display Glass Frame (Bezel rails on the sides)
    // Left rail with caps
    drawLine(hudGreen.copy(alpha = 0.85f), Offset(cx - hudWidthHalf, horizonY - hudHeightHalf), Offset(cx - hudWidthHalf, horizonY + hudHeightHalf), strokeWidth = 2.5f)
    // Each rail gets 18 px inward caps at top and bottom, forming bracket shapes.
    drawLine(hudGreen.copy(alpha = 0.85f), Offset(cx - hudWidthHalf, horizonY - hudHeightHalf), Offset(cx - hudWidthHalf + 18f, horizonY - hudHeightHalf), strokeWidth = 2.5f)
    drawLine(hudGreen.copy(alpha = 0.85f), Offset(cx - hudWidthHalf, horizonY + hudHeightHalf), Offset(cx - hudWidthHalf + 18f, horizonY + hudHeightHalf), strokeWidth = 2.5f)

    // Right rail with caps
    drawLine(hudGreen.copy(alpha = 0.85f), Offset(cx + hudWidthHalf, horizonY - hudHeightHalf), Offset(cx + hudWidthHalf, horizonY + hudHeightHalf), strokeWidth = 2.5f)
    drawLine(hudGreen.copy(alpha = 0.85f), Offset(cx + hudWidthHalf - 18f, horizonY - hudHeightHalf), Offset(cx + hudWidthHalf, horizonY - hudHeightHalf), strokeWidth = 2.5f)
    drawLine(hudGreen.copy(alpha = 0.85f), Offset(cx + hudWidthHalf - 18f, horizonY + hudHeightHalf), Offset(cx + hudWidthHalf, horizonY + hudHeightHalf), strokeWidth = 2.5f)

    // Horizon line and pitch ticks, rolled by the bank angle
    withTransform({
        translate(cx, horizonY)
        // Compose rotates clockwise for positive angles, so a bank of +20° turns the horizon 20°
        // counter-clockwise around the reticle.
        rotate(-avionics.bankAngleDeg.toFloat(), Offset.Zero)
    }) {
        // Horizon line, split around the center reticle
        drawLine(hudGreen.copy(alpha = 0.9f), Offset(-hudWidthHalf * 0.72f, 0f), Offset(-30f, 0f), strokeWidth = 2.8f)
        // The 60 px gap leaves room for the centre reticle.
        drawLine(hudGreen.copy(alpha = 0.9f), Offset(30f, 0f), Offset(hudWidthHalf * 0.72f, 0f), strokeWidth = 2.8f)

        // Dive / Climb pitch tick marks inside canopy
        listOf(-10, -5, 5, 10).forEach { deg ->
            val yOff = -deg * 8f
            val tickWidth = if (abs(deg) == 10) 56f else 36f
            drawLine(hudGreen.copy(alpha = 0.78f), Offset(-tickWidth, yOff), Offset(-14f, yOff), strokeWidth = 2.2f)
            drawLine(hudGreen.copy(alpha = 0.78f), Offset(14f, yOff), Offset(tickWidth, yOff), strokeWidth = 2.2f)
        }
    }

    // Static center reticle (aircraft reference)
    drawLine(hudGreen, Offset(cx - 24f, horizonY), Offset(cx - 8f, horizonY), strokeWidth = 3.2f)
    drawLine(hudGreen, Offset(cx + 8f, horizonY), Offset(cx + 24f, horizonY), strokeWidth = 3.2f)
    drawCircle(hudGreen, radius = 4.5f, center = Offset(cx, horizonY), style = Stroke(width = 2.4f))

    // Project the user's position (YOU) into the cockpit view from the pilot's relative bearing and look-down angle
    val clampedAz = avionics.pilotRelativeBearingToUserDeg.coerceIn(-75.0, 75.0)
    // The relative bearing is clamped to ±75 degrees and mapped onto 78% of the half-width. With
    // bearing 37.5 and half-width 380, the marker sits 148.2 px right of centre.
    val projX = cx + ((clampedAz.toFloat() / 75f) * (hudWidthHalf * 0.78f))
    val clampedEl = avionics.pilotLookDownDeg.coerceIn(4, 60)
    // Look-down is clamped to 4–60 degrees and mapped below the horizon. With 30 degrees and
    // half-height 195, that is 70.2 px down; the 4 degree floor keeps the marker off the horizon
    // line.
    val projY = horizonY + ((clampedEl.toFloat() / 60f) * (hudHeightHalf * 0.72f))

    // Targeting ring and center dot at the projected coordinate
    drawCircle(MythicGold, radius = 16f, center = Offset(projX, projY), style = Stroke(width = 2.8f))
    drawCircle(MythicGold, radius = 4.5f, center = Offset(projX, projY))

    // Title and telemetry lines above the canopy, aligned to the left rail
    drawContext.canvas.nativeCanvas.drawText(
        "🕹️ 3D COCKPIT SYNTHETIC VISION · ${aircraft.displayTitle} (${aircraft.species.typeCode}) · HDG ${aircraft.raw.trackDeg?.roundToInt() ?: 0}° · BANK ${String.format(Locale.US, "%+.1f°", avionics.bankAngleDeg)} (${String.format(Locale.US, "%.2fG", avionics.gLoad)})",
        cx - hudWidthHalf,
        horizonY - hudHeightHalf - 28f,
        labelPaint
    )
    drawContext.canvas.nativeCanvas.drawText(
        "SPD ${aircraft.raw.groundSpeedKnots.roundToInt()} KT (M ${String.format(Locale.US, "%.2f", avionics.estimatedMach)})   |   ALT ${aircraft.raw.altBaroFeet} FT   |   OAT ${avionics.outsideAirTempCelsius}°C   |   ${avionics.dopplerDescription}",
        cx - hudWidthHalf,
        horizonY - hudHeightHalf - 6f,
        subLabelPaint
    )

    // Left rail speed display
    drawContext.canvas.nativeCanvas.drawText(
        "SPD ${aircraft.raw.groundSpeedKnots.roundToInt()} KT",
        cx - hudWidthHalf + 12f,
        horizonY + 5f,
        labelPaint
    )

    // Right rail altitude display
    drawContext.canvas.nativeCanvas.drawText(
        "ALT ${aircraft.raw.altBaroFeet} FT",
        cx + hudWidthHalf - 135f,
        horizonY + 5f,
        labelPaint
    )

    // Target tag below the projected position, kept between the rails
    drawContext.canvas.nativeCanvas.drawText(
        "🎯 YOUR LOCATION (${String.format(Locale.US, "%.1f", aircraft.acoustic.horizontalDistanceNm)} NM · ${avionics.pilotWindowCallout})",
        (projX - 150f).coerceAtMost(cx + hudWidthHalf - 320f).coerceAtLeast(cx - hudWidthHalf + 10f),
        projY + 32f,
        labelPaint
    )
}

private fun DrawScope.drawSoundGhost(
    ghostOffset: Offset,
    liveOffset: Offset,
    isSelected: Boolean
) {
    val glowAlpha = if (isSelected) 0.9f else 0.65f
    val ghostColor = AcousticEmerald.copy(alpha = glowAlpha)

    drawLine(
        color = ghostColor,
        start = ghostOffset,
        end = liveOffset,
        strokeWidth = 1.8f,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
    )

    drawCircle(
        color = ghostColor.copy(alpha = 0.30f),
        radius = 14f,
        center = ghostOffset,
        style = Stroke(width = 1.5f)
    )

    drawCircle(
        color = ghostColor,
        radius = 6f,
        center = ghostOffset,
        style = Stroke(width = 2f)
    )

    drawCircle(
        color = ghostColor,
        radius = 2.5f,
        center = ghostOffset
    )
}

private fun DrawScope.drawAircraftSilhouette(
    center: Offset,
    headingDeg: Float,
    silhouette: AirframeSilhouette,
    color: Color,
    scale: Float,
    rotorSpinDeg: Float,
    isUnderway: Boolean = true
) {
    // Order matters: move to the blip, rotate by heading, then scale. Each shape is drawn with its
    // nose toward negative y, so heading 0 points up and 90 points right, and scaling does not
    // move the glyph off centre.
    withTransform({
        translate(center.x, center.y)
        rotate(headingDeg, Offset.Zero)
        scale(scale, scale, Offset.Zero)
    }) {
        when (silhouette) {
            AirframeSilhouette.MARITIME_VESSEL -> {
                // Wake lines are drawn before the hull so the hull covers where they meet; stopped
                // vessels have none.
                if (isUnderway) {
                    // Wake lines trailing behind the vessel
                    val wakeLeft = Path().apply {
                        moveTo(0f, -9f)
                        lineTo(-8.5f, 15f)
                    }
                    val wakeRight = Path().apply {
                        moveTo(0f, -9f)
                        lineTo(8.5f, 15f)
                    }
                    drawPath(wakeLeft, Color(0xFF7CE8FF).copy(alpha = 0.65f), style = Stroke(width = 1.6f, cap = StrokeCap.Round))
                    drawPath(wakeRight, Color(0xFF7CE8FF).copy(alpha = 0.65f), style = Stroke(width = 1.6f, cap = StrokeCap.Round))
                }
                
                val hull = Path().apply {
                    moveTo(0f, -13.5f) // Sharp nautical bow
                    lineTo(4.6f, -5.5f)
                    lineTo(4.8f, 9.5f)
                    lineTo(3.4f, 12f)
                    lineTo(-3.4f, 12f)
                    lineTo(-4.8f, 9.5f)
                    lineTo(-4.6f, -5.5f)
                    close()
                }
                drawPath(hull, color)
                // A dark outline over the fill keeps light-coloured hulls visible on bright tiles.
                drawPath(hull, Color(0xFF041421), style = Stroke(width = 1.3f)) // Nautical outline
                
                // Bridge deck superstructure
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.92f),
                    topLeft = Offset(-3.1f, -3.5f),
                    size = Size(6.2f, 7.5f),
                    cornerRadius = CornerRadius(1.5f, 1.5f)
                )
            }
            AirframeSilhouette.ROTORCRAFT -> {
                val body = Path().apply {
                    moveTo(0f, -10f)
                    lineTo(3.5f, -3f)
                    lineTo(2.5f, 5f)
                    lineTo(1.2f, 11f)
                    lineTo(4f, 11f)
                    lineTo(-4f, 11f)
                    lineTo(-1.2f, 11f)
                    lineTo(-2.5f, 5f)
                    lineTo(-3.5f, -3f)
                    close()
                }
                drawPath(body, color)
                
                // Nested inside the heading transform, so the cross-shaped rotor spins about the
                // body's centre. The caller passes five times the sweep angle as the spin.
                withTransform({
                    rotate(rotorSpinDeg, Offset.Zero)
                }) {
                    drawLine(color, Offset(-11f, 0f), Offset(11f, 0f), strokeWidth = 1.8f)
                    drawLine(color, Offset(0f, -11f), Offset(0f, 11f), strokeWidth = 1.8f)
                }
            }
            // The widest and longest shape, spanning ±14 px.
            AirframeSilhouette.HEAVY_QUAD_JET -> {
                val outerHull = Path().apply {
                    moveTo(0f, -13f)
                    lineTo(2.4f, -6f)
                    lineTo(14f, 2f)
                    lineTo(14f, 5f)
                    lineTo(2.4f, 1f)
                    lineTo(2f, 9f)
                    lineTo(6.5f, 12.5f)
                    lineTo(6.5f, 14f)
                    lineTo(0f, 12f)
                    lineTo(-6.5f, 14f)
                    lineTo(-6.5f, 12.5f)
                    lineTo(-2f, 9f)
                    lineTo(-2.4f, 1f)
                    lineTo(-14f, 5f)
                    lineTo(-14f, 2f)
                    lineTo(-2.4f, -6f)
                    close()
                }
                drawPath(outerHull, color)
            }
            AirframeSilhouette.FIGHTER -> {
                val hull = Path().apply {
                    moveTo(0f, -13f)
                    lineTo(2.2f, -4f)
                    lineTo(10.5f, 5f)
                    lineTo(10.5f, 7.5f)
                    lineTo(2.5f, 6.5f)
                    lineTo(4.5f, 12f)
                    lineTo(0f, 9.5f)
                    lineTo(-4.5f, 12f)
                    lineTo(-2.5f, 6.5f)
                    lineTo(-10.5f, 7.5f)
                    lineTo(-10.5f, 5f)
                    lineTo(-2.2f, -4f)
                    close()
                }
                drawPath(hull, color)
            }
            // These three types share one straight-winged shape.
            AirframeSilhouette.TURBOPROP, AirframeSilhouette.CARGO_TRANSPORT, AirframeSilhouette.LIGHT_GA -> {
                val body = Path().apply {
                    moveTo(0f, -11f)
                    lineTo(2f, -3.5f)
                    lineTo(12f, -2f)
                    lineTo(12f, 1f)
                    lineTo(2f, 0.5f)
                    lineTo(1.5f, 8.5f)
                    lineTo(5.5f, 10.5f)
                    lineTo(5.5f, 12f)
                    lineTo(0f, 11f)
                    lineTo(-5.5f, 12f)
                    lineTo(-5.5f, 10.5f)
                    lineTo(-1.5f, 8.5f)
                    lineTo(-2f, 0.5f)
                    lineTo(-12f, 1f)
                    lineTo(-12f, -2f)
                    lineTo(-2f, -3.5f)
                    close()
                }
                drawPath(body, color)
            }
            else -> {
                val body = Path().apply {
                    moveTo(0f, -12f)
                    lineTo(2f, -4.5f)
                    lineTo(11.5f, 2f)
                    lineTo(11.5f, 4.5f)
                    lineTo(2f, 1f)
                    lineTo(1.6f, 8.5f)
                    lineTo(5.5f, 11.5f)
                    lineTo(5.5f, 13f)
                    lineTo(0f, 11f)
                    lineTo(-5.5f, 13f)
                    lineTo(-5.5f, 11.5f)
                    lineTo(-1.6f, 8.5f)
                    lineTo(-2f, 1f)
                    lineTo(-11.5f, 4.5f)
                    lineTo(-11.5f, 2f)
                    lineTo(-2f, -4.5f)
                    close()
                }
                drawPath(body, color)
            }
        }
    }
}

/**
 * Vessels are coloured by type code before any interest rules apply. For aircraft, the first
 * matching branch wins, so an emergency squawk on a mythic airframe is crimson, not gold.
 */
fun resolveAircraftColor(item: EnrichedAircraft): Color {
    if (item.raw.isMaritimeVessel || item.species.silhouette == AirframeSilhouette.MARITIME_VESSEL) {
        val code = item.species.typeCode
        return when (code) {
            "TUG", "USCG" -> Color(0xFFFBBF24) // Amber
            "CARG", "TANK" -> Color(0xFF2DD4BF) // Teal
            "CRUZ" -> Color(0xFF38BDF8) // Sky blue
            else -> Color(0xFF00E5FF)
        }
    }
    return when {
        // Emergency ranks above everything, then the military-type reasons, then rarity, then
        // being inside the acoustic horizon.
        item.interest.reasons.contains(InterestReason.EMERGENCY_SQUAWK) -> EmergencyCrimson
        item.interest.reasons.contains(InterestReason.UNFILTERED_MILITARY) ||
            item.interest.reasons.contains(InterestReason.COAST_GUARD_RESCUE) ||
            item.interest.reasons.contains(InterestReason.LADD_PIA_GHOST) -> MilitaryAmber
        item.species.rarity == RarityTier.MYTHIC || item.species.rarity == RarityTier.LEGENDARY -> MythicGold
        item.species.rarity == RarityTier.EPIC -> EpicPurple
        item.acoustic.isWithinAcousticHorizon -> AcousticEmerald
        else -> TacticalCyan
    }
}

/**
 * Curated markers always drawn first; their codes keep directory and METAR entries with the same
 * code from being added.
 */
private val CARIBBEAN_AIRPORTS = listOf(
    AirportMarker("SJU","San Juan Intl",18.4394,-66.0018,80f),
    AirportMarker("RVR","Ceiba / Roosevelt Rds",18.2453,-65.6434,70f),
    AirportMarker("VQS","Vieques",18.1348,-65.4936,90f),
    AirportMarker("CPX","Culebra",18.3133,-65.3043,130f),
    AirportMarker("SIG","Isla Grande",18.4568,-66.0982,90f),
    AirportMarker("BQN","Aguadilla / USCG",18.4949,-67.1294,80f),
    AirportMarker("PSE","Ponce Mercedita",18.0083,-66.5630,120f),
    AirportMarker("STT","St. Thomas",18.3373,-64.9734,100f),
    AirportMarker("STX","St. Croix",17.7019,-64.7986,100f),
)

/** Simplified Puerto Rico main island outline as closed (latitude, longitude) pairs. */
private val PR_MAIN_COASTLINE = listOf(
    18.466 to -67.154, 18.513 to -67.010, 18.485 to -66.700, 18.480 to -66.400,
    18.468 to -66.110, 18.445 to -65.980, 18.382 to -65.720, 18.368 to -65.625,
    18.260 to -65.615, 18.170 to -65.740, 18.083 to -65.792, 18.040 to -65.830,
    17.985 to -65.895, 17.955 to -66.060, 17.962 to -66.220, 17.985 to -66.400,
    17.975 to -66.620, 17.952 to -66.880, 17.932 to -67.190, 18.180 to -67.160,
    18.360 to -67.265, 18.466 to -67.154,
)
/**
 * Closed (latitude, longitude) ring whose last pair repeats the first, like the main outline;
 * drawCoastlinePolygonMercator needs at least three pairs.
 */
private val VIEQUES_COASTLINE = listOf(
    18.152 to -65.545, 18.165 to -65.440, 18.158 to -65.280, 18.118 to -65.295,
    18.092 to -65.455, 18.095 to -65.572, 18.152 to -65.545,
)
/**
 * Same layout: a closed (latitude, longitude) ring whose last pair repeats the first.
 */
private val CULEBRA_COASTLINE = listOf(
    18.342 to -65.340, 18.332 to -65.242, 18.288 to -65.248, 18.295 to -65.335, 18.342 to -65.340,
)

// Small accessors that read and write the Compose state cells used by the radar canvas:
// tile invalidation tick, look offsets, field-of-view zoom, and the current map
// position, zoom, cockpit HUD flag and pan-and-zoom callback.

private fun MutableLongState.read(): Long = this.longValue
/**
 * Used by the tile-load callbacks; writing the counter is what triggers the redraw.
 */
private fun MutableLongState.write(v: Long) { this.longValue = v }
/**
 * Reads inside drawRadarScope register the draw pass as a reader, so look changes redraw the
 * frame.
 */
private fun MutableFloatState.read(): Float = this.floatValue
/**
 * Internal rather than private, so other files in this module can write these float cells too.
 */
internal fun MutableFloatState.write(v: Float) { this.floatValue = v }
private fun State<Double>.readDouble(): Double = this.value
private fun State<Boolean>.readBoolean(): Boolean = this.value
private fun State<(Double, Double, Double) -> Unit>.readCallback(): (Double, Double, Double) -> Unit = this.value
