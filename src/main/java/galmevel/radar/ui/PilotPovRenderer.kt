package galmevel.radar.ui

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import androidx.compose.ui.graphics.Color
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import galmevel.radar.data.MapTileClient
import galmevel.radar.domain.ObserverLocation

object PilotPovRenderer {
    private const val TERRAIN_VERTICAL_EXAGGERATION = 1.85

    // Reusable raycast bitmap buffers
    private var cachedRaycastBitmap: Bitmap? = null
    private var cachedRaycastH: Int = 0
    private var cachedRaycastW: Int = 0
    private var raycastBitmapPaint: Paint? = null
    private var raycastDstRect: RectF? = null
    private var raycastSrcRect: Rect? = null
    private var cachedRaycastPixels = IntArray(0)

    // HUD colors
    private val HudNeonGreen = Color(0xFF00FF9D)
    private val HudCyan = Color(0xFF00F0FF)
    private val HudGold = Color(0xFFFFD166)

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

    fun sampleTerrainElevationFeet(lat: Double, lon: Double): Double {
        val realDemFeet = MapTileClient.sampleRealTerrainElevationFeet(lat, lon)
        // A null DEM sample falls back to the analytical model. Real samples are capped at 29,032
        // ft.
        if (realDemFeet != null) {
            // Elevations at or below 1.5 ft are flattened to sea level.
            return if (realDemFeet <= 1.5) 0.0 else realDemFeet.coerceAtMost(29_032.0)
        }
        return sampleAnalyticalCaribbeanElevationFeet(lat, lon)
    }

    fun sampleAnalyticalCaribbeanElevationFeet(lat: Double, lon: Double): Double {
        // 1. Get shape membership (is this land, or ocean?)
        val prLatCenter = 18.225
        val prLonCenter = -66.420
        val prNormLat = (lat - prLatCenter) / 0.255
        val prNormLon = (lon - prLonCenter) / 0.840
        
        val coastWave = sin((lon + 66.5) * 14.0) * 0.06 + cos((lat - 18.2) * 22.0) * 0.04
        val prMask = (prNormLat * prNormLat * prNormLat * prNormLat) +
                     (prNormLon * prNormLon * prNormLon * prNormLon * 0.85) + coastWave
        
        val inPrMain = prMask <= 1.05 && lat in 17.92..18.51 && lon in -67.27..-65.56
        val vqsLat = (lat - 18.128) / 0.036
        val vqsLon = (lon - (-65.425)) / 0.145
        val inVieques = vqsLat * vqsLat + vqsLon * vqsLon <= 1.0
        val cpxLat = (lat - 18.312) / 0.030
        val cpxLon = (lon - (-65.292)) / 0.052
        val inCulebra = cpxLat * cpxLat + cpxLon * cpxLon <= 1.0
        val sttLat = (lat - 18.342) / 0.034
        val sttLon = (lon - (-64.945)) / 0.095
        val inStThomas = sttLat * sttLat + sttLon * sttLon <= 1.0

        // Ocean returns before any peak is added, so Gaussian tails never raise the sea above 0.
        if (!inPrMain && !inVieques && !inCulebra && !inStThomas) return 0.0

        // 2. Baseline elevation per island, rising toward its interior
        var elev = when {
            inPrMain -> {
                // The inland factor is 0 where the mask reaches 1.05 and 1 where it falls to 0.05
                // or below, so the baseline runs from 35 to 455 ft.
                val inlandFactor = (1.05 - prMask).coerceIn(0.0, 1.0)
                35.0 + 420.0 * inlandFactor
            }
            inVieques -> {
                val inland = (1.0 - (vqsLat * vqsLat + vqsLon * vqsLon)).coerceIn(0.0, 1.0)
                25.0 + 140.0 * inland
            }
            inCulebra -> {
                val inland = (1.0 - (cpxLat * cpxLat + cpxLon * cpxLon)).coerceIn(0.0, 1.0)
                25.0 + 120.0 * inland
            }
            else -> 30.0
        }

        // 3. Add Gaussian peak contributions for nearby summits
        for (peak in CARIBBEAN_PEAKS) {
            val dLat = (lat - peak.lat) / peak.sigmaLat
            val dLon = (lon - peak.lon) / peak.sigmaLon
            val r2 = dLat * dLat + dLon * dLon
            // Peaks beyond r2 = 10 are skipped. There exp(-5) ≈ 0.0067, so each skipped peak adds
            // under 1% of its height.
            if (r2 < 10.0) {
                val addedElevation = peak.peakFeet * exp(-0.5 * r2)
                elev += addedElevation
            }
        }

        // The cap equals the tallest curated peak, so overlapping peaks cannot exceed it.
        return elev.coerceAtMost(4_390.0)
    }

