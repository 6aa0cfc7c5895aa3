/*
 * Draws a synthetic out-of-the-window view for one tracked aircraft or vessel onto a Compose
 * DrawScope, using a flat-earth camera built from its dead-reckoned position and motion.
 * drawPilotPovSyntheticVision derives altitude, pitch, heading and bank, resolves the camera
 * direction through resolveCameraOrientation, builds a Camera3D, then paints layers back to front:
 * a ray-marched terrain and sky bitmap, runways, clouds, the observer beacon, traffic, the cockpit
 * or bow foreground and the HUD reticle. Terrain heights come from MapTileClient DEM data where
 * present and otherwise from an analytic island model made of shape masks plus Gaussian peaks. A
 * list of placed label rectangles is passed through the drawing calls, so later labels skip spots
 * already taken. The object also keeps a pixel array, bitmap and paint between frames, and all
 * callers share them.
 */
package galmevel.radar.ui

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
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
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import galmevel.radar.data.AirportCoordinate
import galmevel.radar.data.AirportMetar
import galmevel.radar.data.AviationWeatherSnapshot
import galmevel.radar.data.FlightSearchClient
import galmevel.radar.data.MapTileClient
import galmevel.radar.domain.AcousticPhysics
import galmevel.radar.domain.AirframeSilhouette
import galmevel.radar.domain.EnrichedAircraft
import galmevel.radar.domain.EnthusiastAvionicsTelemetry
import galmevel.radar.domain.ObserverLocation

/**
 * Singleton renderer, so its cached buffers and paints are shared by every caller; the only
 * per-frame state passed between steps is carried in parameters such as the Camera3D and the
 * placed-label list.
 */
object PilotPovRenderer {
    /**
     * Vertical exaggeration applied only to the height used for projection, and in the ray march
     * only for land above 0.5 ft. Shading and water gating still receive the raw feet.
     */
    private const val TERRAIN_VERTICAL_EXAGGERATION = 1.85

    // Reusable raycast bitmap buffers
    private var cachedRaycastBitmap: Bitmap? = null
    /**
     * Buffer height and width of the last allocation, compared each frame to decide whether the
     * bitmap and pixel array must be rebuilt.
     */
    private var cachedRaycastH: Int = 0
    private var cachedRaycastW: Int = 0
    /**
     * Created lazily on the first frame and reused afterwards, like the destination and source
     * rectangles below.
     */
    private var raycastBitmapPaint: Paint? = null
    private var raycastDstRect: RectF? = null
    private var raycastSrcRect: Rect? = null
    /**
     * Starts empty, so the size check in drawPhotorealistic3DWorld always allocates on the first
     * frame.
     */
    private var cachedRaycastPixels = IntArray(0)

    // HUD colors
    private val HudNeonGreen = Color(0xFF00FF9D)
    private val HudCyan = Color(0xFF00F0FF)
    private val HudGold = Color(0xFFFFD166)

    /**
     * Each entry holds a name, latitude, longitude, summit height in feet and Gaussian widths in
     * degrees of latitude and longitude. The list is summed as bumps in the analytic elevation
     * model, searched by findHighestLocalTerrainPeak and used as label candidates in the world
     * view.
     */
    private val CARIBBEAN_PEAKS = listOf(
        TerrainPeak("EL YUNQUE", 18.3110, -65.7920, 3_494.0, 0.058, 0.072),
        TerrainPeak("CERRO DE PUNTA", 18.1720, -66.5920, 4_390.0, 0.088, 0.195),
        TerrainPeak("CORDILLERA CENTRAL", 18.1550, -66.3800, 3_650.0, 0.075, 0.160),
        TerrainPeak("SIERRA DE CAYEY", 18.0850, -66.0800, 2_980.0, 0.068, 0.115),
        TerrainPeak("SAN LORENZO RIDGE", 18.1650, -65.9650, 2_450.0, 0.058, 0.082),
        TerrainPeak("HUMACAO HILLS", 18.1400, -65.8400, 1_420.0, 0.042, 0.052),
        TerrainPeak("FAJARDO / CEIBA RIDGE", 18.2850, -65.6750, 1_350.0, 0.040, 0.045),
        TerrainPeak("MONTE DEL ESTADO", 18.1450, -66.9800, 2_960.0, 0.065, 0.110),
        TerrainPeak("NORTHERN KARST HILLS", 18.3750, -66.4500, 1_550.0, 0.048, 0.240),
        TerrainPeak("MONTE PIRATA (VQS)", 18.1180, -65.5450, 987.0, 0.028, 0.050),
        TerrainPeak("EAST VIEQUES RIDGE", 18.1350, -65.3800, 620.0, 0.025, 0.055),
        TerrainPeak("MT RESACA (CPX)", 18.3220, -65.2950, 650.0, 0.022, 0.032),
        TerrainPeak("CROWN MTN (STT)", 18.3550, -64.9750, 1_556.0, 0.028, 0.045)
    )

    /**
     * Returns ground height in feet, never negative: DEM data wins when MapTileClient has it,
     * otherwise the analytic model is used. For example a DEM value of 1.2 ft becomes 0.0, 30,000
     * ft becomes 29,032, and a null DEM result falls through to the analytic model.
     */
    fun sampleTerrainElevationFeet(lat: Double, lon: Double): Double {
        val realDemFeet = MapTileClient.sampleRealTerrainElevationFeet(lat, lon)
        if (realDemFeet != null) {
            // Elevations at or below 1.5 ft are flattened to sea level.
            return if (realDemFeet <= 1.5) 0.0 else realDemFeet.coerceAtMost(29_032.0)
        }
        // Reached only when the DEM lookup returned null for this point.
        return sampleAnalyticalCaribbeanElevationFeet(lat, lon)
    }

    /**
     * Returns 0.0 for any point outside all four shape masks; otherwise a per-shape baseline that
     * rises toward the interior, plus Gaussian peak contributions, capped at 4,390 ft.
     */
    fun sampleAnalyticalCaribbeanElevationFeet(lat: Double, lon: Double): Double {
        // 1. Get shape membership (is this land, or ocean?)
        val prLatCenter = 18.225
        val prLonCenter = -66.420
        // Normalises the offset from the main shape's centre so that the mask value 1.0 falls on
        // the coast; latitude spans 0.255° and longitude 0.840° per unit.
        val prNormLat = (lat - prLatCenter) / 0.255
        val prNormLon = (lon - prLonCenter) / 0.840
        
        // A small sinusoidal term of at most ±0.10 added to the mask so the coastline wobbles
        // instead of being a smooth curve.
        val coastWave = sin((lon + 66.5) * 14.0) * 0.06 + cos((lat - 18.2) * 22.0) * 0.04
        // Sum of fourth powers gives a boxier outline than an ellipse; values at or below about 1
        // are inland, and a lower value means further inland.
        val prMask = (prNormLat * prNormLat * prNormLat * prNormLat) +
                     (prNormLon * prNormLon * prNormLon * prNormLon * 0.85) + coastWave
        
        // The mask alone is not enough: the point must also sit inside the fixed latitude and
        // longitude box, which trims any lobes the wave term pushes outward.
        val inPrMain = prMask <= 1.05 && lat in 17.92..18.51 && lon in -67.27..-65.56
        // The three smaller shapes are plain ellipses; a point is inside when the normalised
        // squared radius is at most 1, e.g. exactly 0.036° north of the vqs centre gives 1.0 and
        // counts as inside.
        val vqsLat = (lat - 18.128) / 0.036
        val vqsLon = (lon - (-65.425)) / 0.145
        val inVieques = vqsLat * vqsLat + vqsLon * vqsLon <= 1.0
        val cpxLat = (lat - 18.312) / 0.030
        val cpxLon = (lon - (-65.292)) / 0.052
        val inCulebra = cpxLat * cpxLat + cpxLon * cpxLon <= 1.0
        val sttLat = (lat - 18.342) / 0.034
        val sttLon = (lon - (-64.945)) / 0.095
        val inStThomas = sttLat * sttLat + sttLon * sttLon <= 1.0

        // Open water exits here before any peak is added, so Gaussian tails never raise the sea
        // surface above 0.
        if (!inPrMain && !inVieques && !inCulebra && !inStThomas) return 0.0

        // 2. Baseline elevation per island, rising toward its interior
        var elev = when {
            // inPrMain is tested first, so a point inside more than one mask takes the main-shape
            // baseline.
            inPrMain -> {
                // Mask 1.05 at the coast gives 35 ft and mask 0.05 or less gives 455 ft; e.g. mask
                // 0.55 gives factor 0.5 and a 245 ft baseline.
                val inlandFactor = (1.05 - prMask).coerceIn(0.0, 1.0)
                35.0 + 420.0 * inlandFactor
            }
            inVieques -> {
                // Baseline runs from 25 ft at the ellipse edge to 165 ft at its centre.
                val inland = (1.0 - (vqsLat * vqsLat + vqsLon * vqsLon)).coerceIn(0.0, 1.0)
                25.0 + 140.0 * inland
            }
            inCulebra -> {
                // Baseline runs from 25 ft at the edge to 145 ft at the centre.
                val inland = (1.0 - (cpxLat * cpxLat + cpxLon * cpxLon)).coerceIn(0.0, 1.0)
                25.0 + 120.0 * inland
            }
            else -> 30.0
        }

        // 3. Add Gaussian peak contributions for nearby summits
        for (peak in CARIBBEAN_PEAKS) {
            // Distances are measured in units of each peak's own sigma, so wide ridges and narrow
            // summits use the same formula.
            val dLat = (lat - peak.lat) / peak.sigmaLat
            val dLon = (lon - peak.lon) / peak.sigmaLon
            val r2 = dLat * dLat + dLon * dLon
            // Beyond r2 = 10 the Gaussian weight exp(-5) is under 0.7 % of the summit, so the term
            // is skipped.
            if (r2 < 10.0) {
                // Example: a point exactly one sigmaLat north of a 4,390 ft peak has r2 = 1 and
                // gains 4,390 × 0.607 ≈ 2,663 ft.
                elev += peak.peakFeet * exp(-0.5 * r2)
            }
        }

        // Overlapping bumps plus the baseline can exceed the tallest listed summit, so the sum is
        // clamped to it.
        return elev.coerceAtMost(4_390.0)
    }

    /**
     * Picks the highest curated peak within 45 nm, then lets any strictly higher point on an
     * 81-sample grid replace it. The result always carries sigmas of 0.05 and a height of at least
     * 150 ft. Each call costs 81 terrain samples, and it runs once per frame for the labels plus
     * once more for the LOOK_AT_ISLAND and AUTO_SMART camera modes.
     */
    internal fun findHighestLocalTerrainPeak(centerLat: Double, centerLon: Double): TerrainPeak {
        // Floored at 0.2 so longitude spacing stays bounded near the poles; at 80° latitude cos is
        // 0.17 and becomes 0.2.
        val cosLat = cos(Math.toRadians(centerLat)).coerceAtLeast(0.2)
        var bestLat = centerLat + 0.08
        var bestLon = centerLon
        // Starting below zero means the first grid sample, even 0 ft of open water, beats it; over
        // sea with no curated peak in range the south-west corner sample wins and is then raised
        // to the 150 ft floor.
        var bestElevFt = -1.0
        var bestName = "LOCAL SUMMIT"

        // Search curated peaks within 45 nautical miles
        for (p in CARIBBEAN_PEAKS) {
            val dist = distanceNmBetween(centerLat, centerLon, p.lat, p.lon)
            // Strict comparison keeps the earlier list entry when two curated peaks have the same
            // height.
            if (dist <= 45.0 && p.peakFeet > bestElevFt) {
                bestElevFt = p.peakFeet
                bestLat = p.lat
                bestLon = p.lon
                bestName = p.name
            }
        }

        // Sample a 9x9 grid at 6 nm spacing around center to find the maximum elevation point
        for (r in -4..4) {
            for (c in -4..4) {
                // Six nautical miles is 0.1° of latitude; longitude steps are widened by 1/cosLat,
                // e.g. about 0.105° at 18° N, so the grid spans roughly ±24 nm each way.
                val sLat = centerLat + (r * 6.0 / 60.0)
                val sLon = centerLon + (c * 6.0 / (60.0 * cosLat))
                val elevFt = sampleTerrainElevationFeet(sLat, sLon)
                if (elevFt > bestElevFt) {
                    bestElevFt = elevFt
                    bestLat = sLat
                    bestLon = sLon
                    // find returns the first curated peak in list order within 6 nm, not the
                    // nearest one.
                    val nearNamed = CARIBBEAN_PEAKS.find { p ->
                        distanceNmBetween(sLat, sLon, p.lat, p.lon) < 6.0
                    }
                    bestName = nearNamed?.name ?: "HIGHEST PEAK"
                }
            }
        }
        // Height is floored at 150 ft, which also lifts the open-water result described above.
        return TerrainPeak(bestName, bestLat, bestLon, bestElevFt.coerceAtLeast(150.0), 0.05, 0.05)
    }

    // Resolves camera heading and pitch for the given mode, including look offsets
    fun resolveCameraOrientation(
        mode: PilotCameraMode,
        aircraftLat: Double,
        aircraftLon: Double,
        aircraftAltFeet: Double,
        trueHeadingDeg: Double,
        truePitchDeg: Double,
        observer: ObserverLocation,
        lookYawOffsetDeg: Float,
        lookPitchOffsetDeg: Float
    ): Pair<Double, Double> {
        // Cockpit forward pitch, tilted further down above 3,500 ft
        val cockpitForwardPitch = if (aircraftAltFeet > 3_500.0) {
            (truePitchDeg * 0.25 - 5.2).coerceIn(-14.0, 6.0)
        } else {
            (truePitchDeg * 0.25 - 3.0).coerceIn(-10.0, 6.0)
        }

        // Each mode yields a base heading and pitch; the user's look offsets are added afterwards
        // for every mode.
        val (baseHeadingDeg, basePitchDeg) = when (mode) {
            PilotCameraMode.NOSE_AHEAD -> Pair(trueHeadingDeg, cockpitForwardPitch)
            PilotCameraMode.LOOK_AT_OBSERVER -> {
                // Pitch is the dip angle to the observer, found with flat-earth trigonometry from
                // altitude in nm over horizontal distance.
                val targetBrg = bearingDegBetween(aircraftLat, aircraftLon, observer.lat, observer.lon)
                val distNm = distanceNmBetween(aircraftLat, aircraftLon, observer.lat, observer.lon).coerceAtLeast(0.2)
                // coerceIn binds before the unary minus, so the angle is clamped to 3–32° and then
                // negated. Example: 3,000 ft (0.494 nm) at 5 nm gives atan 5.64°, so −5.64°;
                // 10,000 ft at the 0.2 nm floor gives 83°, clamped to −32°.
                val targetDip = -Math.toDegrees(atan2(aircraftAltFeet / 6076.1155, distNm)).coerceIn(3.0, 32.0)
                Pair(targetBrg, targetDip)
            }
            PilotCameraMode.LOOK_AT_ISLAND -> {
                val island = findHighestLocalTerrainPeak(aircraftLat, aircraftLon)
                val targetBrg = bearingDegBetween(aircraftLat, aircraftLon, island.lat, island.lon)
                val distNm = distanceNmBetween(aircraftLat, aircraftLon, island.lat, island.lon).coerceAtLeast(1.0)
                // Aims at 45 % of the summit height, with at least 300 ft of height difference,
                // and clamps the dip to 2–22° before negating. Example: 5,000 ft, a 4,390 ft peak,
                // 10 nm away gives 3,024 ft ≈ 0.498 nm, atan 2.85°, so −2.85°.
                val targetDip = -Math.toDegrees(atan2((aircraftAltFeet - island.peakFeet * 0.45).coerceAtLeast(300.0) / 6076.1155, distNm)).coerceIn(2.0, 22.0)
                Pair(targetBrg, targetDip)
            }
            PilotCameraMode.AUTO_SMART -> {
                val island = findHighestLocalTerrainPeak(aircraftLat, aircraftLon)
                // Aims at the midpoint between the observer and the highest local peak, averaging
                // latitude and longitude directly.
                val blendedLat = (observer.lat + island.lat) * 0.5
                val blendedLon = (observer.lon + island.lon) * 0.5
                val targetBrg = bearingDegBetween(aircraftLat, aircraftLon, blendedLat, blendedLon)
                // Wraps the bearing difference into −180..180. Example: target 100°, heading 350°
                // gives (−250 + 540) % 360 − 180 = 110°, so the view stays on the heading.
                val deltaBearing = ((targetBrg - trueHeadingDeg) % 360.0 + 540.0) % 360.0 - 180.0
                
                // Within ±55° of the heading, yaw toward the target, limited to ±28°
                val dampenedYaw = if (Math.abs(deltaBearing) <= 55.0) {
                    // Example: a difference of +40° is clamped to +28°, so the camera yaws 28° off
                    // the nose.
                    val cleanClamp = deltaBearing.coerceIn(-28.0, 28.0)
                    (trueHeadingDeg + cleanClamp + 360.0) % 360.0
                } else {
                    trueHeadingDeg
                }
                Pair(dampenedYaw, cockpitForwardPitch)
            }
        }

        // Adding 3600 keeps the sum positive before %, because Kotlin's % keeps the sign of the
        // dividend; e.g. a −30° look offset on a 10° base gives 3580 % 360 = 340°.
        val headingFinal = (lookYawOffsetDeg + baseHeadingDeg + 3600.0) % 360.0
        // The final pitch is clamped to −45..35° whatever the mode and offset.
        val pitchFinal = (basePitchDeg + lookPitchOffsetDeg).coerceIn(-45.0, 35.0)
        return Pair(headingFinal, pitchFinal)
    }

