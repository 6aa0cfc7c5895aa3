package galmevel.radar.ui

import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import galmevel.radar.domain.EnrichedAircraft
import galmevel.radar.domain.EnthusiastAvionicsTelemetry

private val MythicGold = Color(0xFFFFD166)

/**
 * Text offsets and stroke widths are fixed pixel values and do not scale with the canvas.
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
    // The half-sizes scale with the canvas but are capped in pixels. A 1200 px wide canvas gives
    // 408, which is capped to 380.
    val hudWidthHalf = min(size.width * 0.34f, 380f)
    val hudHeightHalf = min(size.height * 0.22f, 195f)

    val hudGreen = Color(0xFF00FF9D)

    // Semi-transparent tinted canopy overlay
    drawRect(Color(0xAA020912))

    // Main Heads-Up Display Glass Frame (Bezel rails on the sides)
    // Left rail with caps
    drawLine(hudGreen.copy(alpha = 0.85f), Offset(cx - hudWidthHalf, horizonY - hudHeightHalf), Offset(cx - hudWidthHalf, horizonY + hudHeightHalf), strokeWidth = 2.5f)
    drawLine(hudGreen.copy(alpha = 0.85f), Offset(cx - hudWidthHalf, horizonY - hudHeightHalf), Offset(cx - hudWidthHalf + 18f, horizonY - hudHeightHalf), strokeWidth = 2.5f)
    drawLine(hudGreen.copy(alpha = 0.85f), Offset(cx - hudWidthHalf, horizonY + hudHeightHalf), Offset(cx - hudWidthHalf + 18f, horizonY + hudHeightHalf), strokeWidth = 2.5f)

    // Right rail with caps
    drawLine(hudGreen.copy(alpha = 0.85f), Offset(cx + hudWidthHalf, horizonY - hudHeightHalf), Offset(cx + hudWidthHalf, horizonY + hudHeightHalf), strokeWidth = 2.5f)
    drawLine(hudGreen.copy(alpha = 0.85f), Offset(cx + hudWidthHalf - 18f, horizonY - hudHeightHalf), Offset(cx + hudWidthHalf, horizonY - hudHeightHalf), strokeWidth = 2.5f)
    drawLine(hudGreen.copy(alpha = 0.85f), Offset(cx + hudWidthHalf - 18f, horizonY + hudHeightHalf), Offset(cx + hudWidthHalf, horizonY + hudHeightHalf), strokeWidth = 2.5f)

    // Horizon line and pitch ticks, rolled by the bank angle
    withTransform({
        translate(cx, horizonY)
        // The pivot is the translated origin (cx, horizonY). Rotating by the negated bank rolls
        // the horizon opposite to the aircraft.
        rotate(-avionics.bankAngleDeg.toFloat(), Offset.Zero)
    }) {
        // Horizon line, split around the center reticle
        drawLine(hudGreen.copy(alpha = 0.9f), Offset(-hudWidthHalf * 0.72f, 0f), Offset(-30f, 0f), strokeWidth = 2.8f)
        // The ±30 px gap keeps the horizon clear of the reticle wings, which end at ±24 px.
        drawLine(hudGreen.copy(alpha = 0.9f), Offset(30f, 0f), Offset(hudWidthHalf * 0.72f, 0f), strokeWidth = 2.8f)

        // Dive / Climb pitch tick marks inside canopy
        listOf(-10, -5, 5, 10).forEach { deg ->
            val yOff = -deg * 8f
            // Ticks are spaced 8 px per degree, with positive pitch drawn above the horizon (+10°
            // at y = -80). The ±10° ticks are drawn longer.
            val tickWidth = if (abs(deg) == 10) 56f else 36f
            drawLine(hudGreen.copy(alpha = 0.78f), Offset(-tickWidth, yOff), Offset(-14f, yOff), strokeWidth = 2.2f)
            drawLine(hudGreen.copy(alpha = 0.78f), Offset(14f, yOff), Offset(tickWidth, yOff), strokeWidth = 2.2f)
        }
    }

    // Static center reticle (aircraft reference)
    drawLine(hudGreen, Offset(cx - 24f, horizonY), Offset(cx - 8f, horizonY), strokeWidth = 3.2f)
    // The reticle is drawn outside the transform, so it stays level while the horizon rolls.
    drawLine(hudGreen, Offset(cx + 8f, horizonY), Offset(cx + 24f, horizonY), strokeWidth = 3.2f)
    drawCircle(hudGreen, radius = 4.5f, center = Offset(cx, horizonY), style = Stroke(width = 2.4f))

    // Project the user's position (YOU) into the cockpit view from the pilot's relative bearing and look-down angle
    val clampedAz = avionics.pilotRelativeBearingToUserDeg.coerceIn(-75.0, 75.0)
    // Bearings of ±75° map to ±78% of the half-width, and anything wider pins to that edge. With
    // hudWidthHalf 380, a bearing of 37.5° lands at cx + 148.2.
    val projX = cx + ((clampedAz.toFloat() / 75f) * (hudWidthHalf * 0.78f))
    // Look-down is clamped to 4..60 degrees, so the marker always sits below the horizon and never
    // reaches it. With hudHeightHalf 195, 60° puts it 140.4 px below.
    val clampedEl = avionics.pilotLookDownDeg.coerceIn(4, 60)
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
    // This line sits 22 px below the title and 6 px above the top of the rails.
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
