package galmevel.radar.ui

import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import galmevel.radar.data.AirportMetar
import galmevel.radar.data.AviationWeatherSnapshot
import galmevel.radar.domain.AcousticPhysics
import galmevel.radar.domain.EnrichedAircraft
import galmevel.radar.domain.EnthusiastAvionicsTelemetry

class PilotPovRenderer {
    private val HudNeonGreen = Color(0xFF00FF9D)
    private val HudCyan = Color(0xFF00F0FF)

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

        val hdgRad = Math.toRadians(trueHeadingDeg)
        // One nautical mile is 1/60° of latitude, and longitude degrees shrink by cos(latitude).
        // At heading 90° the forward step is 0 in latitude and 1/(60·cosLat) in longitude.
        val fwdLatPerNm = cos(hdgRad) / 60.0
        val fwdLonPerNm = sin(hdgRad) / (cam.cosLat * 60.0)
        // The right vector is the forward vector turned 90° clockwise, so it spans the gate's
        // width.
        val rightLatPerNm = -sin(hdgRad) / 60.0
        val rightLonPerNm = cos(hdgRad) / (cam.cosLat * 60.0)

        val gammaRad = Math.toRadians(flightPathGammaDeg.coerceIn(-10.0, 12.0))

        // 150 kt gives one gate cycle per second. The clamp keeps the march visible when slow and
        // readable when fast.
        val cycleRate = (gsKnots / 150.0).coerceIn(0.6, 2.1)
        val cycleFrac = (nowSeconds * cycleRate) % 1.0
        val gateCount = 4

        // Animated chevron gates marching along the flight path, drawn far to near
        for (i in (gateCount - 1) downTo 0) {
            // u runs from just above 0 to 1 as cycleFrac advances. At cycleFrac 0, gate 3 sits at
            // 1.6 NM and gate 0 at 0.52 NM; the nearest gate reaches 0.16 NM before wrapping.
            val u = (i + 1.0 - cycleFrac) / gateCount
            val dNm = 0.16 + u * 1.44

            val gateAltFt = cam.altFeet + dNm * 6076.1155 * Math.tan(Math.toRadians(cam.pitchDeg)) - 260.0 + (dNm * 6076.1155) * sin(gammaRad) * 0.12

            val gateHalfWidthNm = 0.075
            val cLat = cam.lat + dNm * fwdLatPerNm
            val cLon = cam.lon + dNm * fwdLonPerNm

            // The tip is 0.08 NM beyond the gate centre, so each chevron points along the track.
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

            // A gate is drawn only when all three vertices project; a partial chevron is never
            // drawn.
            if (pTip != null && pLeft != null && pRight != null) {
                // sin(πu) is 0 at both ends and 1 at u = 0.5, so gates fade in far away and fade
                // out close by.
                val envelope = sin(PI * u).toFloat().coerceIn(0f, 1f)
                val alpha = (0.14f + 0.52f * envelope).coerceIn(0.08f, 0.66f)
                // Nearer gates are thicker: u = 1 gives 1.6 px and u = 0 gives 4.0 px.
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

                // Post height is 4 px at the far end (1.4 clamped up) and 14 px close in (15.4
                // clamped down).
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
        // Adding 540 before the modulo wraps differences down to −540° into [−180, 180). For
        // example, camera 10° against heading 350° gives +20°, which moves the nose 90 px left.
        val noseShiftX = (-yawOffsetDeg.toFloat() * 4.5f).coerceIn(-w * 0.25f, w * 0.25f)

        val cx = w * 0.5f + noseShiftX
        val bottomBarHeight = if (isPortrait) h * 0.215f else h * 0.180f
        // The dashboard never rises above 65% of the height.
        val dashboardYBase = (h - bottomBarHeight).coerceAtLeast(h * 0.65f)
        val dashboardYTop = dashboardYBase
        val dashboardYCrest = dashboardYTop - (if (isPortrait) 54f else 38f)

        val quarterW = w * 0.34f
        val halfBaseW = w * 0.48f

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
        drawLine(
            color = Color(0xAA0A1929),
            start = Offset(cx + quarterW, dashboardYCrest + 10f),
            end = Offset((cx + halfBaseW * 1.05f).coerceAtMost(w), 0f),
            strokeWidth = 8f
        )

        drawLine(
            color = HudNeonGreen,
            start = Offset(cx, dashboardYCrest - 8f),
            end = Offset(cx, dashboardYCrest + 8f),
            strokeWidth = 2.8f
        )

        // Folds negative and rounded-up headings into 0–359; for example, 359.6 becomes 0.
        val hdgInt = ((cam.headingDeg.roundToInt() % 360) + 360) % 360
        val cardinal = AcousticPhysics.bearingToCardinal(cam.headingDeg)
        val gsInt = gsKnots.roundToInt()
        // Locale.US keeps ASCII digits whatever the device locale.
        val browLabel = String.format(Locale.US, "HDG %03d° %-3s · %d KT", hdgInt, cardinal, gsInt)

        // Works on a copy so the shared labelPaint keeps its size and colour.
        val browPaint = Paint(labelPaint).apply {
            textSize = if (isPortrait) 20f else 18f
            color = android.graphics.Color.argb(240, 0, 255, 157)
        }
        val tw = browPaint.measureText(browLabel)
        drawContext.canvas.nativeCanvas.drawText(browLabel, cx - tw * 0.5f, dashboardYCrest + (if (isPortrait) 32f else 25f), browPaint)
    }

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
            // Counter-rotating by the bank keeps the wings level with the real horizon. The pivot
            // is zero because the origin is already at the reticle.
            rotate(-trueBankDeg.toFloat(), pivot = Offset.Zero)
        }) {
            // The ±30 px gap leaves room for the reticle circle and its 24 px arms.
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
}
