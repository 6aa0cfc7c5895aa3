package galmevel.radar.ui

import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import galmevel.radar.data.AirportCoordinate
import galmevel.radar.data.AirportMetar
import galmevel.radar.data.AviationWeatherSnapshot
import galmevel.radar.data.MapTileClient
import galmevel.radar.domain.AcousticPhysics
import galmevel.radar.domain.AirframeSilhouette
import galmevel.radar.domain.EnrichedAircraft
import galmevel.radar.domain.EnthusiastAvionicsTelemetry
import galmevel.radar.domain.ObserverLocation

class PilotPovRenderer {

    fun DrawScope.drawPilotPovSyntheticVision(
        aircraft: EnrichedAircraft,
        avionics: EnthusiastAvionicsTelemetry,
        observer: ObserverLocation,
        aircraftList: List<EnrichedAircraft>,
        weatherSnapshot: AviationWeatherSnapshot?,
        routeOrigin: AirportCoordinate?,
        routeDestination: AirportCoordinate?,
        elapsedSecondsSincePoll: Double,
        cameraMode: PilotCameraMode,
        lookYawOffsetDeg: Float,
        lookPitchOffsetDeg: Float,
        fovZoomFactor: Float,
        radarSweepAngleDeg: Float,
        labelPaint: Paint,
        subLabelPaint: Paint,
    ) {
        val livePosition = AcousticPhysics.deadReckonPosition(aircraft.raw, elapsedSecondsSincePoll)
        val liveLat = livePosition.first
        val liveLon = livePosition.second

        MapTileClient.prefetchGlobalTerrainAndOrtho(liveLat, liveLon)
        if (weatherSnapshot != null && weatherSnapshot.radarPath.isNotBlank()) {
            MapTileClient.prefetchGlobalWeatherRadar(weatherSnapshot.radarHost, weatherSnapshot.radarPath, liveLat, liveLon)
        }

        val isMaritimeBridge = aircraft.raw.isMaritimeVessel || aircraft.species.silhouette == AirframeSilhouette.MARITIME_VESSEL
        val groundTerrainFt = sampleTerrainElevationFeet(liveLat, liveLon)
        val rawAltFt = if (isMaritimeBridge) 88.0 else aircraft.raw.altBaroFeet
        // Non-vessel altitude is never below terrain plus 120 ft, so AGL below is at least 120
        // unless rounding intervenes.
        val effectiveAltFt = if (isMaritimeBridge) 88.0 else max(rawAltFt, groundTerrainFt + 120.0)
        val aglFeet = if (isMaritimeBridge) 88 else (effectiveAltFt - groundTerrainFt).roundToInt().coerceAtLeast(0)

        // The 1 kt floor keeps horizontalFpm positive so the flight-path angle and flow speed
        // never work from zero speed.
        val gsKnots = aircraft.raw.groundSpeedKnots.coerceAtLeast(1.0)
        val vsFpm = aircraft.raw.baroRateFpm
        // 101.2686 converts knots to feet per minute, so horizontal and vertical speed share a
        // unit for atan2; 250 kt gives about 25,317 fpm, and a 1,500 fpm climb then yields a gamma
        // of about 3.4°.
        val horizontalFpm = gsKnots * 101.2686
        val flightPathGammaDeg = when {
            // Gamma is zero for vessels, ground traffic and anything under 25 kt, then clamped to
            // -15°..18° before alpha is added.
            isMaritimeBridge || aircraft.raw.isOnGround || gsKnots < 25.0 -> 0.0
            else -> Math.toDegrees(atan2(vsFpm, horizontalFpm)).coerceIn(-15.0, 18.0)
        }
        val aoaAlphaDeg = when {
            isMaritimeBridge -> -1.5
            aircraft.raw.isOnGround -> 0.5
            aircraft.species.silhouette == AirframeSilhouette.ROTORCRAFT -> (-gsKnots / 45.0).coerceIn(-4.5, 2.0)
            gsKnots < 140.0 -> 4.0
            gsKnots < 230.0 -> 2.5
            else -> 1.6
        }
        val truePitchDeg = (flightPathGammaDeg + aoaAlphaDeg).coerceIn(-18.0, 22.0)

        // A missing track falls back to 80°; adding 360 before the modulo maps negatives such as
        // -10 to 350.
        val trueHeadingDeg = ((aircraft.raw.trackDeg ?: 80.0) + 360.0) % 360.0
        val trueBankDeg = if (isMaritimeBridge) 0.0 else avionics.bankAngleDeg.coerceIn(-42.0, 42.0)

        val orientation = resolveCameraOrientation(
            cameraMode, liveLat, liveLon, effectiveAltFt,
            trueHeadingDeg, truePitchDeg, observer,
            lookYawOffsetDeg, lookPitchOffsetDeg
        )
        val cameraHeadingDeg = orientation.first
        val rawCameraPitchDeg = orientation.second
        // In nose and auto modes a vessel ignores the resolved pitch and uses only the look offset
        // plus a fixed -1.8° trim.
        val cameraPitchDeg = if (isMaritimeBridge && (cameraMode == PilotCameraMode.NOSE_AHEAD || cameraMode == PilotCameraMode.AUTO_SMART)) {
            (lookPitchOffsetDeg + (-1.8)).coerceIn(-35.0, 35.0)
        } else {
            rawCameraPitchDeg
        }

        val nowSeconds = System.nanoTime() / 1_000_000_000.0
        val forwardFlowSpeed = if (isMaritimeBridge) (gsKnots / 7.5).coerceIn(0.85, 3.2) else (gsKnots / 62.0).coerceIn(2.0, 6.8)
        // Wrapping at 200π (100 full cycles) keeps the phase small for floating-point precision
        // without a visible jump in anything periodic in 2π.
        val forwardFlowPhaseRad = (nowSeconds * forwardFlowSpeed) % 628.3185307179587

        val screenW = size.width
        val screenH = size.height
        val isPortrait = screenH > screenW
        val horizonCenterY = if (isPortrait) screenH * 0.42f else screenH * 0.46f
        val baseFov = if (isPortrait) 68.0 else 78.0
        // Zoom divides the base FOV; portrait at 2.0x gives 34°, while 78/0.65 = 120° is clamped
        // to 92°.
        val fovHorizontalDeg = (baseFov / fovZoomFactor.toDouble().coerceIn(0.65, 2.6)).coerceIn(26.0, 92.0)

        // Highest terrain in the surrounding 3x3 grid keeps the camera above nearby peaks
        var nearMaxTerrainFt = groundTerrainFt
        for (dr in -1..1) {
            for (dc in -1..1) {
                // Samples are 0.015° apart in both axes, so the grid spans about 0.03° around the
                // live position.
                val tElev = sampleTerrainElevationFeet(liveLat + dr * 0.015, liveLon + dc * 0.015)
                if (tElev > nearMaxTerrainFt) nearMaxTerrainFt = tElev
            }
        }

        // Render altitude deliberately exceeds the true altitude; with effective 3,000 ft and
        // nearby peak 2,000 ft it is max(3,660, 5,250) = 5,250 ft.
        val cameraRenderAltFt = if (isMaritimeBridge) 98.0 else max(effectiveAltFt * 1.22, nearMaxTerrainFt * 1.85 + 1550.0)

        val cam = Camera3D(liveLat, liveLon, cameraRenderAltFt, cameraHeadingDeg, cameraPitchDeg, 0.0, fovHorizontalDeg, screenW, screenH, horizonCenterY)

        val nearestMetar = resolveNearestMetar(liveLat, liveLon, weatherSnapshot)
        val windDirDeg = nearestMetar?.windDirDeg ?: 80
        val windSpeedKt = nearestMetar?.windSpeedKt ?: 12
        val ceilingFeet = nearestMetar?.ceilingFeet ?: 4200
        val flightCategory = nearestMetar?.flightCategory ?: "VFR"

        // Top and bottom bands are reserved before any 3D layer draws so labels placed later can
        // avoid the HUD strips.
        val placedHudRects = mutableListOf<RectF>()
        if (isPortrait) {
            placedHudRects.add(RectF(0f, 0f, screenW, 250f))
            placedHudRects.add(RectF(0f, screenH - 320f, screenW, screenH))
        } else {
            placedHudRects.add(RectF(0f, 0f, screenW, 130f))
            placedHudRects.add(RectF(0f, screenH - 150f, screenW, screenH))
        }

        // Draw order is painter's order: world, runways, clouds, beacon, traffic, foreground, then
        // HUD on top.
        drawPhotorealistic3DWorld(cam, effectiveAltFt, flightCategory, isPortrait, forwardFlowPhaseRad, subLabelPaint, placedHudRects)
        draw3DRunways(cam, weatherSnapshot, routeOrigin, routeDestination, labelPaint, placedHudRects)
        draw3DWeatherClouds(cam, effectiveAltFt, ceilingFeet, flightCategory, windSpeedKt, weatherSnapshot, nearestMetar, radarSweepAngleDeg, subLabelPaint, placedHudRects)
        draw3DObserverBeacon(cam, observer, aircraft, labelPaint)
        draw3DTcasTraffic(cam, aircraft, effectiveAltFt, aircraftList, elapsedSecondsSincePoll, labelPaint, subLabelPaint, placedHudRects)

        if (isMaritimeBridge) {
            draw3DShipBridgeBowForeground(cam, aircraft, trueHeadingDeg, labelPaint)
        } else {
            draw3DAircraftCockpitForegroundAndPath(cam, aircraft, trueHeadingDeg, flightPathGammaDeg, gsKnots, nowSeconds, isPortrait, labelPaint)
        }

        drawCleanCockpitHudSymbology(cam, aircraft, avionics, effectiveAltFt, aglFeet, trueHeadingDeg, truePitchDeg, trueBankDeg, flightPathGammaDeg, windDirDeg, windSpeedKt, nearestMetar, weatherSnapshot, isPortrait, labelPaint, subLabelPaint)
    }