    private val HudAmber = Color(0xFFFFB800)
    private val HudCrimson = Color(0xFFFF2E54)
    private val HudMagenta = Color(0xFFFF47DA)

    /**
     * Each entry holds a code, name, runway label, latitude, longitude, elevation in feet, heading
     * in degrees, length in nm and width in nm. draw3DRunways adds these first, so their codes win
     * over directory, METAR and route entries.
     */
    private val CARIBBEAN_RUNWAYS = listOf(
        Runway3D("SJU", "San Juan Intl", "08/26", 18.4394, -66.0018, 9.0, 80.0, 1.75, 0.0420),
        Runway3D("RVR", "Ceiba / Roosevelt Rds", "07/25", 18.2453, -65.6434, 38.0, 70.0, 1.82, 0.0400),
        Runway3D("SIG", "Isla Grande", "09/27", 18.4568, -66.0982, 10.0, 90.0, 0.95, 0.0300),
        Runway3D("VQS", "Vieques", "09/27", 18.1348, -65.4936, 49.0, 90.0, 0.80, 0.0280),
        Runway3D("CPX", "Culebra", "13/31", 18.3133, -65.3043, 49.0, 130.0, 0.55, 0.0240),
        Runway3D("BQN", "Aguadilla", "08/26", 18.4949, -67.1294, 237.0, 80.0, 1.92, 0.0420),
        Runway3D("PSE", "Ponce Mercedita", "12/30", 18.0083, -66.5630, 29.0, 120.0, 1.35, 0.0350),
        Runway3D("STT", "St. Thomas", "10/28", 18.3373, -64.9750, 23.0, 100.0, 1.20, 0.0320)
    )

    /**
     * Entry point for one frame. The drawing order below is the painting order, so later layers
     * cover earlier ones, and placedHudRects collects label boxes so later labels avoid earlier
     * ones.
     */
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
        // Moves the last polled position forward by the seconds since that poll, so the camera
        // advances smoothly between data updates.
        val livePosition = AcousticPhysics.deadReckonPosition(aircraft.raw, elapsedSecondsSincePoll)
        val liveLat = livePosition.first
        val liveLon = livePosition.second

        // Requests tiles around the live position every frame; the tile getters used by the ray
        // march can still return null, and those paths fall back to the analytic model or to
        // untextured colours.
        MapTileClient.prefetchGlobalTerrainAndOrtho(liveLat, liveLon)
        // Radar tiles are requested only when the snapshot has a non-blank path.
        if (weatherSnapshot != null && weatherSnapshot.radarPath.isNotBlank()) {
            MapTileClient.prefetchGlobalWeatherRadar(weatherSnapshot.radarHost, weatherSnapshot.radarPath, liveLat, liveLon)
        }

        // Either the raw vessel flag or a vessel silhouette switches the whole view to the
        // ship-bridge variant.
        val isMaritimeBridge = aircraft.raw.isMaritimeVessel || aircraft.species.silhouette == AirframeSilhouette.MARITIME_VESSEL
        val groundTerrainFt = sampleTerrainElevationFeet(liveLat, liveLon)
        val rawAltFt = if (isMaritimeBridge) 88.0 else aircraft.raw.altBaroFeet.toDouble()
        // Aircraft are kept at least 120 ft above the ground under them; e.g. a 100 ft baro
        // reading over 300 ft terrain becomes 420 ft, giving 120 ft AGL. Vessels use a fixed 88 ft
        // eye height.
        val effectiveAltFt = if (isMaritimeBridge) 88.0 else max(rawAltFt, groundTerrainFt + 120.0)
        val aglFeet = if (isMaritimeBridge) 88 else (effectiveAltFt - groundTerrainFt).roundToInt().coerceAtLeast(0)

        // Floored at 1 kt so the flow speed and the cycle rate derived from it never reach zero.
        val gsKnots = aircraft.raw.groundSpeedKnots.coerceAtLeast(1.0)
        val vsFpm = aircraft.raw.baroRateFpm.toDouble()
        // Converts knots to feet per minute so it can be compared directly with the vertical rate
        // in the angle below.
        val horizontalFpm = gsKnots * 101.2686
        // Flight-path angle from climb rate over horizontal speed. Example: 700 fpm down at 140 kt
        // gives atan2(−700, 14,178) ≈ −2.83°; ground traffic, vessels and anything under 25 kt get
        // 0°.
        val flightPathGammaDeg = when {
            isMaritimeBridge || aircraft.raw.isOnGround || gsKnots < 25.0 -> 0.0
            else -> Math.toDegrees(atan2(vsFpm, horizontalFpm)).coerceIn(-15.0, 18.0)
        }
        // Angle of attack by speed band; rotorcraft get a nose-down value that grows with speed,
        // e.g. 90 kt gives −2.0°.
        val aoaAlphaDeg = when {
            isMaritimeBridge -> -1.5
            aircraft.raw.isOnGround -> 0.5
            aircraft.species.silhouette == AirframeSilhouette.ROTORCRAFT -> (-gsKnots / 45.0).coerceIn(-4.5, 2.0)
            gsKnots < 140.0 -> 4.0
            gsKnots < 230.0 -> 2.5
            else -> 1.6
        }
        // Pitch is flight path plus angle of attack; the −2.83° example at 140 kt becomes about
        // 1.17°.
        val truePitchDeg = (flightPathGammaDeg + aoaAlphaDeg).coerceIn(-18.0, 22.0)

        // A missing track defaults to 80°; adding 360 before % keeps tracks as low as −360° in
        // range.
        val trueHeadingDeg = ((aircraft.raw.trackDeg ?: 80.0) + 360.0) % 360.0
        val trueBankDeg = if (isMaritimeBridge) 0.0 else avionics.bankAngleDeg.coerceIn(-42.0, 42.0)

        val orientation = resolveCameraOrientation(
            cameraMode, liveLat, liveLon, effectiveAltFt,
            trueHeadingDeg, truePitchDeg, observer,
            lookYawOffsetDeg, lookPitchOffsetDeg
        )
        val cameraHeadingDeg = orientation.first
        val rawCameraPitchDeg = orientation.second
        // On a vessel in NOSE_AHEAD or AUTO_SMART the resolved pitch is replaced by the look
        // offset minus 1.8°; the other two modes keep the aimed pitch.
        val cameraPitchDeg = if (isMaritimeBridge && (cameraMode == PilotCameraMode.NOSE_AHEAD || cameraMode == PilotCameraMode.AUTO_SMART)) {
            (lookPitchOffsetDeg + (-1.8)).coerceIn(-35.0, 35.0)
        } else {
            rawCameraPitchDeg
        }

        // Monotonic seconds used only to drive the water and gate animations.
        val nowSeconds = System.nanoTime() / 1_000_000_000.0
        // Example: an aircraft at 250 kt gives 250/62 ≈ 4.03 rad per second, and a vessel at 12 kt
        // gives 1.6.
        val forwardFlowSpeed = if (isMaritimeBridge) (gsKnots / 7.5).coerceIn(0.85, 3.2) else (gsKnots / 62.0).coerceIn(2.0, 6.8)
        // The phase is wrapped so the double stays small and the sine calls downstream keep their
        // precision.
        val forwardFlowPhaseRad = (nowSeconds * forwardFlowSpeed) % 628.3185307179587

        val screenW = size.width
        val screenH = size.height
        val isPortrait = screenH > screenW
        // The horizon sits a little above mid-screen, leaving more room below for ground and the
        // foreground.
        val horizonCenterY = if (isPortrait) screenH * 0.42f else screenH * 0.46f
        val baseFov = if (isPortrait) 68.0 else 78.0
        // Zoom divides the base field of view; e.g. portrait 68° at 2× gives 34°, and landscape
        // 78° at 0.65× gives 120°, clamped to 92°.
        val fovHorizontalDeg = (baseFov / fovZoomFactor.toDouble().coerceIn(0.65, 2.6)).coerceIn(26.0, 92.0)

        // Highest terrain in the surrounding 3x3 grid keeps the camera above nearby peaks
        var nearMaxTerrainFt = groundTerrainFt
        // Samples at ±0.015°, roughly ±0.9 nm in latitude, so a ridge beside the aircraft also
        // counts.
        for (dr in -1..1) {
            for (dc in -1..1) {
                val tElev = sampleTerrainElevationFeet(liveLat + dr * 0.015, liveLon + dc * 0.015)
                if (tElev > nearMaxTerrainFt) nearMaxTerrainFt = tElev
            }
        }

        // Terrain is drawn at 1.85× height, so the eye is compared against exaggerated terrain.
        // Example: 2,000 ft effective altitude with 1,000 ft nearby gives max(2,440, 1,850 +
        // 1,550) = 3,400 ft.
        val cameraRenderAltFt = if (isMaritimeBridge) 98.0 else max(effectiveAltFt * 1.22, nearMaxTerrainFt * TERRAIN_VERTICAL_EXAGGERATION + 1550.0)

        // Roll is passed as 0, so the world is never rolled; bank appears only in the rotated HUD
        // wings.
        val cam = Camera3D(liveLat, liveLon, cameraRenderAltFt, cameraHeadingDeg, cameraPitchDeg, 0.0, fovHorizontalDeg, screenW, screenH, horizonCenterY)

        val nearestMetar = resolveNearestMetar(liveLat, liveLon, weatherSnapshot)
        // These defaults are used when no METAR is available.
        val windDirDeg = nearestMetar?.windDirDeg ?: 80
        val windSpeedKt = nearestMetar?.windSpeedKt ?: 12
        val ceilingFeet = nearestMetar?.ceilingFeet ?: 4200
        val flightCategory = nearestMetar?.flightCategory ?: "VFR"

        val placedHudRects = mutableListOf<RectF>()
        // Reserves the top and bottom bands so no world label is placed where the surrounding HUD
        // panels sit.
        if (isPortrait) {
            placedHudRects.add(RectF(0f, 0f, screenW, 250f))
            placedHudRects.add(RectF(0f, screenH - 320f, screenW, screenH))
        } else {
            placedHudRects.add(RectF(0f, 0f, screenW, 130f))
            placedHudRects.add(RectF(0f, screenH - 150f, screenW, screenH))
        }

        // The world bitmap covers the whole canvas, so it must be drawn first.
        drawPhotorealistic3DWorld(cam, effectiveAltFt, flightCategory, isPortrait, forwardFlowPhaseRad, subLabelPaint, placedHudRects)
        draw3DRunways(cam, weatherSnapshot, routeOrigin, routeDestination, labelPaint, placedHudRects)
        draw3DWeatherClouds(cam, effectiveAltFt, ceilingFeet, flightCategory, windSpeedKt, weatherSnapshot, nearestMetar, radarSweepAngleDeg, subLabelPaint, placedHudRects)
        // The observer beacon does not take placedHudRects, so its label neither checks for nor
        // reserves space.
        draw3DObserverBeacon(this, cam, observer, aircraft, labelPaint)
        draw3DTcasTraffic(cam, aircraft, effectiveAltFt, aircraftList, elapsedSecondsSincePoll, labelPaint, subLabelPaint, placedHudRects)

        // The vessel view draws a bow; aircraft get flight-path gates and a glareshield.
        if (isMaritimeBridge) {
            draw3DShipBridgeBowForeground(cam, aircraft, trueHeadingDeg, labelPaint)
        } else {
            draw3DAircraftCockpitForegroundAndPath(cam, aircraft, trueHeadingDeg, flightPathGammaDeg, gsKnots, nowSeconds, isPortrait, labelPaint)
        }

