package galmevel.radar.ui

import androidx.compose.ui.geometry.Offset
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.tan

class PilotPovRenderer {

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
         * Floored at 0.2 (about 78.5° latitude) so east offsets never shrink toward zero near the
         * poles; above that latitude they are overstated.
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
         * Pinhole focal length: width 1080 with a 90° field gives 540 / tan(45°) = 540 px.
         */
        val focalLengthPx = (screenWidth * 0.5f) / tan(Math.toRadians(fovHorizontalDeg * 0.5)).toFloat()

        fun project(targetLat: Double, targetLon: Double, targetAltFeet: Double, exaggerateTerrain: Boolean = false): ProjectedPoint? {
            val dNorthNm = (targetLat - lat) * 60.0
            val dEastNm = (targetLon - lon) * 60.0 * cosLat
            // Only positive altitudes are scaled; sea level and below are unchanged.
            val renderedTargetAlt = if (exaggerateTerrain && targetAltFeet > 0.0) targetAltFeet * 1.85 else targetAltFeet
            // 6076.1155 ft per nautical mile, matching the 60 nm per degree of latitude above.
            val dUpNm = (renderedTargetAlt - altFeet) / 6076.1155

            val xYaw = cosYaw * dEastNm - sinYaw * dNorthNm
            val zYaw = sinYaw * dEastNm + cosYaw * dNorthNm
            val yYaw = dUpNm
            // Points behind the camera or within 0.04 nm (about 243 ft) ahead are dropped before
            // any division by depth.
            if (zYaw < 0.04) return null

            val zPitch = cosPitch * zYaw + sinPitch * yYaw
            val yPitch = cosPitch * yYaw - sinPitch * zYaw
            if (zPitch < 0.04) return null

            // Horizontal spread divides by level forward depth rather than pitched depth, so
            // pitching does not squeeze targets sideways; the floor keeps the divisor off zero.
            val horizDepth = (cosPitch * zYaw).coerceAtLeast(0.04)
            val u = xYaw / horizDepth
            val v = yPitch / zPitch

            val xCam = cosRoll * u + sinRoll * v
            val yCam = cosRoll * v - sinRoll * u

            val screenX = (screenWidth * 0.5f) + (xCam.toFloat() * focalLengthPx)
            // Screen y grows downward, so upward offsets are subtracted.
            val screenY = horizonCenterY - (yCam.toFloat() * focalLengthPx)
            val groundRangeNm = hypot(dEastNm, dNorthNm)
            // depthNm is the level forward distance before pitch, not the pitched depth used for
            // y.
            return ProjectedPoint(screenX, screenY, zYaw, groundRangeNm)
        }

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

    data class ProjectedPoint(
        val x: Float,
        val y: Float,
        val depthNm: Double,
        val groundRangeNm: Double,
    )

    private data class ProjectedCloudCell(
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
         * Clamping to 254 keeps x0+1 and y0+1 inside a 256-row image; coordinates past the edge
         * extrapolate, hence the 0..255 clamps below.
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
        val r = ((r00 + (r10 - r00) * fx) + ((r01 + (r11 - r01) * fx) - (r00 + (r10 - r00) * fx)) * fy).toInt().coerceIn(0, 255)
        val g = ((g00 + (g10 - g00) * fx) + ((g01 + (g11 - g01) * fx) - (g00 + (g10 - g00) * fx)) * fy).toInt().coerceIn(0, 255)
        val b = ((b00 + (b10 - b00) * fx) + ((b01 + (b11 - b01) * fx) - (b00 + (b10 - b00) * fx)) * fy).toInt().coerceIn(0, 255)
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    private fun bearingDegBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dNorth = (lat2 - lat1) * 60.0
        val dEast = (lon2 - lon1) * 60.0 * cos(Math.toRadians((lat1 + lat2) * 0.5)).coerceAtLeast(0.2)
        // Adding 360 before the modulo maps atan2's -180..180 onto 0..360, clockwise from north.
        return (Math.toDegrees(atan2(dEast, dNorth)) + 360.0) % 360.0
    }

    private fun distanceNmBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dNorth = (lat2 - lat1) * 60.0
        val dEast = (lon2 - lon1) * 60.0 * cos(Math.toRadians((lat1 + lat2) * 0.5)).coerceAtLeast(0.2)
        return hypot(dEast, dNorth)
    }
}