    internal fun findHighestLocalTerrainPeak(centerLat: Double, centerLon: Double): TerrainPeak {
        // The floor of 0.2 keeps the longitude step from growing without bound at high latitudes.
        val cosLat = cos(Math.toRadians(centerLat)).coerceAtLeast(0.2)
        var bestLat = centerLat + 0.08
        var bestLon = centerLon
        // Starting at -1 lets the first candidate always replace the default, since sampled
        // elevations are never negative.
        var bestElevFt = -1.0
        var bestName = "LOCAL SUMMIT"

        // Search curated peaks within 45 nautical miles
        for (p in CARIBBEAN_PEAKS) {
            val dist = distanceNmBetween(centerLat, centerLon, p.lat, p.lon)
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
                // A 6 nm step is 0.1° of latitude. The longitude step is widened by 1/cosLat,
                // about 0.105° near 18.2°N.
                val sLat = centerLat + (r * 6.0 / 60.0)
                val sLon = centerLon + (c * 6.0 / (60.0 * cosLat))
                val elevFt = sampleTerrainElevationFeet(sLat, sLon)
                if (elevFt > bestElevFt) {
                    bestElevFt = elevFt
                    bestLat = sLat
                    bestLon = sLon
                    // Takes the first curated peak in list order within 6 nm of the sample point.
                    val nearNamed = CARIBBEAN_PEAKS.find { p ->
                        distanceNmBetween(sLat, sLon, p.lat, p.lon) < 6.0
                    }
                    bestName = nearNamed?.name ?: "HIGHEST PEAK"
                }
            }
        }
        // The height is floored at 150 ft. The sigmas are fixed at 0.05 because only the position
        // and height are used here.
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

        val (baseHeadingDeg, basePitchDeg) = when (mode) {
            PilotCameraMode.NOSE_AHEAD -> Pair(trueHeadingDeg, cockpitForwardPitch)
            PilotCameraMode.LOOK_AT_OBSERVER -> {
                val targetBrg = bearingDegBetween(aircraftLat, aircraftLon, observer.lat, observer.lon)
                // Distance is floored at 0.2 nm so the dip stays defined when the aircraft is
                // nearly overhead.
                val distNm = distanceNmBetween(aircraftLat, aircraftLon, observer.lat, observer.lon).coerceAtLeast(0.2)
                // The altitude is converted to nautical miles so both atan2 arguments share a
                // unit. The angle is clamped before negation, so the pitch lands in -32..-3.
                // Example: 3,000 ft at 2 nm gives atan2(0.494, 2) ≈ 13.9°, so the pitch is -13.9°.
                val targetDip = -Math.toDegrees(atan2(aircraftAltFeet / 6076.1155, distNm)).coerceIn(3.0, 32.0)
                Pair(targetBrg, targetDip)
            }
            PilotCameraMode.LOOK_AT_ISLAND -> {
                val island = findHighestLocalTerrainPeak(aircraftLat, aircraftLon)
                val targetBrg = bearingDegBetween(aircraftLat, aircraftLon, island.lat, island.lon)
                val distNm = distanceNmBetween(aircraftLat, aircraftLon, island.lat, island.lon).coerceAtLeast(1.0)
                // Aims at 45% of the peak height, with the height difference floored at 300 ft.
                // The resulting pitch stays in -22..-2.
                val targetDip = -Math.toDegrees(atan2((aircraftAltFeet - island.peakFeet * 0.45).coerceAtLeast(300.0) / 6076.1155, distNm)).coerceIn(2.0, 22.0)
                Pair(targetBrg, targetDip)
            }
            PilotCameraMode.AUTO_SMART -> {
                val island = findHighestLocalTerrainPeak(aircraftLat, aircraftLon)
                // The midpoint is a plain average of coordinates, which is adequate over the short
                // distances covered here.
                val blendedLat = (observer.lat + island.lat) * 0.5
                val blendedLon = (observer.lon + island.lon) * 0.5
                val targetBrg = bearingDegBetween(aircraftLat, aircraftLon, blendedLat, blendedLon)
                // Wraps the bearing difference into -180..180 so the shorter turn wins. Example:
                // target 10°, heading 350° gives (-340 + 540) % 360 - 180 = 20°.
                val deltaBearing = ((targetBrg - trueHeadingDeg) % 360.0 + 540.0) % 360.0 - 180.0
                
                // Within ±55° of the heading, yaw toward the target, limited to ±28°
                val dampenedYaw = if (Math.abs(deltaBearing) <= 55.0) {
                    val cleanClamp = deltaBearing.coerceIn(-28.0, 28.0)
                    (trueHeadingDeg + cleanClamp + 360.0) % 360.0
                } else {
                    // Targets outside ±55° are ignored and the camera holds the true heading.
                    trueHeadingDeg
                }
                Pair(dampenedYaw, cockpitForwardPitch)
            }
        }

        // Adding 3600 keeps the sum positive before the modulo, because Kotlin's % keeps the sign
        // of the dividend. Example: base 10°, yaw offset -30° gives 3580 % 360 = 340°.
        val headingFinal = (lookYawOffsetDeg + baseHeadingDeg + 3600.0) % 360.0
        // The final pitch is always kept within -45..35 after the look offset is applied.
        val pitchFinal = (basePitchDeg + lookPitchOffsetDeg).coerceIn(-45.0, 35.0)
        return Pair(headingFinal, pitchFinal)
    }

    private val HudAmber = Color(0xFFFFB800)
    private val HudCrimson = Color(0xFFFF2E54)
    private val HudMagenta = Color(0xFFFF47DA)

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
}