        drawCleanCockpitHudSymbology(cam, aircraft, avionics, effectiveAltFt, aglFeet, trueHeadingDeg, truePitchDeg, trueBankDeg, flightPathGammaDeg, windDirDeg, windSpeedKt, nearestMetar, weatherSnapshot, isPortrait, labelPaint, subLabelPaint)
    }

    // Closest reporting station by plain lat/lon distance
    private fun resolveNearestMetar(lat: Double, lon: Double, weatherSnapshot: AviationWeatherSnapshot?): AirportMetar? {
        // Returns null when there is no snapshot or its METAR map is empty.
        val metars = weatherSnapshot?.metarsByIata?.values?.takeIf { it.isNotEmpty() } ?: return null
        // Distance is measured in raw degrees, without the cos(latitude) correction, so east–west
        // separation counts slightly more than it should at this latitude.
        return metars.minByOrNull { hypot(lat - it.lat, lon - it.lon) }
    }

    /**
     * Returns a terrain colour: red when clearance is under 200 ft, amber under 800 ft (both only
     * above 250 ft altitude), otherwise a satellite-weighted or elevation-banded colour scaled by
     * light and haze. Example: clearance 500 ft at 3,000 ft altitude returns amber.
     */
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

        // Low shoreline cells use a teal tone; inland bands change at 450, 1,300 and 2,600 ft.
        val topographicBase = when {
            isShorelineCell && avgElev < 140.0 -> Triple(0.16f, 0.68f, 0.64f)
            avgElev >= 2600.0 -> Triple(0.48f, 0.58f, 0.30f)
            avgElev >= 1300.0 -> Triple(0.22f, 0.54f, 0.28f)
            avgElev >= 450.0 -> Triple(0.16f, 0.46f, 0.25f)
            else -> Triple(0.13f, 0.38f, 0.23f)
        }

        return if (satArgb != null) {
            // Channels are unpacked from packed ARGB, and the alpha byte of the satellite sample
            // is ignored.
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

    /**
     * Ray-marches a low-resolution buffer column by column in parallel, then stretches it over the
     * canvas with bitmap filtering. Afterwards it labels up to three summits, reserving their
     * boxes in placedHudRects.
     */
    private fun DrawScope.drawPhotorealistic3DWorld(
        cam: Camera3D,
        aircraftAltFeet: Double,
        flightCategory: String,
        isPortrait: Boolean,
        wavePhaseRad: Double,
        subLabelPaint: android.graphics.Paint,
        placedHudRects: MutableList<android.graphics.RectF>
    ) {
        // The buffer keeps the screen's orientation at a fixed 230,400 pixels, whatever the screen
        // resolution.
        val bufW = if (isPortrait) 360 else 640
        val bufH = if (isPortrait) 640 else 360
        val totalPixels = bufW * bufH

        val pixels = run {
            // Reallocate only when the buffer size changes, e.g. on rotation; otherwise the pixel
            // array and bitmap are reused every frame. These buffers live in the object,
            // so all renderer instances share them.
            if (cachedRaycastPixels.size != totalPixels || cachedRaycastBitmap == null || cachedRaycastW != bufW || cachedRaycastH != bufH) {
                cachedRaycastW = bufW
                cachedRaycastH = bufH
                cachedRaycastPixels = IntArray(totalPixels)
                cachedRaycastBitmap = android.graphics.Bitmap.createBitmap(bufW, bufH, android.graphics.Bitmap.Config.ARGB_8888)
            }
            cachedRaycastPixels
        }
        // The field is non-null after the block above; the elvis only narrows the type.
        val bitmap = cachedRaycastBitmap ?: return

        // Gather the 5x5 block of DEM and ortho tiles around the camera at zoom 10
        val zoom10 = 10
        // Camera position in zoom-10 world pixels, in 256-pixel tiles, used to find tiles and to
        // offset each ray sample.
        val camWorldX10 = galmevel.radar.data.MapTileClient.lonToWorldX(cam.lon, zoom10)
        val camWorldY10 = galmevel.radar.data.MapTileClient.latToWorldY(cam.lat, zoom10)

        // Floor instead of truncation keeps tile indices correct on the negative side.
        val centerTx10 = floor(camWorldX10 / 256.0).toInt()
        val centerTy10 = floor(camWorldY10 / 256.0).toInt()

        // Index (dy + 2) × 5 + (dx + 2) places the camera tile at slot 12;
        // sampleFastElevationAndSlope uses the same layout.
        val demTiles10 = arrayOfNulls<FloatArray>(25)
        val satTiles10 = arrayOfNulls<IntArray>(25)
        for (dy in -2..2) {
            val ty = centerTy10 + dy
            for (dx in -2..2) {
                val tx = centerTx10 + dx
                val idx = (dy + 2) * 5 + (dx + 2)
                demTiles10[idx] = galmevel.radar.data.MapTileClient.getDemTileGrid(zoom10, tx, ty)
                satTiles10[idx] = galmevel.radar.data.MapTileClient.getSatOrthoTilePixels(zoom10, tx, ty)
            }
        }

        // Gather the 3x3 block of ortho tiles around the camera at zoom 12
        val zoom12 = 12
        // Each zoom level doubles world size, so zoom-12 coordinates are the zoom-10 ones times 4.
        val centerTx12 = floor((camWorldX10 * 4.0) / 256.0).toInt()
        val centerTy12 = floor((camWorldY10 * 4.0) / 256.0).toInt()

        val satTiles12 = arrayOfNulls<IntArray>(9)
        for (dy in -1..1) {
            val ty = centerTy12 + dy
            for (dx in -1..1) {
                val tx = centerTx12 + dx
                // Slot 4 is the camera tile; sampleFastSatelliteRgb relies on this 3×3 layout.
                val idx = (dy + 1) * 3 + (dx + 1)
                satTiles12[idx] = galmevel.radar.data.MapTileClient.getSatOrthoTilePixels(zoom12, tx, ty)
            }
        }

        // World-coordinate deltas per degree in zoom 10 world space
        val scale10 = (1 shl zoom10) * 256.0
        val dWorldXPerLon = scale10 / 360.0
        // Negative because world Y grows southward; dividing by cosLat approximates the map
        // stretch at the camera latitude, about −766 pixels per degree at 18° N.
        val dWorldYPerLat = -(scale10 / (360.0 * cam.cosLat))

        // Degrees per nautical mile
        val dLatPerNorthNm = 1.0 / 60.0
        // Longitude per nm widens by 1/cosLat, matching the spacing used in Camera3D.
        val dLonPerEastNm = 1.0 / (60.0 * cam.cosLat)

        // Map camera focal lengths dynamically to compensate for raycast buffer bitmap scales
        val scaleX = bufW.toFloat() / size.width
        val scaleY = bufH.toFloat() / size.height
        val bufFocalX = cam.focalLengthPx * scaleX
        val bufFocalY = cam.focalLengthPx * scaleY
        val bufHorizonCenterY = cam.horizonCenterY * scaleY

        // Fixed sun direction
        val sunAzimuthRad = Math.toRadians(112.0) // Azimuth from north
        // The horizontal sun components form a unit vector; with the 0.54 vertical part the full
        // vector is not normalised, and the shading works with it as is.
        val sunEast = sin(sunAzimuthRad).toFloat()
        val sunNorth = cos(sunAzimuthRad).toFloat()
        val sunUp = 0.54f // Vertical sun component

        // Skyline Sky Gradients (Clear blue / Gray IFR overcast)
        val isOvercast = flightCategory == "IFR" || flightCategory == "LIFR"
        val hazeR = if (isOvercast) 148 else 184
        val hazeG = if (isOvercast) 172 else 224
        val hazeB = if (isOvercast) 194 else 246

        val zenithR = if (isOvercast) 44 else 14
        val zenithG = if (isOvercast) 72 else 58
        val zenithB = if (isOvercast) 104 else 128

        val midSkyR = if (isOvercast) 88 else 56
        val midSkyG = if (isOvercast) 120 else 138
        val midSkyB = if (isOvercast) 152 else 208

        // March distance starts at 0.015 nm and grows by 1.95 % plus 0.008 per step, so the 225th
        // sample lies about 32 nm away; anything beyond that becomes sky or sea gradient.
        val numSteps = 225 // Ray-march samples per column

        // Clamped to inside the buffer so the sky fraction in renderColumn never divides by zero.
        val horizonRowF = bufHorizonCenterY.coerceIn(1f, (bufH - 1).toFloat())
        // Each task writes only the slots of its own column and reads shared inputs, so columns do
        // not overlap; forEach returns after every column finishes.
        java.util.stream.IntStream.range(0, bufW).parallel().forEach { px ->
            renderColumn(
                bufW, bufFocalX, cam, sunEast, sunNorth, sunUp, wavePhaseRad, camWorldX10, camWorldY10,
                centerTx10, centerTy10, demTiles10, centerTx12, centerTy12, satTiles12, satTiles10, bufH, bufFocalY,
                bufHorizonCenterY, dLatPerNorthNm, dLonPerEastNm, dWorldXPerLon, dWorldYPerLat, numSteps, pixels, horizonRowF,
                hazeR, hazeG, hazeB, midSkyR, midSkyG, midSkyB, zenithR, zenithG, zenithB, px
            )
        }

        // Runs after all columns are written, copying the whole frame into the reused bitmap at
        // once.
        bitmap.setPixels(pixels, 0, bufW, 0, 0, bufW, bufH)
        
        val srcRect = raycastSrcRect ?: android.graphics.Rect().also { raycastSrcRect = it }
        val dstRect = raycastDstRect ?: android.graphics.RectF().also { raycastDstRect = it }
        val bmpPaint = raycastBitmapPaint ?: android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG or android.graphics.Paint.DITHER_FLAG).apply { 
            isAntiAlias = true 
            isFilterBitmap = true 
            raycastBitmapPaint = this
        }
        srcRect.set(0, 0, bufW, bufH)
        dstRect.set(0f, 0f, size.width, size.height)
        // The low-resolution buffer is stretched to the canvas with filtering, softening the
        // blocky pixels.
        drawContext.canvas.nativeCanvas.drawBitmap(bitmap, srcRect, dstRect, bmpPaint)

        // Terrain peak labels
        val peakPaint = android.graphics.Paint(subLabelPaint).apply { textSize = 18f; color = android.graphics.Color.argb(245, 220, 255, 235); isFakeBoldText = true }

        // Preset peaks plus the highest local peak, unless it lies near a preset one
        val dynamicLocalPeak = findHighestLocalTerrainPeak(cam.lat, cam.lon)
        val peaks = mutableListOf<TerrainPeak>()
        peaks.addAll(CARIBBEAN_PEAKS)
        
        // The local peak is added only when it is at least 400 ft and more than 4.5 nm from every
        // preset; 57 nm per degree of longitude approximates the east–west scale here.
        if (dynamicLocalPeak.peakFeet >= 400.0) {
            val isDuplicate = CARIBBEAN_PEAKS.any { preset ->
                val dy = (preset.lat - dynamicLocalPeak.lat) * 60.0
                val dx = (preset.lon - dynamicLocalPeak.lon) * 57.0
                hypot(dy, dx) < 4.5 // filter predefined matches within 4.5nm
            }
            if (!isDuplicate) {
                peaks.add(TerrainPeak(dynamicLocalPeak.name, dynamicLocalPeak.lat, dynamicLocalPeak.lon, dynamicLocalPeak.peakFeet, 0.05, 0.05))
            }
        }

        // Tallest first, so when space runs short the higher summits get the three label slots.
        val peaksToRender = peaks.sortedByDescending { it.peakFeet }
        var renderedPeakCount = 0

        for (peak in peaksToRender) {
            if (renderedPeakCount >= 3) break // At most 3 labels

            // Projected with exaggeration so the marker sits on the summit as the terrain draws
            // it.
            val proj = cam.project(peak.lat, peak.lon, peak.peakFeet, true) ?: continue
            if (!(proj.groundRangeNm > 38.0)) {
                // Keeps the label clear of screen edges and of the top and bottom HUD bands.
                if (proj.x >= 80f && proj.x <= size.width - 80f && proj.y >= 110f && proj.y <= size.height - 150f) {
                    val label = "⛰️ ${peak.name} (${peak.peakFeet.roundToInt()}ft)"
                    val tw = peakPaint.measureText(label)
                    
                    // Label bounds, padded for collision checks against other HUD elements
                    val rect = android.graphics.RectF(proj.x - tw * 0.5f - 8f, proj.y - 42f, proj.x + tw * 0.5f + 8f, proj.y - 16f)
                    // The padded box is what gets reserved, leaving 24 px sideways and 16 px
                    // vertical gaps to later labels.
                    val paddedRect = android.graphics.RectF(rect.left - 24f, rect.top - 16f, rect.right + 24f, rect.bottom + 16f)
                    
                    var hasCollision = false
                    for (placedR in placedHudRects) {
                        if (android.graphics.RectF.intersects(placedR, paddedRect)) {
                            hasCollision = true
                            break
                        }
                    }
                    
                    if (!hasCollision) {
                        placedHudRects.add(paddedRect)
                        renderedPeakCount++

                        // Draw 2D leader line connecting marker dot on ground to text box
                        drawLine(
                            color = androidx.compose.ui.graphics.Color(0xFFA7F3D0),
                            start = Offset(proj.x, proj.y),
                            end = Offset(proj.x, proj.y - 16f),
                            strokeWidth = 2f
                        )
                        drawCircle(color = androidx.compose.ui.graphics.Color(0xFFA7F3D0), radius = 4.0f, center = Offset(proj.x, proj.y))
                        drawRoundRect(
                            color = androidx.compose.ui.graphics.Color(0xD8061520),
                            topLeft = Offset(rect.left, rect.top),
                            size = androidx.compose.ui.geometry.Size(rect.width(), rect.height()),
                            cornerRadius = androidx.compose.ui.geometry.CornerRadius(6f)
                        )
                        drawRoundRect(
                            color = androidx.compose.ui.graphics.Color(0xFF34D399).copy(alpha = 0.7f),
                            topLeft = Offset(rect.left, rect.top),
                            size = androidx.compose.ui.geometry.Size(rect.width(), rect.height()),
                            cornerRadius = androidx.compose.ui.geometry.CornerRadius(6f),
                            style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.2f)
                        )
                        drawContext.canvas.nativeCanvas.drawText(label, rect.left + 8f, rect.top + 19f, peakPaint)
                    }
                }
            }
        }
    }

    /**
     * Elevation + gradient lookup. Points inside the baked 5x5 tile window are
     * sampled from the DEM grid; anything outside it, or on a missing tile, is
     * routed to the analytic far-field elevation instead.
     */
    private fun sampleFastElevationAndSlope(
        centerTx10: Int, centerTy10: Int, demTiles10: Array<FloatArray?>,
        wx10: Double, wy10: Double, lat: Double, lon: Double
    ): Triple<Float, Float, Float> { // returns (elevFt, dzEastFt, dzNorthFt)
        val tx = floor(wx10 / 256.0).toInt()
        val ty = floor(wy10 / 256.0).toInt()
        val dx = tx - centerTx10
        val dy = ty - centerTy10
        if (dx in -2..2 && dy in -2..2) {
            val tileIdx = (dy + 2) * 5 + (dx + 2)
            val demGrid = demTiles10[tileIdx]
            if (demGrid != null && demGrid.size >= 65536) {
                // Position inside the tile in grid pixels, clamped so the indices below stay
                // inside the tile.
                val u = (wx10 - tx * 256.0).toFloat().coerceIn(0f, 255f)
                val v = (wy10 - ty * 256.0).toFloat().coerceIn(0f, 255f)

                // Bilinear sample for an interpolated center height.
                val x0 = u.toInt().coerceIn(0, 254); val y0 = v.toInt().coerceIn(0, 254)
                val fx = u - x0; val fy = v - y0
                val off0 = y0 shl 8; val off1 = (y0 + 1) shl 8
                val e00 = demGrid[off0 + x0]; val e10 = demGrid[off0 + x0 + 1]
                val e01 = demGrid[off1 + x0]; val e11 = demGrid[off1 + x0 + 1]
                val h0 = e00 + (e10 - e00) * fx; val h1 = e01 + (e11 - e01) * fx
                // Negative DEM values are clamped to sea level.
                val elev = (h0 + (h1 - h0) * fy).coerceAtLeast(0f)

                // Fake Normal map slope derivatives using adjacent 2-pixel step offsets inside the grid
                val xR = (x0 + 2).coerceAtMost(255); val yU = (y0 - 1).coerceAtLeast(0)
                val dzE = (demGrid[off0 + xR] - e00) * 0.5f
                // Row y0 − 1 lies north of row y0 + 1, so this is positive when the ground rises
                // to the north.
                val dzN = (demGrid[(yU shl 8) + x0] - e01) * 0.5f
                return Triple(elev, dzE, dzN)
            }
        }
        // Points outside the 5×5 window or on a missing tile use the analytic model, which gives
        // land only on its island shapes.
        val eCenter = sampleAnalyticalCaribbeanElevationFeet(lat, lon).toFloat()
        // Sea returns flat zeros without two extra samples.
        if (eCenter <= 0.1f) return Triple(0f, 0f, 0f)

        val eEast = sampleAnalyticalCaribbeanElevationFeet(lat, lon + 0.002).toFloat()
        val eNorth = sampleAnalyticalCaribbeanElevationFeet(lat + 0.002, lon).toFloat()
        return Triple(eCenter, eEast - eCenter, eNorth - eCenter)
    }

    /**
     * Returns an opaque ARGB sample or 0 when no tile covers the point; bilinearSampleRgb always
     * sets alpha to 0xFF, so 0 never collides with real data.
     */
    private fun sampleFastSatelliteRgb(
        centerTx12: Int, centerTy12: Int, satTiles12: Array<IntArray?>,
        centerTx10: Int, centerTy10: Int, satTiles10: Array<IntArray?>,
        wx10: Double, wy10: Double, distNm: Double
    ): Int {
        // Within 12.5 nm the sharper zoom-12 tiles are tried first, with zoom 10 as the fallback.
        if (distNm < 12.5) {
            // Zoom-12 world coordinates are four times the zoom-10 ones.
            val wx12 = wx10 * 4.0; val wy12 = wy10 * 4.0
            val tx12 = floor(wx12 / 256.0).toInt()
            val ty12 = floor(wy12 / 256.0).toInt()
            val dx12 = tx12 - centerTx12; val dy12 = ty12 - centerTy12
            if (dx12 in -1..1 && dy12 in -1..1) {
                val tileIdx12 = (dy12 + 1) * 3 + (dx12 + 1)
                val sat12 = satTiles12[tileIdx12]
                if (sat12 != null && sat12.size >= 65536) {
                    val u12 = (wx12 - tx12 * 256.0).toFloat().coerceIn(0f, 255f)
                    val v12 = (wy12 - ty12 * 256.0).toFloat().coerceIn(0f, 255f)
                    return bilinearSampleRgb(sat12, u12, v12)
                }
            }
        }

        val tx10 = floor(wx10 / 256.0).toInt()
        val ty10 = floor(wy10 / 256.0).toInt()
        val dx10 = tx10 - centerTx10; val dy10 = ty10 - centerTy10
        if (dx10 in -2..2 && dy10 in -2..2) {
            val tileIdx10 = (dy10 + 2) * 5 + (dx10 + 2)
            val sat10 = satTiles10[tileIdx10]
            if (sat10 != null && sat10.size >= 65536) {
                val u10 = (wx10 - tx10 * 256.0).toFloat().coerceIn(0f, 255f)
                val v10 = (wy10 - ty10 * 256.0).toFloat().coerceIn(0f, 255f)
                return bilinearSampleRgb(sat10, u10, v10)
            }
        }
        return 0
    }

    /**
     * Colours one ground point: it computes a water colour and a land colour, blends them by
     * waterWeight, then mixes toward the haze colour with distance. zYaw is the forward distance
     * in nm from the camera.
     */
    private fun shadeWorldSurfacePoint(
        wavePhaseRad: Double, hazeR: Int, hazeG: Int, hazeB: Int,
        sunEast: Float, sunNorth: Float, sunUp: Float,
        centerTx12: Int, centerTy12: Int, satTiles12: Array<IntArray?>,
        centerTx10: Int, centerTy10: Int, satTiles10: Array<IntArray?>,
        wx10: Double, wy10: Double, zYaw: Double,
        rawElevFt: Float, dzEastFt: Float, dzNorthFt: Float, canopyWave: Float, sunGlintPower: Float
    ): Int {
        val distF = zYaw.toFloat()
        // Example: 10 nm gives 0.28 haze, 30 nm gives 0.63, and from about 59 nm on it holds at
        // the 0.86 cap.
        val haze = (1f - exp((-distF / 30f).toDouble()).toFloat()).coerceIn(0f, 0.86f)

        // Sample Unified Multi-Scale Satellite Texture Photo info
        val satRgb = sampleFastSatelliteRgb(
            centerTx12, centerTy12, satTiles12, centerTx10, centerTy10, satTiles10, wx10, wy10, distNm = zYaw
        )
        // 0 means no satellite sample; see sampleFastSatelliteRgb.
        val hasSat = satRgb != 0
        val sr = if (hasSat) ((satRgb ushr 16) and 0xFF).toFloat() else 0f
        val sg = if (hasSat) ((satRgb ushr 8) and 0xFF).toFloat() else 0f
        val sb = if (hasSat) (satRgb and 0xFF).toFloat() else 0f

        // Photo-anchored water layer gating:
        // Water is elevation-driven, then confirmed by the map photo.
        val satGreenExcess = if (hasSat) ((sg - sb - 6f) / 18f).coerceIn(0f, 1f) else 0f
        val satWarmSoil = if (hasSat) ((sr - sb - 10f) / 22f).coerceIn(0f, 1f) else 0f
        val landPhotoStrength = maxOf(satGreenExcess, satWarmSoil)
        // Full water weight at 0 ft falling to none at 2.2 ft and above.
        val elevWater = ((2.2f - rawElevFt) / 2.2f).coerceIn(0f, 1f)
        // Land-looking photo pixels cut water by up to 92 %; e.g. 0 ft with a fully green photo
        // leaves a weight of 0.08.
        val waterWeight = (elevWater * (1f - landPhotoStrength * 0.92f)).coerceIn(0f, 1f)

        var waterR = 0f; var waterG = 0f; var waterB = 0f
        if (waterWeight > 0.001f) {
            val uW = wx10 - 83150.0; val vW = wy10 - 117580.0
            // Keep a floor so the waves never fade out entirely with distance.
            val waveFade = (1f - distF / 18f).coerceIn(0.14f, 1f)
            val worldSwell = (sin(8.5 * uW + 6.8 * vW) * cos(7.6 * vW - 5.4 * uW)).toFloat() * waveFade

            // Phase that advances with log depth plus the animated wave phase.
            val forwardDepthPhase = wavePhaseRad + ln(1.0 + zYaw * 2.6) * 14.0
            val forwardWave = (sin(forwardDepthPhase + 1.8 * uW) * cos(0.82 * forwardDepthPhase - 1.8 * vW)).toFloat() * waveFade
            val ripple = (0.42f * worldSwell + 0.58f * forwardWave).coerceIn(-1f, 1f)

            // Base water colour around (8, 56, 112), shifted by the ripple value.
            var wr = 8f + 4.5f * ripple; var wg = 56f + 9.5f * ripple; var wb = 112f + 13f * ripple
            if (hasSat && distF < 16f) {
                // Within 16 nm, photo pixels whose green and blue both exceed red by more than 14
                // are mixed in up to 55 %, showing shallow water from the image.
                val reefMix = ((kotlin.math.min(sg, sb) - sr - 14f) / 38f).coerceIn(0f, 0.55f)
                if (reefMix > 0.01f) {
                    wr = wr * (1f - reefMix) + sr * reefMix
                    wg = wg * (1f - reefMix) + sg * 1.12f * reefMix
                    wb = wb * (1f - reefMix) + sb * 1.08f * reefMix
                }
            }
            // Distant water leans toward the haze colour, at most 0.56 × 0.52 ≈ 29 % at 21 nm and
            // beyond.
            val fresnel = (distF / 38f).coerceIn(0.06f, 0.56f)
            waterR = wr + (hazeR - wr) * fresnel * 0.52f
            waterG = wg + (hazeG - wg) * fresnel * 0.52f
            waterB = wb + (hazeB - wb) * fresnel * 0.52f
            // Glints appear only on ripple crests above 0.08 and only when renderColumn found the
            // ray facing the sun.
            if (sunGlintPower > 0.01f && ripple > 0.08f) {
                val glint = (ripple - 0.08f) * sunGlintPower * 82f
                waterR += glint * 1.15f; waterG += glint * 1.05f; waterB += glint * 0.82f
            }
        }

        // Drape highly detailed tiny layer procedural map overlays to give ground "photo texture"
        var landR = 0f; var landG = 0f; var landB = 0f
        if (waterWeight < 0.999f) {
            // Full detail near the camera, fading to a 0.12 floor from about 8.8 nm on.
            val detailFade = (1f - distF / 10.0f).coerceIn(0.12f, 1f)
            val oct1 = (sin(7.5 * wx10 - 6.2 * wy10) * cos(5.4 * wx10 + 7.1 * wy10)).toFloat()
            // Keep procedural micro-noise local to the camera; far-island photo texture should remain calm.
            val oct2 = (sin(27.0 * wx10 + 23.0 * wy10) * cos(19.0 * wx10 - 31.0 * wy10)).toFloat() * detailFade
            val oct3 = (sin(88.0 * wx10 - 74.0 * wy10) * cos(64.0 * wx10 + 92.0 * wy10)).toFloat() * (detailFade * detailFade)
            val microDetail = oct1 * 0.45f + oct2 * 0.35f + oct3 * 0.20f

            // The normal is built from the negated slopes scaled by 2.1/380, plus small noise
            // tilts; it is normalised through invLen below.
            val nx = (-dzEastFt * 2.1f) / 380f + canopyWave * 0.14f + microDetail * 0.22f
            val ny = (-dzNorthFt * 2.1f) / 380f + microDetail * 0.22f
            val nz = 1f
            val invLen = 1f / sqrt((nx * nx + ny * ny + nz * nz).toDouble()).toFloat()

            val sunDot = ((nx * sunEast + ny * sunNorth + nz * sunUp) * invLen).coerceIn(-0.35f, 1f)
            // Example: nx 0.5 and ny 0 give a length of 1.118, a normalised z of 0.894 and a
            // steepness of 0.106.
            val steepness = (1f - (nz * invLen)).coerceIn(0f, 1f)

            // Fallback colours by raw height: sand under 6 ft, then three greens at 260 and 1,500
            // ft.
            val (bR, bG, bB) = when {
                rawElevFt < 6f -> Triple(194f, 178f, 138f)
                rawElevFt < 260f -> Triple(48f, 118f, 52f)
                rawElevFt < 1500f -> Triple(32f, 102f, 44f)
                else -> Triple(26f, 88f, 40f)
            }

            // The photo dominates the colour, at 82 % below 400 ft and 68 % above.
            val satWeight = if (hasSat) { if (rawElevFt < 400f) 0.82f else 0.68f } else 0f
            var baseR = if (satWeight > 0f) sr * satWeight + bR * (1f - satWeight) else bR
            var baseG = if (satWeight > 0f) sg * satWeight * 1.06f + bG * (1f - satWeight) else bG
            var baseB = if (satWeight > 0f) sb * satWeight * 0.92f + bB * (1f - satWeight) else bB

            // Steep ground above 350 ft is pushed toward grey rock, reaching the 65 % cap at
            // steepness 0.555.
            if (steepness > 0.26f && rawElevFt > 350f) {
                val rockFactor = ((steepness - 0.26f) * 2.2f).coerceIn(0f, 0.65f)
                baseR += (118f - baseR) * rockFactor; baseG += (112f - baseG) * rockFactor; baseB += (104f - baseB) * rockFactor
            }
            val modifier = (1f + 0.16f * microDetail + 0.07f * canopyWave).coerceIn(0.76f, 1.26f)
            baseR *= modifier; baseG *= (modifier + 0.04f * oct2); baseB *= (modifier - 0.03f * oct2)
            // Ambient light grows with how flat the normal is, from 0.44 to 0.62.
            val ambient = (0.44f + 0.18f * (nz * invLen))
            // Negative sun angles only remove direct light; they do not darken below ambient.
            val directSun = sunDot.coerceAtLeast(0f)
            landR = baseR * (ambient * 0.86f + directSun * 0.88f)
            landG = baseG * (ambient * 0.94f + directSun * 0.84f)
            landB = baseB * (ambient * 1.12f + directSun * 0.72f)
        }

        // Water and land are mixed by waterWeight, so coast pixels blend smoothly instead of
        // switching.
        val surfR = waterR * waterWeight + landR * (1f - waterWeight)
        val surfG = waterG * waterWeight + landG * (1f - waterWeight)
        val surfB = waterB * waterWeight + landB * (1f - waterWeight)
        val finalR = (surfR + (hazeR - surfR) * haze).toInt().coerceIn(0, 255)
        val finalG = (surfG + (hazeG - surfG) * haze).toInt().coerceIn(0, 255)
        val finalB = (surfB + (hazeB - surfB) * haze).toInt().coerceIn(0, 255)
        // Always opaque.
        return (0xFF shl 24) or (finalR shl 16) or (finalG shl 8) or finalB
    }

    /**
     * Renders a single screen column [col] into the pixel buffer by marching its
     * ray away from the camera, filling terrain rows bottom-up with values
     * interpolated between consecutive samples. The march stops once the column
     * is filled to the top or after [numSteps] steps; the rows left above are
     * painted with the sky / sea gradient.
     */
    private fun renderColumn(
        bufW: Int, bufFocalX: Float, cam: Camera3D, sunEast: Float, sunNorth: Float,
        sunUp: Float, wavePhaseRad: Double, camWorldX10: Double, camWorldY10: Double,
        centerTx10: Int, centerTy10: Int, demTiles10: Array<FloatArray?>,
        centerTx12: Int, centerTy12: Int, satTiles12: Array<IntArray?>,
        satTiles10: Array<IntArray?>, bufH: Int, bufFocalY: Float, bufHorizonCenterY: Float,
        dLatPerNorthNm: Double, dLonPerEastNm: Double, dWorldXPerLon: Double,
        dWorldYPerLat: Double, numSteps: Int, pixels: IntArray, horizonRowF: Float,
        hazeR: Int, hazeG: Int, hazeB: Int, midSkyR: Int, midSkyG: Int, midSkyB: Int,
        zenithR: Int, zenithG: Int, zenithB: Int, col: Int
    ) {
        // Horizontal tangent through the column centre. Example: column 0 of 640 with a focal
        // length of 200 gives (0.5 − 320)/200 ≈ −1.60.
        val tanX = ((col + 0.5f) - (bufW * 0.5f)) / bufFocalX
        // Scaled by cosPitch to match the horizontal divisor in Camera3D.project.
        val xYawFactor = cam.cosPitch * tanX

        // Heading 0 gives a north component of 1 and an east component of tanX × cosPitch. The
        // forward component of this unnormalised ray is always 1, so azimuthDist below is forward
        // depth rather than distance along the ray.
        val rayDirEast = cam.sinYaw + cam.cosYaw * xYawFactor
        val rayDirNorth = cam.cosYaw - cam.sinYaw * xYawFactor

        // The normalised direction is used only for the sun tests; the steps use the unnormalised
        // ray.
        val len = sqrt(rayDirEast * rayDirEast + rayDirNorth * rayDirNorth)
            .coerceAtLeast(1e-6)
        val normEast = (rayDirEast / len).toFloat()
        val normNorth = (rayDirNorth / len).toFloat()
        val sunAzDot = (normEast * sunEast + normNorth * sunNorth).coerceIn(-1f, 1f)
        // Glint starts when the ray is within about 49° of the sun azimuth (dot 0.65) and is full
        // when facing it; squaring sharpens the falloff.
        val sunGlintAzFactor = ((sunAzDot - 0.65f) / 0.35f).coerceIn(0f, 1f)
        val sunGlintPower = sunGlintAzFactor * sunGlintAzFactor

        // Per-unit-distance steps along the ray's ground track, in lat/lon and in
        // world-pixel space.
        val stepLatPerZ = rayDirNorth * dLatPerNorthNm
        val stepLonPerZ = rayDirEast * dLonPerEastNm
        val stepWxPerZ = stepLonPerZ * dWorldXPerLon
        val stepWyPerZ = stepLatPerZ * dWorldYPerLat

        // rowCursor is the lowest row not yet filled; the march distance grows
        // by 1.95% plus a fixed increment every step.
        var rowCursor = bufH
        var prevAzimuthDist = 0.015
        var prevElevFt = 0.0f
        var prevSlopeEast = 0.0f
        var prevSlopeNorth = 0.0f
        var azimuthDist = 0.015

        for (step in 0 until numSteps) {
            // Once every row is filled, no more distant sample can be seen.
            if (rowCursor <= 0) break

            val stepLat = cam.lat + azimuthDist * stepLatPerZ
            val stepLon = cam.lon + azimuthDist * stepLonPerZ
            val stepWx10 = camWorldX10 + azimuthDist * stepWxPerZ
            val stepWy10 = camWorldY10 + azimuthDist * stepWyPerZ

            val (rawElevFt, dzEastFt, dzNorthFt) = sampleFastElevationAndSlope(
                centerTx10, centerTy10, demTiles10, stepWx10, stepWy10, stepLat, stepLon
            )
            // Exaggerated land relief should affect captured/procedural terrain, not open water.
            val renderedElevFt = if (rawElevFt > 0.5f) rawElevFt.toDouble() * TERRAIN_VERTICAL_EXAGGERATION else 0.0
            val dUpFt = renderedElevFt - cam.altFeet
            val dUpNm = dUpFt / 6076.1155

            // Depth after tilting by camera pitch; terrain below the eye has negative dUpNm.
            val zCam = cam.cosPitch * azimuthDist + cam.sinPitch * dUpNm

            // Skips samples at or behind the near plane, mainly the first few when looking steeply
            // down.
            if (zCam > 0.012) {
                val yCam = cam.cosPitch * dUpNm - cam.sinPitch * azimuthDist
                // Higher terrain gives a larger yCam and so a smaller row index, nearer the top of
                // the buffer.
                val screenYF = bufHorizonCenterY - (yCam / zCam).toFloat() * bufFocalY
                val targetYEnd = screenYF.toInt().coerceIn(0, bufH)

                // Rows are filled only when this sample rises above the highest row drawn so far;
                // lower samples are hidden behind nearer terrain.
                if (targetYEnd < rowCursor) {
                    val spanRows = (rowCursor - targetYEnd).coerceAtLeast(1)
                    // For the first step the segment starts at 85 % of its own depth, since there
                    // is no previous sample.
                    val segStartZ = if (step == 0) 0.85 * azimuthDist else prevAzimuthDist
                    val segStartElevFt = if (step == 0) rawElevFt else prevElevFt
                    val segStartEast = if (step == 0) dzEastFt else prevSlopeEast
                    val segStartNorth = if (step == 0) dzNorthFt else prevSlopeNorth

                    for (r in targetYEnd until rowCursor) {
                        // Goes from 0 at the lowest new row toward 1 at the top. Example:
                        // rowCursor 300 and targetYEnd 296 give a span of 4, with row 299 at 0 and
                        // row 296 at 0.75.
                        val blend = (rowCursor - 1 - r).toFloat() / spanRows.toFloat()
                        val lZ = segStartZ + (azimuthDist - segStartZ) * blend
                        val lWx10 = camWorldX10 + lZ * stepWxPerZ
                        val lWy10 = camWorldY10 + lZ * stepWyPerZ

                        val lElev = segStartElevFt + (rawElevFt - segStartElevFt) * blend
                        val lSlopeEast = segStartEast + (dzEastFt - segStartEast) * blend
                        val lSlopeNorth = segStartNorth + (dzNorthFt - segStartNorth) * blend

                        // The canopy ripple is added only on land above 2.5 ft within 14 nm.
                        val canopyWave = if (lElev > 2.5f && lZ < 14.0) {
                            (sin(lWx10 * 2.1 + lWy10 * 1.7) * cos(lWx10 * 1.5 - lWy10 * 2.3)).toFloat()
                        } else { 0f }

                        val rowColor = shadeWorldSurfacePoint(
                            wavePhaseRad, hazeR, hazeG, hazeB, sunEast, sunNorth, sunUp,
                            centerTx12, centerTy12, satTiles12, centerTx10, centerTy10, satTiles10,
                            lWx10, lWy10, lZ, lElev, lSlopeEast, lSlopeNorth, canopyWave, sunGlintPower
                        )
                        pixels[r * bufW + col] = rowColor
                    }
                    // The new top becomes the lowest unfilled row for the next sample.
                    rowCursor = targetYEnd
                }
            }

            prevAzimuthDist = azimuthDist
            prevElevFt = rawElevFt
            prevSlopeEast = dzEastFt
            prevSlopeNorth = dzNorthFt
            // Steps grow with distance, so near ground is sampled densely and far ground sparsely:
            // 0.015, 0.0233, 0.0317 nm and so on.
            azimuthDist += 0.0195 * azimuthDist + 0.008
        }

        // Remaining rows: sky above the horizon, sea gradient below it
        for (r in 0 until rowCursor) {
            val skyArgb: Int
            // Unfilled rows below the horizon are open distance, painted as sea fading from haze
            // at the horizon to deep blue at the bottom.
            if (r > horizonRowF) {
                // Below horizon: fade from haze to deep sea blue
                val dipT = ((r - horizonRowF) / (bufH - horizonRowF).coerceAtLeast(1f)).coerceIn(0f, 1f)
                val sR = (hazeR + (18 - hazeR) * dipT).toInt().coerceIn(0, 255)
                val sG = (hazeG + (72 - hazeG) * dipT).toInt().coerceIn(0, 255)
                val sB = (hazeB + (128 - hazeB) * dipT).toInt().coerceIn(0, 255)
                skyArgb = (0xFF shl 24) or (sR shl 16) or (sG shl 8) or sB
            } else {
                // Smooth 3-stop sky gradient
                val elevFrac = ((horizonRowF - r) / horizonRowF).coerceIn(0f, 1f) // 0.0 at horizon, 1.0 at top

                val skyR: Float; val skyG: Float; val skyB: Float
                // The lowest 32 % eases from haze to mid-sky with a smoothstep; the rest is a
                // linear blend to the zenith colour.
                if (elevFrac < 0.32f) {
                    // Interpolate horizon haze -> mid sky
                    val t = elevFrac / 0.32f
                    val smoothT = t * t * (3f - 2f * t)
                    skyR = hazeR + (midSkyR - hazeR) * smoothT
                    skyG = hazeG + (midSkyG - hazeG) * smoothT
                    skyB = hazeB + (midSkyB - hazeB) * smoothT
                } else {
                    // Interpolate mid sky -> zenith
                    val t = ((elevFrac - 0.32f) / 0.68f).coerceIn(0f, 1f)
                    skyR = midSkyR + (zenithR - midSkyR) * t
                    skyG = midSkyG + (zenithG - midSkyG) * t
                    skyB = midSkyB + (zenithB - midSkyB) * t
                }

                // Sun bloom in the sky toward the sun azimuth
                var finalSkyR = skyR; var finalSkyG = skyG; var finalSkyB = skyB
                // Bloom is added only when the column faces within about 63° of the sun azimuth
                // (dot 0.45). It is centred at 0.28 of the sky height, falls off as exp(−9 d²) ×
                // 0.75, and is cut where d² reaches 0.45.
                if (sunAzDot > 0.45f) {
                    val sunElevTarget = 0.28f; val deltaElev = (elevFrac - sunElevTarget)
                    val deltaAz = (sunAzDot - 1f)
                    val sunDist2 = (deltaElev * deltaElev * 3.5f + deltaAz * deltaAz * 6f)
                    if (sunDist2 < 0.45f) {
                        val bloom = (sunDist2.toDouble() * (-9.0)).let { exp(it).toFloat() } * 0.75f
                        finalSkyR += (255f - finalSkyR) * bloom
                        finalSkyG += (246f - finalSkyG) * bloom
                        finalSkyB += (215f - finalSkyB) * bloom
                    }
                }

                val skyRInt = finalSkyR.toInt().coerceIn(0, 255)
                val skyGInt = finalSkyG.toInt().coerceIn(0, 255)
                val skyBInt = finalSkyB.toInt().coerceIn(0, 255)
                skyArgb = (0xFF shl 24) or (skyRInt shl 16) or (skyGInt shl 8) or skyBInt
            }
            pixels[r * bufW + col] = skyArgb
        }
    }

    /**
     * Builds one list from four sources in priority order, with duplicate codes dropped, then
     * draws each runway within 28 nm as a projected quadrilateral with a dashed centreline and an
     * optional label.
     */
    private fun DrawScope.draw3DRunways(
        cam: Camera3D,
        weatherSnapshot: AviationWeatherSnapshot?,
        routeOrigin: AirportCoordinate?,
        routeDestination: AirportCoordinate?,
        labelPaint: Paint,
        placedHudRects: MutableList<RectF>
    ) {
        val rwyPaint = Paint(labelPaint).apply {
            textSize = 19f
            color = android.graphics.Color.argb(245, 0, 240, 255)
        }

        // Codes are claimed in order of priority, even for airports that end up out of range
        val seenCodes = HashSet<String>()
        val runways = buildList<Runway3D> {
            // Built-in runways are added regardless of distance; the 28 nm check in the drawing
            // loop filters them.
            CARIBBEAN_RUNWAYS.forEach { rwy ->
                add(rwy)
                seenCodes.add(rwy.code)
            }

            // Directory airports get a default 09/27 runway heading 90°, 1.65 nm long.
            FlightSearchClient.AIRPORT_DIRECTORY.values.forEach { ap ->
                if (!seenCodes.add(ap.iata)) return@forEach

                // Distance uses 60 nm per degree of latitude and a fixed 55 nm per degree of
                // longitude.
                val dLat = (ap.lat - cam.lat) * 60.0
                val dLon = (ap.lon - cam.lon) * 55.0
                val dist = hypot(dLat, dLon)
                if (dist > 32.0) return@forEach

                add(
                    Runway3D(
                        ap.iata,
                        ap.name,
                        "09/27",
                        ap.lat,
                        ap.lon,
                        sampleTerrainElevationFeet(ap.lat, ap.lon),
                        90.0,
                        1.65,
                        0.04
                    )
                )
            }

            weatherSnapshot?.metarsByIata?.values?.forEach { metar ->
                if (!seenCodes.add(metar.iataCode)) return@forEach

                val dLat = (metar.lat - cam.lat) * 60.0
                val dLon = (metar.lon - cam.lon) * 55.0
                val dist = hypot(dLat, dLon)
                if (dist > 32.0) return@forEach

                // Runway is aligned with the reported wind direction
                val windDirDeg = metar.windDirDeg.toDouble()
                // Turns the wind direction into a runway number. Example: 247° rounds to 25 and
                // ((25 + 17) % 36) + 1 = 7 gives "25/07"; 355° gives 36/18; 0° is raised to 01/19.
                val headingTens = (windDirDeg / 10.0).roundToInt().coerceIn(1, 36)
                val reverseTens = ((headingTens + 18 - 1) % 36) + 1

                // Locale.US keeps the digits ASCII on every device locale.
                val label = String.format(Locale.US, "%02d/%02d", headingTens, reverseTens)

                add(
                    Runway3D(
                        metar.iataCode,
                        metar.stationIcao,
                        label,
                        metar.lat,
                        metar.lon,
                        sampleTerrainElevationFeet(metar.lat, metar.lon),
                        windDirDeg,
                        1.5,
                        0.036
                    )
                )
            }

            // Route endpoints come last, so they appear only if no earlier source had claimed the
            // same code.
            listOfNotNull(routeOrigin, routeDestination).forEach { ap ->
                if (!seenCodes.add(ap.iata)) return@forEach
                val dLat = (ap.lat - cam.lat) * 60.0
                val dLon = (ap.lon - cam.lon) * 55.0
                val dist = hypot(dLat, dLon)
                if (dist > 32.0) return@forEach

                add(
                    Runway3D(
                        ap.iata,
                        ap.name,
                        "09/27",
                        ap.lat,
                        ap.lon,
                        sampleTerrainElevationFeet(ap.lat, ap.lon),
                        90.0,
                        1.65,
                        0.04
                    )
                )
            }
        }

        runways.forEach { rwy ->
            val physicalTerrainElev = sampleTerrainElevationFeet(rwy.lat, rwy.lon)
            // The higher of the stored elevation and the sampled terrain, so the slab does not
            // sink under rendered ground.
            val rwyGroundFt = maxOf(rwy.elevationFeet, physicalTerrainElev)

            // Exaggerated like the terrain, so the runway sits on the drawn surface rather than
            // under it.
            val center = cam.project(rwy.lat, rwy.lon, rwyGroundFt, true) ?: return@forEach
            if (center.groundRangeNm > 28.0) return@forEach

            val headingRad = Math.toRadians(rwy.headingDeg)
            val cosLat = cos(Math.toRadians(rwy.lat)).coerceAtLeast(0.2)
            // Half-length and half-width offsets in degrees; e.g. heading 90° and length 1.75 nm
            // give no latitude change and 0.875 nm of longitude.
            val halfLenLat = (rwy.lengthNm * 0.5 * cos(headingRad)) / 60.0
            val halfLenLon = (rwy.lengthNm * 0.5 * sin(headingRad)) / (cosLat * 60.0)
            // The width axis is the length axis turned 90°, so its latitude term uses −sin.
            val halfWidLat = (-rwy.widthNm * 0.5 * sin(headingRad)) / 60.0
            val halfWidLon = (rwy.widthNm * 0.5 * cos(headingRad)) / (cosLat * 60.0)

            val c1 = cam.project(rwy.lat - halfLenLat - halfWidLat, rwy.lon - halfLenLon - halfWidLon, rwyGroundFt, true)
            val c2 = cam.project(rwy.lat - halfLenLat + halfWidLat, rwy.lon - halfLenLon + halfWidLon, rwyGroundFt, true)
            val c3 = cam.project(rwy.lat + halfLenLat + halfWidLat, rwy.lon + halfLenLon + halfWidLon, rwyGroundFt, true)
            val c4 = cam.project(rwy.lat + halfLenLat - halfWidLat, rwy.lon + halfLenLon - halfWidLon, rwyGroundFt, true)

            // The quad is drawn only when all four corners lie in front of the camera; otherwise
            // only the label may appear.
            if (c1 != null && c2 != null && c3 != null && c4 != null) {
                val poly = Path().apply {
                    moveTo(c1.x, c1.y)
                    lineTo(c2.x, c2.y)
                    lineTo(c3.x, c3.y)
                    lineTo(c4.x, c4.y)
                    close()
                }
                drawPath(poly, Color(0xF0182230)) // dark runway surface
                drawPath(poly, HudCyan, style = Stroke(width = 2f)) // HUD cyan border

                val pStart = cam.project(rwy.lat - halfLenLat, rwy.lon - halfLenLon, rwyGroundFt, true)
                val pEnd = cam.project(rwy.lat + halfLenLat, rwy.lon + halfLenLon, rwyGroundFt, true)
                if (pStart != null && pEnd != null) {
                    drawLine(
                        color = Color.White,
                        start = Offset(pStart.x, pStart.y),
                        end = Offset(pEnd.x, pEnd.y),
                        strokeWidth = 2f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)
                    )
                }
            }

            // The label needs the centre inside the margins, and its box is checked against placed
            // rectangles without padding.
            if (center.x in 60f..(size.width - 60f) && center.y in 100f..(size.height - 140f)) {
                val rwyLabel = "🛬 ${rwy.code} ${rwy.rwyLabel}"
                val textWidth = rwyPaint.measureText(rwyLabel)
                val padX = 7f
                val rect = RectF(
                    center.x - textWidth * 0.5f - padX,
                    center.y - 32f,
                    center.x + textWidth * 0.5f + padX,
                    center.y - 8f
                )

                val hasOverlap = placedHudRects.any { existing -> RectF.intersects(existing, rect) }
                if (!hasOverlap) {
                    placedHudRects.add(rect)

                    drawRoundRect(
                        color = Color(0xD9051220),
                        topLeft = Offset(rect.left, rect.top),
                        size = Size(rect.width(), rect.height()),
                        cornerRadius = CornerRadius(6f, 6f)
                    )
                    drawRoundRect(
                        color = HudCyan.copy(alpha = 0.8f),
                        topLeft = Offset(rect.left, rect.top),
                        size = Size(rect.width(), rect.height()),
                        cornerRadius = CornerRadius(6f, 6f),
                        style = Stroke(width = 1.2f)
                    )
                    drawContext.canvas.nativeCanvas.drawText(
                        rwyLabel,
                        center.x - textWidth * 0.5f,
                        center.y - 14f,
                        rwyPaint
                    )
                }
            }
        }

    }

    // ═══════════════════════════════════════════════════════════════
    // 3D Detailed Weather Canopies
    // ═══════════════════════════════════════════════════════════════

    private fun DrawScope.draw3DWeatherClouds(
        cam: Camera3D,
        aircraftAltFeet: Double,
        ceilingFeet: Int,
        flightCategory: String,
        windSpeedKt: Int,
        weatherSnapshot: AviationWeatherSnapshot?,
        nearestMetar: AirportMetar?,
        radarSweepAngleDeg: Float,
        subLabelPaint: Paint,
        placedHudRects: List<RectF>
    ) {
        // Cloud tops sit above the ceiling clamped to 2,200–12,500 ft, times 1.35; e.g. a 4,200 ft
        // ceiling gives 5,670 ft.
        val cloudOverlayTopFeet = ceilingFeet.toDouble().coerceIn(2200.0, 12500.0) * 1.35
        val centerLat = cam.lat
        val centerLon = cam.lon

        // Cloud cells sit on an 11 x 11 grid of 0.055° steps around the camera.
        val gridStep = 0.055
        // Indices come from absolute degrees, so cells stay fixed over the ground as the camera
        // moves.
        val centerLatIdx = (centerLat / gridStep).roundToInt()
        val centerLonIdx = (centerLon / gridStep).roundToInt()

        // Denser conditions give more opaque cloud.
        val cloudAlphaBase = when (flightCategory) {
            "LIFR", "IFR" -> 0.62f
            "MVFR" -> 0.46f
            else -> 0.32f
        }

        val projectedCells = mutableListOf<ProjectedCloudCell>()
        for (dx in -5..5) {
            for (dy in -5..5) {
                val idxLat = centerLatIdx + dx
                val idxLon = centerLonIdx + dy

                // Deterministic seed based on spatial offset tile to keep rendering anchored to map coordinates
                val seed = abs(idxLat * 73856093 xor idxLon * 19349663)
                // In VFR only even-seeded cells are kept, thinning the field.
                if (seed % 2 != 0 && flightCategory == "VFR") continue

                // Jitter of up to ±0.015° in latitude and ±0.01° in longitude stops the cells
                // looking like a grid.
                val cellLat = idxLat * gridStep + (seed % 7 - 3) * 0.005
                val cellLon = idxLon * gridStep + (seed % 5 - 2) * 0.005

                // Adds up to 1,260 ft in 420 ft steps to vary cloud heights.
                val cloudAltFeet = cloudOverlayTopFeet + (seed % 4) * 420.0
                val cloudProj = cam.project(cellLat, cellLon, cloudAltFeet, false)
                // Keeps cells 2.2–28 nm ahead.
                if (cloudProj == null || cloudProj.depthNm < 2.2 || cloudProj.depthNm > 28.0) continue
                // Only cells that appear above the horizon, within 220 px sideways, are kept.
                if (cloudProj.x !in -220f..(size.width + 220f) || cloudProj.y !in -120f..(cam.horizonCenterY - 18f)) continue

                // Live radar intensity at the cell
                val liveNexrad = MapTileClient.sampleWeatherRadarIntensity(cellLat, cellLon)
                val terrainElevationFt = sampleTerrainElevationFeet(cellLat, cellLon)

                // Radar intensity of 0.25 or more is used directly; otherwise IFR and LIFR give a
                // quarter of the cells a fixed 0.52.
                val precipVal = if (liveNexrad >= 0.25f) {
                    liveNexrad
                } else if (flightCategory in listOf("IFR", "LIFR") && seed % 4 == 0) {
                    0.52f
                } else {
                    0f
                }

                val gndProj = cam.project(cellLat, cellLon, terrainElevationFt, true)

                // 0.72 and up, and 0.38 and up, are the two labelled intensity bands.
                val cellLabel = if (precipVal >= 0.72f) {
                    "\u26c8\ufe0f SQUALL"
                } else if (precipVal >= 0.38f) {
                    "\ud83c\udf27\ufe0f WX CELL"
                } else null

                projectedCells += ProjectedCloudCell(
                    cellLat,
                    cellLon,
                    cloudProj,
                    gndProj,
                    precipVal,
                    seed,
                    cellLabel
                )
            }
        }

        // Extra cells over airports whose METAR reports precipitation, non-VFR conditions or live radar returns
        weatherSnapshot?.metarsByIata?.values?.forEach { metar ->
            val raw = metar.rawMetar.uppercase(Locale.US)
            // Checks for the codes anywhere in the uppercased report text.
            val isPrecipMetar = raw.contains("RA") || raw.contains("SH") || raw.contains("TS") || raw.contains("DZ")
            val liveRadarVal = MapTileClient.sampleWeatherRadarIntensity(metar.lat, metar.lon)
            // Cells appear at stations with precipitation codes, non-VFR category or radar
            // intensity of at least 0.25.
            val showCell = isPrecipMetar || metar.flightCategory != "VFR" || liveRadarVal >= 0.25f

            if (showCell) {
                val impactedLat = metar.lat
                val impactedLon = metar.lon
                // A missing ceiling defaults to 3,800 ft, clamped to 2,400–10,000 ft.
                val ceilingAltFt = (metar.ceilingFeet ?: 3800).toDouble().coerceIn(2400.0, 10000.0)
                val intenseCloudAltFt = ceilingAltFt * 1.35
                val proj = cam.project(impactedLat, impactedLon, intenseCloudAltFt, false)

                if (proj != null && proj.depthNm >= 2.2 && proj.depthNm <= 30.0) {
                    if (proj.x >= -180f && proj.x <= size.width + 180f && proj.y >= -100f && proj.y <= cam.horizonCenterY - 12f) {
                        val terrainElevationFt = sampleTerrainElevationFeet(impactedLat, impactedLon)
                        val gnd = cam.project(impactedLat, impactedLon, terrainElevationFt, true)
                        // The higher of radar intensity and a report-based floor: 0.85 for
                        // thunderstorms, 0.58 for other precipitation, otherwise 0.38.
                        val density = maxOf(
                            liveRadarVal,
                            if (raw.contains("TS")) 0.85f else if (isPrecipMetar) 0.58f else 0.38f
                        )
                        projectedCells += ProjectedCloudCell(
                            impactedLat,
                            impactedLon,
                            proj,
                            gnd,
                            density,
                            metar.stationIcao.hashCode(),
                            "\ud83c\udf27\ufe0f ${metar.iataCode} ${metar.flightCategory}"
                        )
                    }
                }
            }
        }

        // Farthest cells first so nearer ones draw on top
        if (projectedCells.size > 1) projectedCells.sortWith(compareByDescending<ProjectedCloudCell> { it.cloudProj.depthNm })

        // Cells are painted in the sorted order, farthest first.
        projectedCells.forEach { cellContext ->
            val proj = cellContext.cloudProj

            // Puff size and opacity shrink with distance
            val baseRx = (1450f / proj.depthNm.toFloat().coerceAtLeast(2.2f)).coerceIn(95f, 360f)
            val baseRy = baseRx * 0.28f
            // Example: 10 nm gives 1.05 − 0.345 ≈ 0.71 opacity scale.
            val alphaFall = (1.05 - proj.depthNm / 29.0).coerceIn(0.22, 1.0).toFloat()

            val precip = cellContext.precipIntensity
            val grnd = cellContext.groundProj

            // Wind-slanted rain shaft below precipitating cells
            if (precip >= 0.28f && grnd != null && grnd.y > proj.y + 12f && grnd.y < size.height + 100f) {
                val shadowWidth = baseRx * 0.85f
                // Shaft colour by intensity: crimson at 0.78, amber at 0.56, otherwise green.
                val nexradColor = if (precip >= 0.78f) HudCrimson else if (precip >= 0.56f) HudAmber else HudNeonGreen
                val topWidth = baseRx * 0.52f
                val botWidth = 0.62f * shadowWidth
                // Shifts the foot of the shaft sideways by wind speed; e.g. 12 kt gives 5.4 px,
                // capped at 18 px.
                val windShearPx = (windSpeedKt * 0.45f).coerceIn(-18f, 18f)

                val shaftPath = Path().apply {
                    moveTo(proj.x - topWidth * 0.5f, proj.y + baseRy * 0.15f)
                    lineTo(proj.x + topWidth * 0.5f, proj.y + baseRy * 0.15f)
                    lineTo(grnd.x + botWidth * 0.5f + windShearPx, grnd.y)
                    lineTo(grnd.x - botWidth * 0.5f + windShearPx, grnd.y)
                    close()
                }

                // Light blue at the cloud fading to the radar colour at the ground
                val dropColorLight = Color(0xFF64B8FF).copy(alpha = (precip * 0.22f * alphaFall).coerceIn(0.06f, 0.28f))
                val dropColorDark = nexradColor.copy(alpha = (0.12f * precip * alphaFall).coerceIn(0.03f, 0.18f))

                drawPath(
                    path = shaftPath,
                    brush = Brush.verticalGradient(
                        colors = listOf(dropColorLight, dropColorDark),
                        startY = proj.y,
                        endY = grnd.y.coerceAtLeast(proj.y + 10f)
                    )
                )
            }

            // Precipitating cells get a darker, more opaque base.
            val cloudBaseTint = if (precip >= 0.35f) {
                Color(0xFF334960).copy(alpha = (1.15f * cloudAlphaBase * alphaFall).coerceIn(0.14f, 0.58f))
            } else {
                Color(0xFF6888A8).copy(alpha = (cloudAlphaBase * 0.85f * alphaFall).coerceIn(0.1f, 0.42f))
            }

            // Crown tint alpha also scales with the flight-category base and distance.
            val volumetricCrestTint = if (precip >= 0.55f) {
                Color(0xFFD6E6F5).copy(alpha = (1.25f * cloudAlphaBase * alphaFall).coerceIn(0.18f, 0.65f))
            } else {
                Color(0xFFF8FCFF).copy(alpha = (1.15f * cloudAlphaBase * alphaFall).coerceIn(0.14f, 0.58f))
            }

            // 1. Dark base layer
            drawSoftCloudPuff(
                cx = proj.x,
                cy = proj.y + baseRy * 0.12f,
                rx = baseRx * 0.56f,
                ry = baseRy * 0.42f,
                coreColor = cloudBaseTint
            )

            // 2. Brighter crown puffs on top
            drawSoftCloudPuff(
                cx = proj.x - baseRx * 0.22f,
                cy = proj.y - baseRy * 0.18f,
                rx = baseRx * 0.34f,
                ry = baseRy * 0.44f,
                coreColor = volumetricCrestTint
            )
            drawSoftCloudPuff(
                cx = proj.x + baseRx * 0.22f,
                cy = proj.y - baseRy * 0.14f,
                rx = baseRx * 0.32f,
                ry = baseRy * 0.42f,
                coreColor = volumetricCrestTint
            )
            drawSoftCloudPuff(
                cx = proj.x,
                cy = proj.y - baseRy * 0.32f,
                rx = baseRx * 0.38f,
                ry = baseRy * 0.52f,
                coreColor = volumetricCrestTint
            )
        }

        // Streaks around the view while the aircraft is in cloud or rain
        val ownNexrad = MapTileClient.sampleWeatherRadarIntensity(cam.lat, cam.lon)
        val currentMetarRaw = nearestMetar?.rawMetar?.uppercase(Locale.US) ?: ""
        // Streaks also show within 950 ft of the ceiling, even in VFR with no rain.
        val isInCloudOrRain = ownNexrad >= 0.18f || flightCategory != "VFR" || currentMetarRaw.contains("RA") || currentMetarRaw.contains("SH") || abs(aircraftAltFeet - ceilingFeet) < 950.0

        if (isInCloudOrRain) {
            val stormTintAlpha = if (ownNexrad >= 0.45f || flightCategory in listOf("IFR", "LIFR")) 0.28f else 0.16f
            // The radar sweep angle drives the animation, 0–360° mapping to 0–1.
            val animPhase = radarSweepAngleDeg / 360f

            // Radiate streaks outward from the horizon center
            for (k in 0 until 14) {
                // 14 streaks 26° apart, starting at 12°, cover the full circle.
                val angleRad = Math.toRadians((k * 26.0 + 12.0))

                // The start radius cycles between 28 % and 50 % of the shorter screen side.
                val startRadius = min(size.width, size.height) * ((k * 0.07f + animPhase) % 0.22f + 0.28f)
                val endRadius = 58f + startRadius + (k % 3) * 18f

                val sx = size.width * 0.5f + cos(angleRad).toFloat() * startRadius
                // Vertical offsets are squashed to 75 %, making the streak ring an ellipse.
                val sy = cam.horizonCenterY + sin(angleRad).toFloat() * startRadius * 0.75f
                val ex = size.width * 0.5f + cos(angleRad).toFloat() * endRadius
                val ey = cam.horizonCenterY + sin(angleRad).toFloat() * endRadius * 0.75f

                drawLine(
                    color = Color(0xFFB8ECFF).copy(alpha = stormTintAlpha),
                    start = Offset(sx, sy),
                    end = Offset(ex, ey),
                    strokeWidth = 1.6f,
                    cap = StrokeCap.Round
                )
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Helper Render Blocks
    // ═══════════════════════════════════════════════════════════════

    private fun DrawScope.drawSoftCloudPuff(cx: Float, cy: Float, rx: Float, ry: Float, coreColor: Color) {
        // Radial gradient from the core colour to transparent
        val r = maxOf(rx, ry).coerceAtLeast(4f)
        // The gradient uses the larger radius, so the fade reaches transparent only at the long
        // axis of the oval.
        val brush = Brush.radialGradient(
            colors = listOf(coreColor, coreColor.copy(alpha = coreColor.alpha * 0.55f), Color.Transparent),
            center = Offset(cx, cy),
            radius = r
        )
        // Approximate elliptical puff by drawing a stretched circle
        drawOval(
            brush = brush,
            topLeft = Offset(cx - rx, cy - ry),
            size = Size(rx * 2f, ry * 2f)
        )
    }

    /**
     * Draws a ground ring, a vertical dashed spire and a distance label for the observer; it is
     * skipped when the ground point does not project within 80 px of the screen.
     */
    private fun draw3DObserverBeacon(
        scope: DrawScope,
        cam: Camera3D,
        observer: ObserverLocation,
        aircraft: EnrichedAircraft,
        labelPaint: android.graphics.Paint,
    ) {
        val terrainFt = sampleTerrainElevationFeet(observer.lat, observer.lon)
        // Observer altitude in feet
        val observerAltFt = observer.altitudeMeters * 3.28084
        // Uses the higher of the observer's altitude and the terrain, exaggerated like the ground,
        // so the marker sits on the drawn surface.
        val groundPt = cam.project(observer.lat, observer.lon, max(observerAltFt, terrainFt), exaggerateTerrain = true)
        if (groundPt == null ||
            groundPt.x !in -80f..(scope.size.width + 80f) ||
            groundPt.y !in -80f..(scope.size.height + 80f)
        ) {
            return
        }

        // Full beautiful light-spire extending 650 feet straight into the sky above the viewer!
        val skyPt = cam.project(observer.lat, observer.lon, max(observerAltFt, terrainFt) + 650.0, exaggerateTerrain = true)
        if (skyPt != null) {
            scope.drawLine(
                color = HudGold.copy(alpha = 0.85f),
                start = Offset(groundPt.x, groundPt.y),
                end = Offset(skyPt.x, skyPt.y),
                strokeWidth = 2.8f,
                pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(10f, 6f), 0f),
            )
        }

        // Draw house marker on the ground
        scope.drawCircle(color = HudGold.copy(alpha = 0.32f), radius = 22f, center = Offset(groundPt.x, groundPt.y))
        scope.drawCircle(color = HudGold, radius = 13f, center = Offset(groundPt.x, groundPt.y), style = Stroke(width = 2.6f))
        scope.drawCircle(color = HudGold, radius = 4.5f, center = Offset(groundPt.x, groundPt.y))

        // The distance text comes from the aircraft's acoustic data, not from this projection.
        val distNm = String.format(Locale.US, "%.1f", aircraft.acoustic.horizontalDistanceNm)
        val label = "🏠 YOU ($distNm NM)"
        val textWidthT = labelPaint.measureText(label)
        // Upper bounds are floored at the lower ones because coerceIn throws when max is below
        // min, which could happen on a very narrow screen.
        val bX = (groundPt.x - textWidthT / 2f - 8f).coerceIn(12f, (scope.size.width - textWidthT - 28f).coerceAtLeast(12f))
        val bY = (groundPt.y + 18f).coerceIn(100f, (scope.size.height - 150f).coerceAtLeast(100f))

        scope.drawRoundRect(
            color = Color(0xE6061220),
            topLeft = Offset(bX, bY),
            size = Size(textWidthT + 16f, 30f),
            cornerRadius = CornerRadius(7f),
        )
        scope.drawRoundRect(
            color = HudGold,
            topLeft = Offset(bX, bY),
            size = Size(textWidthT + 16f, 30f),
            cornerRadius = CornerRadius(7f),
            style = Stroke(width = 1.6f),
        )
        scope.drawContext.canvas.nativeCanvas.drawText(label, bX + 8f, bY + 22f, labelPaint)
    }

    // ══════════════════════════════════════════════════════════════════════════
    // 🚢 3D EGOCENTRIC TRAFFIC OVERLAY
    // ══════════════════════════════════════════════════════════════════════════
    private fun DrawScope.draw3DTcasTraffic(
        cam: Camera3D, ownAircraft: EnrichedAircraft,
        ownAltFeet: Double,
        aircraftList: List<EnrichedAircraft>,
        elapsedSecondsSincePoll: Double,
        labelPaint: Paint,
        subLabelPaint: Paint,
        placedHudRects: MutableList<RectF>
    ) {
        val vesselLabelPaint = Paint(labelPaint).apply {
            textSize = 19.0f
            color = android.graphics.Color.argb(248, 86, 240, 255)
        }

        aircraftList.forEach { target ->
            if (target.raw.hex.equals(ownAircraft.raw.hex, ignoreCase = true)) return@forEach

            // Each target is moved forward by the same elapsed time as the own aircraft, so
            // positions stay consistent.
            val (tLat, tLon) = AcousticPhysics.deadReckonPosition(target.raw, elapsedSecondsSincePoll)
            val isMaritime = target.raw.isMaritimeVessel || target.species.silhouette == AirframeSilhouette.MARITIME_VESSEL

            if (isMaritime) {
                // ── 🚢 REALISTIC 3D PROJECTED ENGINEERED CARGO/ENGINEERING HULLS ──
                val centerPt = cam.project(tLat, tLon, 22.0, false) ?: return@forEach
                // Vessels are drawn between 0.03 and 34 nm, from just above the horizon down to 90
                // px above the bottom.
                if (centerPt.groundRangeNm > 34.0 || centerPt.groundRangeNm < 0.03) return@forEach
                if (centerPt.x !in 20f..(size.width - 20f)) return@forEach
                if (centerPt.y !in (cam.horizonCenterY - 32f)..(size.height - 90f)) return@forEach

                // A missing track defaults to 90°.
                val headingRad = Math.toRadians(target.raw.trackDeg ?: 90.0)
                val lengthNm = when (target.species.typeCode) {
                    "CARG", "TANK", "CRUZ" -> 0.16
                    else -> 0.09
                }

                val cosLat = cos(Math.toRadians(tLat)).coerceAtLeast(0.2)
                // Half-length offsets in degrees, used for the bow and stern points.
                val dLat = (lengthNm * 0.5 * cos(headingRad)) / 60.0
                val dLon = (lengthNm * 0.5 * sin(headingRad)) / (60.0 * cosLat)

                val bowPt = cam.project(tLat + dLat, tLon + dLon, 8.0, false)
                val sternPt = cam.project(tLat - dLat, tLon - dLon, 8.0, false)

                // A wake is drawn only when the vessel moves at least 1 kt.
                if (target.raw.groundSpeedKnots >= 1.0 && sternPt != null) {
                    // Example: a 0.16 nm hull gives 0.352, capped at 0.35 nm; a 0.09 nm hull gives
                    // 0.198 nm.
                    val wakeLenNm = (lengthNm * 2.2).coerceAtMost(0.35)
                    val wakeLat = tLat - (cos(headingRad) * wakeLenNm) / 60.0
                    val wakeLon = tLon - (sin(headingRad) * wakeLenNm) / (60.0 * cosLat)
                    val wakePt = cam.project(wakeLat, wakeLon, 0.0, false)
                    if (wakePt != null) {
                        drawLine(
                            color = Color(0xCC90F4FF), // Glowing Cyan Wake Track
                            start = Offset(centerPt.x, centerPt.y),
                            end = Offset(wakePt.x, wakePt.y),
                            strokeWidth = 3.2f,
                            cap = StrokeCap.Round
                        )
                    }
                }

                // Example: depth 2 nm gives 9 px; depth 0.5 nm uses the 0.8 floor, 22.5, clamped
                // to 22 px.
                val boatWidthPx = (18.0f / centerPt.depthNm.toFloat().coerceAtLeast(0.8f)).coerceIn(6f, 22f)
                // 48% of the width, never below 3.5 px.
                val boatHeightPx = (boatWidthPx * 0.48f).coerceAtLeast(3.5f)

                // If the bow or stern cannot be projected, points one hull width either side of
                // the centre are used.
                val bX = bowPt?.x ?: (centerPt.x + boatWidthPx)
                val bY = bowPt?.y ?: centerPt.y
                val sX = sternPt?.x ?: (centerPt.x - boatWidthPx)
                val sY = sternPt?.y ?: centerPt.y

                // Five-point outline from bow to stern with a raised point near the centre.
                val hullPath = Path().apply {
                    moveTo(bX, bY - 0.6f * boatHeightPx)
                    lineTo(centerPt.x + boatWidthPx * 0.5f, centerPt.y - boatHeightPx)
                    lineTo(sX, sY - 0.7f * boatHeightPx)
                    lineTo(sX, sY + 0.4f * boatHeightPx)
                    lineTo(bX, bY + 0.4f * boatHeightPx)
                    close()
                }
                drawPath(hullPath, Color(0xFF143654)) // Tech Hull
                drawPath(hullPath, Color(0xFF00E5FF), style = Stroke(width = 1.6f)) // Border

                // White bridge/superstructure block above the hull centre
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.92f),
                    topLeft = Offset(centerPt.x - 0.42f * boatWidthPx, centerPt.y - 1.45f * boatHeightPx),
                    size = Size(0.84f * boatWidthPx, 0.85f * boatHeightPx),
                    cornerRadius = CornerRadius(2f, 2f)
                )

                val vesSpeeds = "${target.raw.groundSpeedKnots.roundToInt()}KT"
                val distNm = String.format(Locale.US, "%.1fNM", centerPt.groundRangeNm)
                val vLabel = "\u2693 ${target.displayTitle} · $vesSpeeds · $distNm"

                val textW = vesselLabelPaint.measureText(vLabel) + 14f
                val boxRect = RectF(
                    centerPt.x - textW * 0.5f,
                    centerPt.y - boatHeightPx - 34f,
                    centerPt.x + textW * 0.5f,
                    centerPt.y - boatHeightPx - 34f + 26f
                )

                // The label needs 12 px of edge margin and a free spot.
                if (boxRect.left > 12f && boxRect.right < size.width - 12f) {
                    if (placedHudRects.none { RectF.intersects(it, boxRect) }) {
                        placedHudRects.add(boxRect)

                        drawLine(
                            color = Color(0xFF00E5FF).copy(alpha = 0.75f),
                            start = Offset(centerPt.x, centerPt.y - boatHeightPx),
                            end = Offset(centerPt.x, boxRect.bottom),
                            strokeWidth = 1.4f
                        )

                        drawRoundRect(Color(0xDF041322), Offset(boxRect.left, boxRect.top), Size(textW, 26f), CornerRadius(6f, 6f))
                        drawRoundRect(
                            color = Color(0xFF00E5FF).copy(alpha = 0.85f),
                            topLeft = Offset(boxRect.left, boxRect.top),
                            size = Size(textW, 26f),
                            cornerRadius = CornerRadius(6f, 6f),
                            style = Stroke(width = 1.3f)
                        )

                        drawContext.canvas.nativeCanvas.drawText(vLabel, boxRect.left + 7f, boxRect.top + 19.0f, vesselLabelPaint)
                    }
                }
                return@forEach
            }

            // ── 🛰️ HIGH-FIDELITY REALISTIC TACTICAL AIRCRAFT TARGETS ──
            val tAlt = target.raw.altBaroFeet.toDouble().coerceAtLeast(80.0) * 1.35
            val tPt = cam.project(tLat, tLon, tAlt, false) ?: return@forEach

            // Aircraft are drawn within 40 nm and inside the HUD-free band.
            if (tPt.groundRangeNm > 40.0 || tPt.x !in 30f..(size.width - 30f) || tPt.y !in 100f..(size.height - 150f)) return@forEach

            // Example: target 5,200 ft, own 4,000 ft gives +12 hundreds of feet.
            val relAltHundredsFt = ((target.raw.altBaroFeet - ownAltFeet) / 100.0).roundToInt()
            val relFlightLevelStr = if (relAltHundredsFt >= 0) "+$relAltHundredsFt" else "$relAltHundredsFt"

            // Critical Traffic alert triggers: close proximity within 6NM horizontal and sharing similar altitude bands
            val isCriticalThreat = (tPt.groundRangeNm < 6.0 && abs(target.raw.altBaroFeet - ownAltFeet) < 1200.0);
            val primaryTcasTint = if (isCriticalThreat) HudAmber else HudCyan
            val iconSize = if (isCriticalThreat) 12f else 9f

            // Draw sleek diamond tracker directly over the synthetic ghost plane
            val trackPath = Path().apply {
                moveTo(tPt.x, tPt.y - iconSize)
                lineTo(tPt.x + iconSize, tPt.y)
                lineTo(tPt.x, tPt.y + iconSize)
                lineTo(tPt.x - iconSize, tPt.y)
                close()
            }
            drawPath(trackPath, color = primaryTcasTint, style = Stroke(width = 2.2f))

            val callsignBadge = "${target.displayTitle} (${relFlightLevelStr})"
            val bw = labelPaint.measureText(callsignBadge) + 14f
            val bh = 28f
            val badgeRect = RectF(tPt.x + 14f, tPt.y - 14f, tPt.x + 14f + bw, tPt.y - 14f + bh)

            // The badge is placed to the right and drawn only when it fits on screen and overlaps
            // nothing.
            if (badgeRect.right < size.width - 12f && placedHudRects.none { RectF.intersects(it, badgeRect) }) {
                placedHudRects.add(badgeRect)
                drawRoundRect(Color(0xD8040E1A), Offset(badgeRect.left, badgeRect.top), Size(bw, bh), CornerRadius(6f, 6f))
                drawContext.canvas.nativeCanvas.drawText(callsignBadge, badgeRect.left + 7f, badgeRect.top + 20f, labelPaint)
            }
        }
    }

    // Draws the ship's bow seen from the bridge: bow waves, hull, deck, hatches, mast and
    // side lights, shifted sideways by the yaw between the camera and the ship's heading.
    private fun DrawScope.draw3DShipBridgeBowForeground(
        camera: Camera3D,
        ship: EnrichedAircraft,
        shipHeadingDeg: Double,
        labelPaint: Paint,
    ) {
        val w  = size.width
        val h  = size.height

        // Signed yaw difference normalised to [-180, 180)
        val relYaw = (camera.headingDeg - shipHeadingDeg + 540.0) % 360.0 - 180.0
        // 4.5 px per degree, opposite to the yaw, limited to 22 % of the width; the 40° example
        // shifts the bow 180 px left.
        val offsetPx = (-relYaw.toFloat() * 4.5f).coerceIn(-w * 0.22f, w * 0.22f)
        val cx = w * 0.5f + offsetPx

        // The bow shape is laid out from fractions of screen height, from the tip at 67 % down to
        // the floor at 86 %.
        val prowTipY      = h * 0.67f
        val gunnelY       = h * 0.74f
        val pilotFloorY   = h * 0.86f

        val gunnelHalfW      = w * 0.28f
        val pilotFloorHalfW  = w * 0.46f

        val outerShoulderColor = Color(0xEA0E2236)
        val innerPocketColor   = Color(0xF0173652)
        val windowFrameColor   = Color(0xFF00E5FF)
        val cabinColor         = Color(0xFFE2E8F0)

        // Light wedges just outside each side of the hull, painted first so the hull covers their
        // inner edges.
        val leftFadePathBow = Path().apply {
            moveTo(cx, prowTipY - 4f)
            lineTo(cx - gunnelHalfW * 1.18f, gunnelY + 6f)
            lineTo(cx - pilotFloorHalfW * 1.12f, pilotFloorY)
            lineTo(cx - pilotFloorHalfW * 0.96f, pilotFloorY)
            lineTo(cx - gunnelHalfW * 1.02f, gunnelY + 4f)
            close()
        }

        val rightFadePathBow = Path().apply {
            moveTo(cx, prowTipY - 4f)
            lineTo(cx + gunnelHalfW * 1.18f, gunnelY + 6f)
            lineTo(cx + pilotFloorHalfW * 1.12f, pilotFloorY)
            lineTo(cx + pilotFloorHalfW * 0.96f, pilotFloorY)
            lineTo(cx + gunnelHalfW * 1.02f, gunnelY + 4f)
            close()
        }
        drawPath(leftFadePathBow, Color(0xAA98F5FF))
        drawPath(rightFadePathBow, Color(0xAA98F5FF))

        // The main hull outline from the tip through the deck edges to the floor line.
        val prowShellPath = Path().apply {
            moveTo(cx, prowTipY)
            lineTo(cx + gunnelHalfW, gunnelY)
            lineTo(cx + pilotFloorHalfW, pilotFloorY)
            lineTo(cx - pilotFloorHalfW, pilotFloorY)
            lineTo(cx - gunnelHalfW, gunnelY)
            close()
        }
        drawPath(prowShellPath, outerShoulderColor)
        drawPath(prowShellPath, windowFrameColor, style = Stroke(width = 3f))

        // An inner deck inset to 88 % of the hull width.
        val pilotWellPath = Path().apply {
            moveTo(cx, prowTipY + 14f)
            lineTo(cx + gunnelHalfW * 0.88f, gunnelY + 8f)
            lineTo(cx + pilotFloorHalfW * 0.88f, pilotFloorY - 4f)
            lineTo(cx - pilotFloorHalfW * 0.88f, pilotFloorY - 4f)
            lineTo(cx - gunnelHalfW * 0.88f, gunnelY + 8f)
            close()
        }
        drawPath(pilotWellPath, innerPocketColor)
        drawPath(pilotWellPath, Color(0xFF38BDF8).copy(alpha = 0.65f), style = Stroke(width = 1.8f))

        drawLine(
            color = Color(0xFF90F4FF).copy(alpha = 0.65f),
            start = Offset(cx, prowTipY + 14f),
            end = Offset(cx, pilotFloorY - 4f),
            strokeWidth = 2.4f,
        )

        val windshieldTopY = prowTipY + 34f
        drawLine(
            color = cabinColor.copy(alpha = 0.85f),
            start = Offset(cx, windshieldTopY),
            end = Offset(cx - gunnelHalfW * 0.58f, gunnelY + 14f),
            strokeWidth = 3.2f,
        )
        drawLine(
            color = cabinColor.copy(alpha = 0.85f),
            start = Offset(cx, windshieldTopY),
            end = Offset(cx + gunnelHalfW * 0.58f, gunnelY + 14f),
            strokeWidth = 3.2f,
        )

        // Two hatches sit 10 px either side of the centre line, each about half the deck-edge
        // half-width.
        val hatchW  = gunnelHalfW * 0.52f
        val hatchH  = (pilotFloorY - gunnelY) * 0.48f
        val hatchY  = gunnelY + 22f

        drawRoundRect(
            color = Color(0xFF234B6E),
            topLeft = Offset(cx - hatchW - 10f, hatchY),
            size = Size(hatchW, hatchH),
            cornerRadius = CornerRadius(5f, 5f),
        )
        drawRoundRect(
            color = Color(0xFF00E5FF).copy(alpha = 0.50f),
            topLeft = Offset(cx - hatchW - 10f, hatchY),
            size = Size(hatchW, hatchH),
            cornerRadius = CornerRadius(5f, 5f),
            style = Stroke(width = 1.4f),
        )

        drawRoundRect(
            color = Color(0xFF234B6E),
            topLeft = Offset(cx + 10f, hatchY),
            size = Size(hatchW, hatchH),
            cornerRadius = CornerRadius(5f, 5f),
        )
        drawRoundRect(
            color = Color(0xFF00E5FF).copy(alpha = 0.50f),
            topLeft = Offset(cx + 10f, hatchY),
            size = Size(hatchW, hatchH),
            cornerRadius = CornerRadius(5f, 5f),
            style = Stroke(width = 1.4f),
        )

        // The mast rises 58 px above the tip with a crossbar and a light at the top.
        val mastBaseY = prowTipY + 8f
        val mastTopY  = prowTipY - 58f

        drawLine(
            color = Color.White.copy(alpha = 0.92f),
            start = Offset(cx, mastBaseY),
            end   = Offset(cx, mastTopY),
            strokeWidth = 3.6f,
        )
        drawLine(
            color = Color.White.copy(alpha = 0.85f),
            start = Offset(cx - 22f, mastTopY + 18f),
            end   = Offset(cx + 22f, mastTopY + 18f),
            strokeWidth = 2.4f,
        )

        drawCircle(color = Color(0x44FFF3B0), radius = 12f, center = Offset(cx, mastTopY))
        drawCircle(color = Color(0xFFFFF3B0), radius = 5f,  center = Offset(cx, mastTopY))

        // Red side light on the left deck edge and green on the right.
        val portGlowX  = cx - gunnelHalfW
        val stbdGlowX  = cx + gunnelHalfW
        val glowY      = gunnelY

        drawCircle(color = Color(0x55FF3B5C), radius = 14f, center = Offset(portGlowX, glowY))
        drawCircle(color = Color(0xFFFF3B5C), radius = 6f,  center = Offset(portGlowX, glowY))
        drawCircle(color = Color(0x5500FF9D), radius = 14f, center = Offset(stbdGlowX, glowY))
        drawCircle(color = Color(0xFF00FF9D), radius = 6f,  center = Offset(stbdGlowX, glowY))
    }

    private fun DrawScope.draw3DAircraftCockpitForegroundAndPath(
        cam: Camera3D,
        aircraft: EnrichedAircraft,
        trueHeadingDeg: Double,
        flightPathGammaDeg: Double,
        gsKnots: Double,
        nowSeconds: Double,
        isPortrait: Boolean,
        labelPaint: Paint
    ) {
        val w = size.width
        val h = size.height

        // Unit steps per nm along the heading and to its right, in degrees, used to place each
        // gate.
        val hdgRad = Math.toRadians(trueHeadingDeg)
        val fwdLatPerNm = cos(hdgRad) / 60.0
        val fwdLonPerNm = sin(hdgRad) / (cam.cosLat * 60.0)
        val rightLatPerNm = -sin(hdgRad) / 60.0
        val rightLonPerNm = cos(hdgRad) / (cam.cosLat * 60.0)

        // Clamped so the gates never tilt steeply.
        val gammaRad = Math.toRadians(flightPathGammaDeg.coerceIn(-10.0, 12.0))

        // Example: 150 kt gives one full gate cycle per second, 300 kt is capped at 2.1.
        val cycleRate = (gsKnots / 150.0).coerceIn(0.6, 2.1)
        val cycleFrac = (nowSeconds * cycleRate) % 1.0
        val gateCount = 4

        // Animated chevron gates marching along the flight path, drawn far to near
        for (i in (gateCount - 1) downTo 0) {
            // u runs from 1 down to 0 as the cycle advances, so each gate moves toward the camera;
            // i = 3 spans 1.0–0.75 and i = 0 spans 0.25–0.
            val u = (i + 1.0 - cycleFrac) / gateCount
            // Gates lie 0.16 to 1.6 nm ahead.
            val dNm = 0.16 + u * 1.44

            // Places the gate along the camera's pitch line, 260 ft lower, plus a small
            // flight-path term. Example: pitch −5° at 1 nm gives 6,076 × tan(−5°) ≈ −532 ft, so
            // about 792 ft below the camera.
            val gateAltFt = cam.altFeet + dNm * 6076.1155 * Math.tan(Math.toRadians(cam.pitchDeg)) - 260.0 + (dNm * 6076.1155) * sin(gammaRad) * 0.12

            val gateHalfWidthNm = 0.075
            val cLat = cam.lat + dNm * fwdLatPerNm
            val cLon = cam.lon + dNm * fwdLonPerNm

            val tipNm = dNm + 0.08
            val tLat = cam.lat + tipNm * fwdLatPerNm
            val tLon = cam.lon + tipNm * fwdLonPerNm

            val lLat = cLat - gateHalfWidthNm * rightLatPerNm
            val lLon = cLon - gateHalfWidthNm * rightLonPerNm
            val rLat = cLat + gateHalfWidthNm * rightLatPerNm
            val rLon = cLon + gateHalfWidthNm * rightLonPerNm

            val pTip = cam.project(tLat, tLon, gateAltFt, false)
            val pLeft = cam.project(lLat, lLon, gateAltFt, false)
            val pRight = cam.project(rLat, rLon, gateAltFt, false)

            if (pTip != null && pLeft != null && pRight != null) {
                // Opacity rises and falls as sin(πu), so gates fade in far away and fade out
                // before they reach the camera.
                val envelope = sin(PI * u).toFloat().coerceIn(0f, 1f)
                val alpha = (0.14f + 0.52f * envelope).coerceIn(0.08f, 0.66f)
                // Nearer gates get thicker lines: 4.0 px at u = 0, 1.6 px at u = 1.
                val strokeW = (1.6f + (1.0f - u.toFloat()) * 2.4f).coerceIn(1.5f, 4.0f)

                val chevronPath = Path().apply {
                    moveTo(pLeft.x, pLeft.y)
                    lineTo(pTip.x, pTip.y)
                    lineTo(pRight.x, pRight.y)
                }
                drawPath(
                    path = chevronPath,
                    color = HudNeonGreen.copy(alpha = alpha),
                    style = Stroke(width = strokeW, cap = StrokeCap.Round)
                )

                // Posts grow as gates approach, from 4 to 14 px.
                val postH = ((1.1f - u.toFloat()) * 14.0f).coerceIn(4.0f, 14.0f)
                drawLine(
                    color = HudCyan.copy(alpha = alpha * 0.85f),
                    start = Offset(pLeft.x, pLeft.y),
                    end = Offset(pLeft.x, pLeft.y - postH),
                    strokeWidth = strokeW * 0.85f,
                    cap = StrokeCap.Round
                )
                drawLine(
                    color = HudCyan.copy(alpha = alpha * 0.85f),
                    start = Offset(pRight.x, pRight.y),
                    end = Offset(pRight.x, pRight.y - postH),
                    strokeWidth = strokeW * 0.85f,
                    cap = StrokeCap.Round
                )
            }
        }

        // Glareshield follows the nose when the camera looks away from the true heading
        val yawOffsetDeg = ((cam.headingDeg - trueHeadingDeg) + 540.0) % 360.0 - 180.0
        // The same 4.5 px per degree shift as the ship bow, capped at a quarter of the width.
        val noseShiftX = (-yawOffsetDeg.toFloat() * 4.5f).coerceIn(-w * 0.25f, w * 0.25f)

        val cx = w * 0.5f + noseShiftX
        val bottomBarHeight = if (isPortrait) h * 0.215f else h * 0.180f
        // Example: portrait height 2,000 gives a 430 px bar, top at 1,570 px (above the 1,300 px
        // floor) and crest at 1,516 px.
        val dashboardYTop = (h - bottomBarHeight).coerceAtLeast(h * 0.65f)
        val dashboardYCrest = dashboardYTop - (if (isPortrait) 54f else 38f)

        val quarterW = w * 0.34f
        val halfBaseW = w * 0.48f

        // Five-point glareshield with its peak at cx, so it follows the nose shift.
        val dashboardPath = Path().apply {
            moveTo(cx - halfBaseW, dashboardYTop)
            lineTo(cx - quarterW, dashboardYCrest + 10f)
            lineTo(cx, dashboardYCrest)
            lineTo(cx + quarterW, dashboardYCrest + 10f)
            lineTo(cx + halfBaseW, dashboardYTop)
            close()
        }
        drawPath(
            path = dashboardPath,
            color = Color(0xD807111D)
        )
        drawPath(
            path = dashboardPath,
            color = HudNeonGreen.copy(alpha = 0.55f),
            style = Stroke(width = 2f)
        )

        // Windshield frame posts
        drawLine(
            color = Color(0xAA0A1929),
            start = Offset(cx - quarterW, dashboardYCrest + 10f),
            end = Offset((cx - halfBaseW * 1.05f).coerceAtLeast(0f), 0f),
            strokeWidth = 8f
        )
        // The posts run from the glareshield shoulders to the top edge, clamped to the screen.
        drawLine(
            color = Color(0xAA0A1929),
            start = Offset(cx + quarterW, dashboardYCrest + 10f),
            end = Offset((cx + halfBaseW * 1.05f).coerceAtMost(w), 0f),
            strokeWidth = 8f
        )

        // A short tick at the crest marks the nose direction.
        drawLine(
            color = HudNeonGreen,
            start = Offset(cx, dashboardYCrest - 8f),
            end = Offset(cx, dashboardYCrest + 8f),
            strokeWidth = 2.8f
        )

        // Normalised after rounding, so 359.6° shows as 000.
        val hdgInt = ((cam.headingDeg.roundToInt() % 360) + 360) % 360
        val cardinal = AcousticPhysics.bearingToCardinal(cam.headingDeg)
        val gsInt = gsKnots.roundToInt()
        // %03d pads the heading to three digits, and %-3s left-aligns the cardinal in three
        // characters.
        val browLabel = String.format(Locale.US, "HDG %03d° %-3s · %d KT", hdgInt, cardinal, gsInt)

        val browPaint = Paint(labelPaint).apply {
            textSize = if (isPortrait) 20f else 18f
            color = android.graphics.Color.argb(240, 0, 255, 157)
        }
        val tw = browPaint.measureText(browLabel)
        drawContext.canvas.nativeCanvas.drawText(browLabel, cx - tw * 0.5f, dashboardYCrest + (if (isPortrait) 32f else 25f), browPaint)
    }

    /**
     * Draws only the bank-rotated horizon wings and a fixed centre reticle at the horizon row.
     */
    private fun DrawScope.drawCleanCockpitHudSymbology(
        cam: Camera3D,
        aircraft: EnrichedAircraft,
        avionics: EnthusiastAvionicsTelemetry,
        effectiveAltFt: Double,
        aglFeet: Int,
        trueHeadingDeg: Double,
        truePitchDeg: Double,
        trueBankDeg: Double,
        flightPathGammaDeg: Double,
        windDirDeg: Int,
        windSpeedKt: Int,
        nearestMetar: AirportMetar?,
        weatherSnapshot: AviationWeatherSnapshot?,
        isPortrait: Boolean,
        labelPaint: Paint,
        subLabelPaint: Paint
    ) {
        val cx = size.width * 0.5f
        val cy = cam.horizonCenterY

        // Horizon wings rotated against the bank angle around the reticle centre
        withTransform({
            translate(cx, cy)
            // Compose rotates positive angles clockwise, so the wings tilt opposite to the sign of
            // the bank.
            rotate(-trueBankDeg.toFloat(), pivot = Offset.Zero)
        }) {
            drawLine(
                color = HudNeonGreen.copy(alpha = 0.65f),
                start = Offset(-82f, 0f),
                end = Offset(-30f, 0f),
                strokeWidth = 2.4f
            )
            drawLine(
                color = HudNeonGreen.copy(alpha = 0.65f),
                start = Offset(30f, 0f),
                end = Offset(82f, 0f),
                strokeWidth = 2.4f
            )
        }

        // Drawn outside the transform, so the reticle stays level.
        drawCircle(
            color = HudNeonGreen.copy(alpha = 0.85f),
            radius = 10f,
            center = Offset(cx, cy),
            style = Stroke(width = 2.4f)
        )
        drawLine(
            color = HudNeonGreen.copy(alpha = 0.85f),
            start = Offset(cx - 24f, cy),
            end = Offset(cx - 10f, cy),
            strokeWidth = 2.4f
        )
        drawLine(
            color = HudNeonGreen.copy(alpha = 0.85f),
            start = Offset(cx + 10f, cy),
            end = Offset(cx + 24f, cy),
            strokeWidth = 2.4f
        )
        drawLine(
            color = HudNeonGreen.copy(alpha = 0.85f),
            start = Offset(cx, cy - 10f),
            end = Offset(cx, cy - 20f),
            strokeWidth = 2.4f
        )
    }

    /**
     * Flat-earth camera: offsets are in nm on a local east–north–up frame, rotated by yaw, then
     * pitch, then roll. Its trig values are computed once per instance.
     */
    data class Camera3D(
        val lat: Double,
        val lon: Double,
        val altFeet: Double,
        val headingDeg: Double,
        val pitchDeg: Double,
        val rollDeg: Double,
        val fovHorizontalDeg: Double,
        val screenWidth: Float,
        val screenHeight: Float,
        val horizonCenterY: Float,
    ) {
        /**
         * Floored at 0.2, as in the other distance helpers.
         */
        val cosLat = cos(Math.toRadians(lat)).coerceAtLeast(0.2)
        private val yawRad = Math.toRadians(headingDeg)
        private val pitchRad = Math.toRadians(pitchDeg)
        private val rollRad = Math.toRadians(rollDeg)
        val sinYaw = sin(yawRad)
        val cosYaw = cos(yawRad)
        val sinPitch = sin(pitchRad)
        val cosPitch = cos(pitchRad)
        private val sinRoll = sin(rollRad)
        private val cosRoll = cos(rollRad)
        /**
         * Example: a 1,080 px width and 68° field of view give 540 / tan 34° ≈ 801 px.
         */
        val focalLengthPx = (screenWidth * 0.5f) / tan(Math.toRadians(fovHorizontalDeg * 0.5)).toFloat()

        /**
         * Returns null for points behind or within 0.04 nm of the camera. depthNm is the forward
         * ground distance and groundRangeNm the straight-line ground distance.
         */
        fun project(targetLat: Double, targetLon: Double, targetAltFeet: Double, exaggerateTerrain: Boolean = false): ProjectedPoint? {
            val dNorthNm = (targetLat - lat) * 60.0
            val dEastNm = (targetLon - lon) * 60.0 * cosLat
            // Only positive heights are exaggerated, so sea-level and negative targets keep their
            // values.
            val renderedTargetAlt = if (exaggerateTerrain && targetAltFeet > 0.0) targetAltFeet * TERRAIN_VERTICAL_EXAGGERATION else targetAltFeet
            val dUpNm = (renderedTargetAlt - altFeet) / 6076.1155

            // Example: facing east (heading 90°), a point 1 nm east gives xYaw 0 and zYaw 1, and a
            // point 1 nm north gives xYaw −1, to the left.
            val xYaw = cosYaw * dEastNm - sinYaw * dNorthNm
            val zYaw = sinYaw * dEastNm + cosYaw * dNorthNm
            val yYaw = dUpNm
            if (zYaw < 0.04) return null

            val zPitch = cosPitch * zYaw + sinPitch * yYaw
            val yPitch = cosPitch * yYaw - sinPitch * zYaw
            if (zPitch < 0.04) return null

            // Horizontal placement divides by the level forward depth, matching the tanX ×
            // cosPitch ray setup in renderColumn, while vertical placement uses the pitched depth.
            val horizDepth = (cosPitch * zYaw).coerceAtLeast(0.04)
            val u = xYaw / horizDepth
            val v = yPitch / zPitch

            // Roll rotates the projected point around the horizon centre.
            val xCam = cosRoll * u + sinRoll * v
            val yCam = cosRoll * v - sinRoll * u

            val screenX = (screenWidth * 0.5f) + (xCam.toFloat() * focalLengthPx)
            val screenY = horizonCenterY - (yCam.toFloat() * focalLengthPx)
            val groundRangeNm = hypot(dEastNm, dNorthNm)
            // zYaw is returned as depth, so distance filters in the callers ignore height
            // differences.
            return ProjectedPoint(screenX, screenY, zYaw, groundRangeNm)
        }

        /**
         * Projects a pure direction, as if infinitely far, and returns null when it points at or
         * behind the near edge of the view.
         */
        fun projectDirection(worldBearingDeg: Double, elevationDeg: Double): Offset? {
            val bRad = Math.toRadians(worldBearingDeg)
            val elRad = Math.toRadians(elevationDeg)
            val dNorth = cos(bRad) * cos(elRad)
            val dEast = sin(bRad) * cos(elRad)
            val dUp = sin(elRad)
            val xYaw = cosYaw * dEast - sinYaw * dNorth
            val zYaw = sinYaw * dEast + cosYaw * dNorth
            val yYaw = dUp
            val zPitch = cosPitch * zYaw + sinPitch * yYaw
            val yPitch = cosPitch * yYaw - sinPitch * zYaw
            val xPitch = xYaw
            if (zPitch <= 0.05) return null
            val xCam = cosRoll * xPitch + sinRoll * yPitch
            val yCam = cosRoll * yPitch - sinRoll * xPitch
            val sx = screenWidth * 0.5f + (xCam / zPitch).toFloat() * focalLengthPx
            val sy = horizonCenterY - (yCam / zPitch).toFloat() * focalLengthPx
            return Offset(sx, sy)
        }
    }

    /**
     * Screen position plus forward ground depth and straight-line ground range, both in nm.
     */
    data class ProjectedPoint(
        val x: Float,
        val y: Float,
        val depthNm: Double,
        val groundRangeNm: Double,
    )

    /**
     * One cloud to paint: its sky and ground projections, intensity, seed and optional label.
     */
    data class ProjectedCloudCell(
        val lat: Double,
        val lon: Double,
        val cloudProj: ProjectedPoint,
        val groundProj: ProjectedPoint?,
        val precipIntensity: Float,
        val seed: Int,
        val cellLabel: String?,
    )

    // Bilinearly samples a 256-pixel-wide ARGB image at fractional coordinates; result is opaque.
    private fun bilinearSampleRgb(pixels: IntArray, u: Float, v: Float): Int {
        /**
         * Capped at 254 so the neighbouring pixel at +1 stays within the 256-wide row.
         */
        val x0 = u.toInt().coerceIn(0, 254)
        val y0 = v.toInt().coerceIn(0, 254)
        val fx = u - x0
        val fy = v - y0
        val row0 = y0 shl 8
        val row1 = (y0 + 1) shl 8
        val c00 = pixels[row0 + x0]
        val c10 = pixels[row0 + x0 + 1]
        val c01 = pixels[row1 + x0]
        val c11 = pixels[row1 + x0 + 1]
        val r00 = (c00 ushr 16) and 0xFF
        val g00 = (c00 ushr 8) and 0xFF
        val b00 = c00 and 0xFF
        val r10 = (c10 ushr 16) and 0xFF
        val g10 = (c10 ushr 8) and 0xFF
        val b10 = c10 and 0xFF
        val r01 = (c01 ushr 16) and 0xFF
        val g01 = (c01 ushr 8) and 0xFF
        val b01 = c01 and 0xFF
        val r11 = (c11 ushr 16) and 0xFF
        val g11 = (c11 ushr 8) and 0xFF
        val b11 = c11 and 0xFF
        /**
         * Interpolates along x on both rows, then between rows along y; e.g. u = 0.5 between red
         * 100 and 200 on both rows gives 150.
         */
        val r = ((r00 + (r10 - r00) * fx) + ((r01 + (r11 - r01) * fx) - (r00 + (r10 - r00) * fx)) * fy).toInt().coerceIn(0, 255)
        val g = ((g00 + (g10 - g00) * fx) + ((g01 + (g11 - g01) * fx) - (g00 + (g10 - g00) * fx)) * fy).toInt().coerceIn(0, 255)
        val b = ((b00 + (b10 - b00) * fx) + ((b01 + (b11 - b01) * fx) - (b00 + (b10 - b00) * fx)) * fy).toInt().coerceIn(0, 255)
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    /**
     * Flat-earth bearing using the cosine of the mean latitude; a point due north gives 0° and due
     * east gives 90°.
     */
    private fun bearingDegBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dNorth = (lat2 - lat1) * 60.0
        val dEast = (lon2 - lon1) * 60.0 * cos(Math.toRadians((lat1 + lat2) * 0.5)).coerceAtLeast(0.2)
        return (Math.toDegrees(atan2(dEast, dNorth)) + 360.0) % 360.0
    }

    /**
     * Flat-earth distance in nm, suited to the tens of miles used here.
     */
    private fun distanceNmBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dNorth = (lat2 - lat1) * 60.0
        val dEast = (lon2 - lon1) * 60.0 * cos(Math.toRadians((lat1 + lat2) * 0.5)).coerceAtLeast(0.2)
        return hypot(dEast, dNorth)
    }

    /**
     * Runway slab geometry: heading in degrees, and length and width in nautical miles.
     */
    private data class Runway3D(
        val code: String,
        val name: String,
        val rwyLabel: String,
        val lat: Double,
        val lon: Double,
        val elevationFeet: Double,
        val headingDeg: Double,
        val lengthNm: Double,
        val widthNm: Double,
    )

    /**
     * Sigmas are widths in degrees used only by the analytic elevation model; found local peaks
     * get a fixed 0.05.
     */
    data class TerrainPeak(
        val name: String,
        val lat: Double,
        val lon: Double,
        val peakFeet: Double,
        val sigmaLat: Double,
        val sigmaLon: Double,
    )
}
