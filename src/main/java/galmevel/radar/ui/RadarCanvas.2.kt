package galmevel.radar.ui

import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import kotlin.math.cos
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
import galmevel.radar.domain.ObserverLocation

private val BgDeepSpace = Color(0xFF050911)
private val AcousticEmerald = Color(0xFF10B981)
private val TacticalCyan = Color(0xFF00F0FF)
private val MythicGold = Color(0xFFFFD166)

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
    tileInvalidateTickDelegate: MutableLongState,
    selectedHex: String?,
    pilotCameraMode: PilotCameraMode,
    externalLookYawDeg: Float,
    externalLookPitchDeg: Float,
    externalFovZoom: Float,
    lookYawOffsetDegDelegate: MutableFloatState,
    lookPitchOffsetDegDelegate: MutableFloatState,
    fovZoomFactorDelegate: MutableFloatState,
    selectedFlightTrail: List<Pair<Double, Double>>,
    previewHex: String?,
    flyInProgress: Float
) {
    // This runs before the pilot-view early return, so it happens on every frame.
    readTileInvalidateTick(tileInvalidateTickDelegate)
    // Density is floored at 1.5, so projection and reserved bands never scale below that on
    // low-density screens.
    val densityScale = canvas.density.coerceAtLeast(1.5f)
    val w = canvas.size.width
    val h = canvas.size.height
    val center = Offset(w / 2f, h / 2f)
    val radarRadius = minOf(w, h) * 0.450f

    // A null selectedHex matches nothing. Hex comparison ignores case, and the first match wins.
    val activeTarget = aircraftList.find { selectedHex != null && it.raw.hex.equals(selectedHex, ignoreCase = true) }
    // Tracked telemetry airports take precedence, and each end falls back to the selected route on
    // its own.
    val routeOrig = trackedFlightTelemetry?.originAirport ?: selectedRouteOrigin
    val routeDest = trackedFlightTelemetry?.destinationAirport ?: selectedRouteDestination

    // All three are needed. If the target or avionics are missing, the map view is drawn even with
    // the HUD enabled.
    if (cockpitHudEnabled && activeTarget != null && selectedAvionics != null) {
        PilotPovRenderer.drawPilotPovSyntheticVision(
            canvas = canvas,
            target = activeTarget,
            avionics = selectedAvionics,
            observer = observer,
            aircraftList = aircraftList,
            weatherSnapshot = weatherSnapshot,
            routeOrigin = routeOrig,
            routeDest = routeDest,
            elapsedSecondsSincePoll = elapsedSecondsSincePoll,
            cameraMode = pilotCameraMode,
            lookYawOffsetDeg = (readLookYawOffset(lookYawOffsetDegDelegate) + externalLookYawDeg),
            lookPitchOffsetDeg = (readLookPitchOffset(lookPitchOffsetDegDelegate) + externalLookPitchDeg).coerceIn(-45f, 40f),
            fovZoomFactor = (readFovZoomFactor(fovZoomFactorDelegate) * externalFovZoom).coerceIn(0.65f, 2.5f),
            radarSweepAngleDeg = radarSweepAngleDeg,
            labelPaint = labelPaint,
            subLabelPaint = subLabelPaint
        )
        // The pilot view replaces every map layer below.
        return
    }

    canvas.drawRect(BgDeepSpace)

    // Draw Coastlines mapped to Web Mercator projection with crisp aviation-style line coordinates
    drawCoastlinePolygonMercator(canvas, PR_MAIN_COASTLINE, cameraLat, cameraLon, cameraZoom, center, densityScale, fillLand = false)
    drawCoastlinePolygonMercator(canvas, VIEQUES_COASTLINE, cameraLat, cameraLon, cameraZoom, center, densityScale, fillLand = false)
    drawCoastlinePolygonMercator(canvas, CULEBRA_COASTLINE, cameraLat, cameraLon, cameraZoom, center, densityScale, fillLand = false)

    // Draw slippy map raster tiles
    drawSlippyMapTiles(canvas, mapTileClient, mapStyle, cameraLat, cameraLon, cameraZoom, densityScale) {
        // Copies the client's load counter into the tick state read at the top of each frame, so a
        // finished tile load becomes a state change.
        writeTileInvalidateTick(tileInvalidateTickDelegate, mapTileClient.tileLoadCounter)
    }

    // Overlay Cohesive Modern Tactical Choropleth Coastlines and Land polygons
    when (mapStyle) {
        // The tint is laid before the filled land polygons, so the land stays brighter than the
        // washed ocean.
        MapStyle.TACTICAL_DARK -> {
            // Dark land fill so the landmass stands out against the ocean
            canvas.drawRect(color = Color(0x4C030C18)) 
            drawCoastlinePolygonMercator(canvas, PR_MAIN_COASTLINE, cameraLat, cameraLon, cameraZoom, center, densityScale, fillLand = true)
            drawCoastlinePolygonMercator(canvas, VIEQUES_COASTLINE, cameraLat, cameraLon, cameraZoom, center, densityScale, fillLand = true)
            drawCoastlinePolygonMercator(canvas, CULEBRA_COASTLINE, cameraLat, cameraLon, cameraZoom, center, densityScale, fillLand = true)
        }
        MapStyle.SATELLITE -> {
            // Dark terrain tint to keep avionics graphics readable
            canvas.drawRect(color = Color(0x38040B14))
        }
        MapStyle.TERRAIN, MapStyle.AVIATION_VFR -> {
            // Dark tint wash
            canvas.drawRect(color = Color(0x60050D1A))
        }
    }

    // Overlay precipitation radar tiles
    if (showWeatherRadar && weatherSnapshot != null && weatherSnapshot.radarPath.isNotBlank()) {
        // A blank radar path skips the layer. It is drawn after the style tint so precipitation
        // isn't darkened.
        drawWeatherRadarTiles(canvas, mapTileClient, weatherSnapshot.radarHost, weatherSnapshot.radarPath, cameraLat, cameraLon, cameraZoom, densityScale) {
            writeTileInvalidateTick(tileInvalidateTickDelegate, mapTileClient.tileLoadCounter)
        }
    }

    // Observer position on screen relative to the camera center
    val obsScreenPos = MapTileClient.latLonToScreenOffset(cameraLat, cameraLon, cameraZoom, observer.lat, observer.lon, center, densityScale)

    // Draw distance rings using geographic mathematics (5nm, 8.5nm, 15nm) 
    val rangeRadius8_5nmPixels = MapTileClient.nmToScreenPixels(8.5, observer.lat, cameraZoom, densityScale)
    // Each radius is computed at the observer's latitude because Mercator pixel scale depends on
    // latitude.
    val ring5nmPixels = MapTileClient.nmToScreenPixels(5.0, observer.lat, cameraZoom, densityScale)
    val ring15nmPixels = MapTileClient.nmToScreenPixels(15.0, observer.lat, cameraZoom, densityScale)

    // Draw high-resolution geographic spokes and concentric world coordinate range radius rings
    if (ring15nmPixels in 40f..2800f) {
        for (view in 0 until 360 step 30) {
            val rRad = Math.toRadians(view.toDouble())
            // Sin is used for x and -cos for y, so 0° points up (north) and angles run clockwise
            // in screen space, where y grows downward. For example, 90° lands at (x + r, y).
            val lx = obsScreenPos.x + (ring15nmPixels * sin(rRad)).toFloat()
            val ly = obsScreenPos.y - (ring15nmPixels * cos(rRad)).toFloat()
            
            val isCardinal = (view % 90 == 0)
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

    if (ring5nmPixels in 15f..3000f) {
        canvas.drawCircle(color = TacticalCyan.copy(alpha = 0.25f), radius = ring5nmPixels, center = obsScreenPos, style = Stroke(width = 1.2f))
    }
    if (rangeRadius8_5nmPixels in 20f..3500f) {
        canvas.drawCircle(color = AcousticEmerald.copy(alpha = 0.80f), radius = rangeRadius8_5nmPixels, center = obsScreenPos, style = Stroke(width = 2.6f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 9f))))
    }
    if (ring15nmPixels in 30f..4000f) {
        canvas.drawCircle(color = TacticalCyan.copy(alpha = 0.50f), radius = ring15nmPixels, center = obsScreenPos, style = Stroke(width = 1.8f))
    }
    if (ring15nmPixels in 30f..3000f) {
        // The sweep uses the same north-up, clockwise convention as the spokes.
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

    // The observer dot is drawn after the rings and sweep so it stays on top.
    canvas.drawCircle(color = AcousticEmerald.copy(alpha = 0.28f), radius = 14f, center = obsScreenPos)
    canvas.drawCircle(color = AcousticEmerald, radius = 5.5f, center = obsScreenPos)

    // Draw all curated regional, directory and weather station airports on the dynamic Mercator map
    val drawAirportsList = mutableListOf<AirportMarker>()
    val drawnCodes = mutableSetOf<String>()

    // 1. Core regional anchors
    for (m in CARIBBEAN_AIRPORTS) {
        // Curated entries are added unconditionally, so duplicates within CARIBBEAN_AIRPORTS are
        // all drawn.
        drawAirportsList.add(m)
        drawnCodes.add(m.code)
    }

    // 2. Airports from FlightSearchClient.AIRPORT_DIRECTORY
    for (ap in FlightSearchClient.AIRPORT_DIRECTORY.values) {
        // add returns false for a code already present. Curated entries win over the directory,
        // and the directory wins over METAR stations for the same code.
        if (drawnCodes.add(ap.iata)) {
            drawAirportsList.add(AirportMarker(ap.iata, ap.name, ap.lat, ap.lon, 90.0f))
        }
    }

    // 3. METAR stations from the weather snapshot
    weatherSnapshot?.metarsByIata?.values?.forEach { ap ->
        if (drawnCodes.add(ap.iataCode)) {
            drawAirportsList.add(AirportMarker(ap.iataCode, ap.stationIcao, ap.lat, ap.lon, ap.windDirDeg))
        }
    }

    drawAirportsList.forEach { ap ->
        val apScreenPos = MapTileClient.latLonToScreenOffset(cameraLat, cameraLon, cameraZoom, ap.lat, ap.lon, center, densityScale)
        // Cull airports outside view area
        if (apScreenPos.x in -120f..(w + 120f) && apScreenPos.y in -120f..(h + 120f)) {
            val liveMetar = weatherSnapshot?.metarsByIata?.get(ap.code)
            // Without a METAR for the code, fixed defaults are used, so every marker still gets a
            // category and wind values.
            val flightCat = liveMetar?.flightCategory ?: "VFR"
            val windDir = liveMetar?.windDirDeg ?: 80
            val windSpd = liveMetar?.windSpeedKt ?: 12
            
            // Labels show in the VFR map style or when zoomed in to 9.2 or more
            val isFocused = mapStyle == MapStyle.AVIATION_VFR || cameraZoom >= 9.2
            drawAirportAndMetarMarker(canvas, apScreenPos, ap, flightCat, windDir, windSpd, isFocused, subLabelPaint)
        }
    }

    // Algorithm 1: Draw Live Dynamic Flight Trail Breadcrumbs for selected target
    if (activeTarget != null) {
        // The trail end and the route line start from the dead-reckoned position, not the last
        // reported one, so they stay attached to the moving blip.
        val (targetLat, targetLon) = AcousticPhysics.deadReckonPosition(activeTarget.raw, elapsedSecondsSincePoll)
        val targetPlanePos = MapTileClient.latLonToScreenOffset(cameraLat, cameraLon, cameraZoom, targetLat, targetLon, center, densityScale)

        // Combine historical full-flight telemetry trail with currently accumulated radar-derived trail points
        val finalTrailPoints = mutableListOf<Pair<Double, Double>>()
        if (selectedFlightTrail.isNotEmpty()) {
            finalTrailPoints.addAll(selectedFlightTrail)
            
            // Splice in accumulated live radar track points that lie far enough from the last kept point
            for (pt in activeTarget.trailPoints) {
                val lastTrailPoint = finalTrailPoints.lastOrNull()
                // Distance is taken in raw degrees, with no longitude scaling, so 0.0003 is
                // roughly 33 m north-south. A live point is kept only when it is that far from the
                // last kept point, which drops points that repeat the end of the full trail.
                if (lastTrailPoint == null || java.lang.Math.hypot(pt.first - lastTrailPoint.first, pt.second - lastTrailPoint.second) > 0.0003) {
                    finalTrailPoints.add(pt)
                }
            }
        } else {
            // Without a full trail, the live points are used unfiltered.
            finalTrailPoints.addAll(activeTarget.trailPoints)
        }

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

            canvas.drawPath(
                path = trailPath,
                color = TacticalCyan.copy(alpha = 0.28f),
                style = Stroke(width = 10f, cap = StrokeCap.Round)
            )
            // The wide translucent stroke is drawn first, so the gold line sits on top of its
            // halo.
            canvas.drawPath(
                path = trailPath,
                color = MythicGold.copy(alpha = 0.94f),
                style = Stroke(width = 4.2f, cap = StrokeCap.Round)
            )

            // Gold marker with a soft halo at the first trail point
            firstPointScreenPos?.let { startPos ->
                canvas.drawCircle(color = MythicGold.copy(alpha = 0.35f), radius = 11f, center = startPos)
                canvas.drawCircle(color = MythicGold, radius = 5.0f, center = startPos)
            }
        }

        // Great-circle route segment from the aircraft to its destination
        if (routeDest != null) {
            // Only the leg to the destination is drawn, starting at the aircraft's current
            // position.
            val destScreenPos = MapTileClient.latLonToScreenOffset(cameraLat, cameraLon, cameraZoom, routeDest.lat, routeDest.lon, center, densityScale)
            drawGreatCircleRouteSegment(canvas, targetPlanePos, destScreenPos, TacticalCyan.copy(alpha = 0.82f), true, routeDest.iata, labelPaint)
        }
    }

    // Draw ADS-B callsign blips and vessel tracks/boats
    val occupiedRects = mutableListOf<RectF>()
    // Labels are placed first come, first served against these rectangles. The reserved bands are
    // seeded before any aircraft, and each blip and accepted label is appended as the list is
    // walked. Earlier entries in aircraftList therefore win label space over later ones.
    occupiedRects.add(RectF(0f, 0f, w, 118f * densityScale)) // Reserved top band
    occupiedRects.add(RectF(0f, h - 110f * densityScale, w, h)) // Reserved bottom band
    occupiedRects.add(RectF(w - 118f * densityScale, 0f, w, 260f * densityScale)) // Reserved top-right column

    val highlightedPairPreview = aircraftList
    highlightedPairPreview.forEach { item ->
        val isSelected = selectedHex != null && item.raw.hex.equals(selectedHex, ignoreCase = true)
        // Selection takes precedence, so one aircraft is never both selected and previewed.
        val isPreview = !isSelected && previewHex != null && item.raw.hex.equals(previewHex, ignoreCase = true)

        val (liveItemLat, liveItemLon) = AcousticPhysics.deadReckonPosition(item.raw, elapsedSecondsSincePoll)

        // GLOBAL FLY-IN ANIMATION: Apply smooth cubic ease-out alignment
        val easedIn = 1f - (1f - flyInProgress.coerceIn(0f, 1f)).pow(3f)
        // The selected aircraft flies in along its full flight trail when one exists.
        val trailForItem = if (isSelected && selectedFlightTrail.isNotEmpty()) selectedFlightTrail else item.trailPoints
        val sample = AcousticPhysics.sampleFlyInTrajectory(
            raw = item.raw, liveLatDr = liveItemLat, liveLonDr = liveItemLon, historicalTrail = trailForItem, progress = flyInProgress
        )
        val headingDeg = sample.headingDeg
        val rotationRad = Math.toRadians(headingDeg)
        val blipPos = MapTileClient.latLonToScreenOffset(cameraLat, cameraLon, cameraZoom, sample.lat, sample.lon, center, densityScale)

        val isVisible = blipPos.x >= -36f && blipPos.x <= w + 36f && blipPos.y >= -36f && blipPos.y <= h + 36f
        // Off-screen blips are skipped only once the fly-in has settled. Before that their wake
        // can still cross the screen.
        if (!isVisible && easedIn >= 0.99f) return@forEach

        // The blip box is added before its own label search. The candidate anchors sit 18 px out,
        // beyond this 16 px half-size, so the east and west labels never collide with their own
        // blip.
        occupiedRects.add(RectF(blipPos.x - 16f, blipPos.y - 16f, blipPos.x + 16f, blipPos.y + 16f)) // plane blip bounds

        val iconColor = resolveAircraftColor(item)

        // TRAJECTORY MOTION WAKE: Entry trails gradient wake fading from origin airport/vessel to live location
        if (easedIn < 0.995f && sample.wakePoints.size >= 2) {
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
            // The wake is skipped when its ends are 2 px or less apart on screen.
            if (wStartPx != null && wTailPx != null && java.lang.Math.hypot((wTailPx!!.x - wStartPx!!.x).toDouble(), (wTailPx!!.y - wStartPx!!.y).toDouble()) > 2.0) {
                canvas.drawPath(
                    path = wakePath,
                    brush = Brush.linearGradient(colors = listOf(iconColor, TacticalCyan, Color.Transparent), start = wStartPx!!, end = wTailPx!!),
                    style = Stroke(width = if (item.raw.isMaritimeVessel) 3.2f else 4.5f, cap = StrokeCap.Round)
                )
            }

            // Expanding arrival ring as the fly-in completes
            if (easedIn > 0.65f) {
                // easedIn from 0.65 to 1 maps to 0 to 1. The radius grows from 12 to 48 px while
                // the alpha falls from 0.75 to 0. For example, easedIn 0.825 gives radius 30 and
                // alpha 0.375. The ring only shows while the wake block runs, so it stops at
                // easedIn 0.995.
                val syncRingAlpha = ((easedIn - 0.65f) / 0.35f).coerceIn(0f, 1f)
                canvas.drawCircle(
                    color = iconColor.copy(alpha = (1f - syncRingAlpha) * 0.75f),
                    radius = 12f + (syncRingAlpha * 36f),
                    center = blipPos,
                    style = Stroke(width = 2.2f)
                )
            }
        }

        // SHADOW PROJECTION: High-altitude cruise jets (>=26,000ft) cast a subtle passive shadow below
        if (isVisible && !item.raw.isOnGround && item.raw.altBaroFeet >= 26000) {
            val shadowLen = 34.0
            // Heading points along (sin, -cos) in screen space. Subtracting it puts the 34 px
            // shadow behind the aircraft.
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
            val trPath = androidx.compose.ui.graphics.Path()
            item.trailPoints.forEachIndexed { idx, pt ->
                val posPx = MapTileClient.latLonToScreenOffset(cameraLat, cameraLon, cameraZoom, pt.first, pt.second, center, densityScale)
                if (idx == 0) trPath.moveTo(posPx.x, posPx.y) else trPath.lineTo(posPx.x, posPx.y)
            }
            trPath.lineTo(blipPos.x, blipPos.y) // Bridge directly to current active headings position blip
            canvas.drawPath(
                path = trPath,
                color = iconColor.copy(alpha = if (isPreview) 0.80f else 0.42f),
                style = Stroke(width = if (isPreview) 2.8f else 1.8f, cap = StrokeCap.Round)
            )
        }

        // PROJECTED TRACK: Line to the dead-reckoned position 45s ahead for moving targets with a known track
        val isAirOrSea = !item.raw.isOnGround && item.raw.trackDeg != null
        
        // Projection needs an airborne target with a known track moving faster than 25 kt. For
        // example, at 450 kt the line covers 450 × 45 / 3600 ≈ 5.6 nm.
        if (isVisible && isAirOrSea && item.raw.groundSpeedKnots > 25.0) {
            val (futurePreemptLat, futurePreemptLon) = AcousticPhysics.deadReckonPosition(item.raw, elapsedSecondsSincePoll + 45.0)
            val futurePreemptPos = MapTileClient.latLonToScreenOffset(cameraLat, cameraLon, cameraZoom, futurePreemptLat, futurePreemptLon, center, densityScale)
            
            canvas.drawLine(
                color = iconColor.copy(alpha = 0.58f),
                start = blipPos,
                end = futurePreemptPos,
                strokeWidth = 1.6f
            )
        }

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

        val exactHeading = headingDeg.toFloat()
        val activeSilhouette = item.species.silhouette
        // Airframe glyph at the blip, larger when selected or previewed
        drawAircraftSilhouette(canvas, blipPos, exactHeading, activeSilhouette, iconColor, if (isSelected || isPreview) 1.32f else 1.05f, radarSweepAngleDeg * 5f, isMoving = item.raw.groundSpeedKnots >= 1.5)

        if (item.isNewSpecies) {
            canvas.drawCircle(color = MythicGold, radius = 4.4f, center = Offset(blipPos.x + 12f, blipPos.y - 12f))
        }

        // Either the raw flag or the vessel silhouette marks a vessel.
        val isMaritimeVessel = item.raw.isMaritimeVessel || item.species.silhouette == AirframeSilhouette.MARITIME_VESSEL
        // When 18 or fewer aircraft are listed, every one is labelled. Otherwise only selected,
        // previewed, interesting, in-horizon or vessel targets are.
        val highlightedPair = isSelected || isPreview || item.interest.isInteresting || item.acoustic.isWithinAcousticHorizon || isMaritimeVessel || highlightedPairPreview.size <= 18
        if (highlightedPair) {
            // Custom generated telemetry overlap labels box
            val labelName = if (isMaritimeVessel) "\u2693 ${item.displayTitle}" else item.displayTitle
            val labelTelemetry = if (isMaritimeVessel) {
                // Ages are rounded to whole minutes. Under 30 s rounds to 0 and reads LIVE, while
                // 90 s rounds to 2 and reads 2m.
                val ageMin = (item.raw.seenSecondsAgo / 60.0).roundToInt()
                val seenStr = if (ageMin <= 0) "LIVE" else "${ageMin}m"
                "${item.species.typeCode} · ${item.raw.groundSpeedKnots.roundToInt()}kt · $seenStr"
            } else {
                // From 18000 ft the altitude is shown as a flight level in hundreds of feet.
                val altStr = if (item.raw.altBaroFeet >= 18000) "FL${item.raw.altBaroFeet / 100}" else "${item.raw.altBaroFeet}ft"
                "${item.species.typeCode} · $altStr"
            }

            // Label width from the widest measured text, eliminating clipping
            val pillModelWidth = maxOf(labelPaint.measureText(labelName), subLabelPaint.measureText(labelTelemetry)) + 18f
            val pillHeight = 46f
            
            // Candidate label anchors in order of preference
            val candidatePositions = listOf(
                Offset(blipPos.x + 18f, blipPos.y - 24f), // East
                Offset(blipPos.x - 18f - pillModelWidth, blipPos.y - 24f), // West
                Offset(blipPos.x - (pillModelWidth / 2f), blipPos.y + 18f), // South
                Offset(blipPos.x - (pillModelWidth / 2f), blipPos.y - 20f - pillHeight) // North
            )

            var foundTentativeRelative: RectF? = null
            // Candidates are tried east, west, south, north. The first that stays 6 px inside the
            // view and overlaps nothing is taken.
            for (v in candidatePositions) {
                val testRect = RectF(v.x, v.y, v.x + pillModelWidth, v.y + pillHeight)
                val insideBounds = testRect.left >= 6f && testRect.right <= (w - 6f) && testRect.top >= 6f && testRect.bottom <= (h - 6f)
                val intersectsOther = occupiedRects.any { RectF.intersects(it, testRect) }

                if (insideBounds && !intersectsOther) {
                    foundTentativeRelative = testRect
                    break
                }
            }

            // Force selected or preview aircraft/vessel to always show tactical labels cleanly clamped inside safe viewport limits
            if (foundTentativeRelative == null && (isSelected || isPreview)) {
                var fallX = blipPos.x + 18f
                var fallY = blipPos.y - 24f
                // coerceIn throws when its upper bound is below its lower bound. coerceAtLeast(8f)
                // keeps the range valid when the pill is wider than the screen, and the pill then
                // starts at the left margin. The fallback ignores occupiedRects, so it may overlap
                // other labels.
                fallX = fallX.coerceIn(8f, (w - pillModelWidth - 8f).coerceAtLeast(8f))
                fallY = fallY.coerceIn(8f, (h - pillHeight - 8f).coerceAtLeast(8f))
                foundTentativeRelative = RectF(fallX, fallY, fallX + pillModelWidth, fallY + pillHeight)
            }

            if (foundTentativeRelative != null) {
                val safePill = foundTentativeRelative!!
                // The accepted pill is reserved for later labels. A non-selected target with no
                // free slot gets no label.
                occupiedRects.add(safePill)
                
                // Draw rounded transparent heads-up display callout glass overlay
                canvas.drawRoundRect(color = Color(0xD8050D18), topLeft = Offset(safePill.left, safePill.top), size = Size(safePill.width(), safePill.height()), cornerRadius = CornerRadius(7f, 7f))
                val calloutTether = if (isSelected || isPreview) iconColor else iconColor.copy(alpha = 0.55f)
                canvas.drawRoundRect(color = calloutTether, topLeft = Offset(safePill.left, safePill.top), size = Size(safePill.width(), safePill.height()), cornerRadius = CornerRadius(7f, 7f), style = Stroke(width = if (isSelected || isPreview) 2.0f else 1.1f))

                // Baselines at 20 and 38 place both lines inside the 46 px pill.
                canvas.drawContext.canvas.nativeCanvas.drawText(labelName, safePill.left + 9f, safePill.top + 20f, labelPaint)
                canvas.drawContext.canvas.nativeCanvas.drawText(labelTelemetry, safePill.left + 9f, safePill.top + 38f, subLabelPaint)
            }
        }
    }

    if (cockpitHudEnabled && activeTarget != null && selectedAvionics != null) {
        drawSyntheticVisionCockpitHud(
            canvas = canvas,
            target = activeTarget,
            avionics = selectedAvionics,
            labelPaint = labelPaint,
            subLabelPaint = subLabelPaint
        )
    }
}