    // Closest reporting station by plain lat/lon distance
    private fun resolveNearestMetar(lat: Double, lon: Double, weatherSnapshot: AviationWeatherSnapshot?): AirportMetar? {
        // An empty or absent METAR map returns null, so the defaults above apply.
        val metars = weatherSnapshot?.metarsByIata?.values?.takeIf { it.isNotEmpty() } ?: return null
        // Distance is in raw degrees, so longitude is not scaled by latitude; ties keep the first
        // station found.
        return metars.minByOrNull { hypot(lat - it.lat, lon - it.lon) }
    }

    fun blendSatelliteAndTerrainColor(
        satArgb: Int?,
        avgElev: Double,
        isShorelineCell: Boolean,
        clearanceFt: Double,
        aircraftAltFeet: Double,
        lightFactor: Float,
        hazeFade: Float
    ): Color {
        // Red warning tint when terrain clearance is under 200 ft
        if (aircraftAltFeet > 250.0 && clearanceFt < 200.0) {
            return Color(
                (0.85f * lightFactor).coerceIn(0f, 1f),
                (0.18f * lightFactor).coerceIn(0f, 1f),
                (0.22f * lightFactor).coerceIn(0f, 1f),
                hazeFade * 0.95f
            )
        }
        // Amber caution tint when terrain clearance is under 800 ft
        if (aircraftAltFeet > 250.0 && clearanceFt < 800.0) {
            return Color(
                (0.82f * lightFactor).coerceIn(0f, 1f),
                (0.56f * lightFactor).coerceIn(0f, 1f),
                (0.12f * lightFactor).coerceIn(0f, 1f),
                hazeFade * 0.95f
            )
        }

        // Shoreline is tested first and only for low cells; otherwise the highest matching band
        // wins.
        val topographicBase = when {
            isShorelineCell && avgElev < 140.0 -> Triple(0.16f, 0.68f, 0.64f)
            avgElev >= 2600.0 -> Triple(0.48f, 0.58f, 0.30f)
            avgElev >= 1300.0 -> Triple(0.22f, 0.54f, 0.28f)
            avgElev >= 450.0 -> Triple(0.16f, 0.46f, 0.25f)
            else -> Triple(0.13f, 0.38f, 0.23f)
        }

        return if (satArgb != null) {
            // Only RGB is read from the ARGB int; alpha comes from hazeFade.
            val sr = ((satArgb ushr 16) and 0xFF) / 255f
            val sg = ((satArgb ushr 8) and 0xFF) / 255f
            val sb = (satArgb and 0xFF) / 255f
            Color(
                ((sr * 0.88f + topographicBase.first * 0.12f) * lightFactor * 1.08f).coerceIn(0f, 1f),
                ((sg * 0.88f + topographicBase.second * 0.12f) * lightFactor * 1.08f).coerceIn(0f, 1f),
                ((sb * 0.88f + topographicBase.third * 0.12f) * lightFactor * 1.08f).coerceIn(0f, 1f),
                hazeFade * 0.98f
            )
        } else {
            Color(
                (topographicBase.first * lightFactor).coerceIn(0f, 1f),
                (topographicBase.second * lightFactor).coerceIn(0f, 1f),
                (topographicBase.third * lightFactor).coerceIn(0f, 1f),
                hazeFade * 0.94f
            )
        }
    }

}
