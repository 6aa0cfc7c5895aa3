package galmevel.radar.ui

import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import galmevel.radar.domain.AcousticPhysics
import galmevel.radar.domain.AirframeSilhouette
import galmevel.radar.domain.EnrichedAircraft

class PilotPovRenderer {

    // ══════════════════════════════════════════════════════════════════════════
    // 🎨 CYBERNETIC COCKPIT HUD PALETTE CONSTANTS
    // ══════════════════════════════════════════════════════════════════════════
    private val HudCyan = Color(0xFF00F0FF)
    private val HudAmber = Color(0xFFFFB800)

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
        // This is a copy, so changing its size and colour leaves the caller's labelPaint
        // untouched.
        val clusterPaint = Paint(labelPaint).apply {
            textSize = 19.0f
            color = android.graphics.Color.argb(248, 86, 240, 255)
        }

        aircraftList.forEach { target ->
            if (target.raw.hex.equals(ownAircraft.raw.hex, ignoreCase = true)) return@forEach

            // The position is extrapolated from the last poll, so targets keep moving between
            // updates.
            val (tLat, tLon) = AcousticPhysics.deadReckonPosition(target.raw, elapsedSecondsSincePoll)
            val isMaritime = target.raw.isMaritimeVessel || target.species.silhouette == AirframeSilhouette.MARITIME_VESSEL

            if (isMaritime) {
                // ── 🚢 REALISTIC 3D PROJECTED ENGINEERED CARGO/ENGINEERING HULLS ──
                val centerPt = cam.project(tLat, tLon, 22.0, false) ?: return@forEach
                if (centerPt.groundRangeNm > 34.0 || centerPt.groundRangeNm < 0.03) return@forEach
                if (centerPt.x !in 20f..(size.width - 20f)) return@forEach
                if (centerPt.y !in (cam.horizonCenterY - 32f)..(size.height - 90f)) return@forEach

                // A missing track defaults to 90°, so the hull points east.
                val headingRad = Math.toRadians(target.raw.trackDeg ?: 90.0)
                val lengthNm = when (target.species.typeCode) {
                    "CARG", "TANK", "CRUZ" -> 0.16
                    else -> 0.09
                }

                // Clamping the cosine at 0.2 keeps the east-west offset finite near the poles.
                // Dividing by 60 turns nautical miles into degrees of latitude. For example, a
                // 0.16 NM hull heading 90° at 60°N gives dLat 0 and dLon = 0.08 / (60 × 0.5) ≈
                // 0.0027°.
                val cosLat = cos(Math.toRadians(tLat)).coerceAtLeast(0.2)
                val dLat = (lengthNm * 0.5 * cos(headingRad)) / 60.0
                val dLon = (lengthNm * 0.5 * sin(headingRad)) / (60.0 * cosLat)

                val bowPt = cam.project(tLat + dLat, tLon + dLon, 8.0, false)
                val sternPt = cam.project(tLat - dLat, tLon - dLon, 8.0, false)

                // The wake is drawn only for vessels moving at 1 kt or more whose stern point
                // projects.
                if (target.raw.groundSpeedKnots >= 1.0 && sternPt != null) {
                    // The wake runs 2.2 hull lengths astern, capped at 0.35 NM. That gives 0.35 NM
                    // for CARG/TANK/CRUZ (0.352 capped) and 0.198 NM for the rest.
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

                // Hull width shrinks with depth. The depth floor of 0.8 caps the raw width at
                // 22.5, which is then clamped to 6–22 px. At a depth of 3 NM the width is 6.
                val boatWidthW = (18.0f / centerPt.depthNm.toFloat().coerceAtLeast(0.8f)).coerceIn(6f, 22f)
                // This is the hull's on-screen height, not its heading length: 48% of the width,
                // never below 3.5 px.
                val boatLengthL = (boatWidthW * 0.48f).coerceAtLeast(3.5f)

                // If the bow or stern does not project, the hull falls back to a flat shape
                // spanning one width either side of the centre.
                val bX = bowPt?.x ?: (centerPt.x + boatWidthW)
                val bY = bowPt?.y ?: centerPt.y
                val sX = sternPt?.x ?: (centerPt.x - boatWidthW)
                val sY = sternPt?.y ?: centerPt.y

                val hullPath = Path().apply {
                    moveTo(bX, bY - 0.6f * boatLengthL)
                    lineTo(centerPt.x + boatWidthW * 0.5f, centerPt.y - boatLengthL)
                    lineTo(sX, sY - 0.7f * boatLengthL)
                    lineTo(sX, sY + 0.4f * boatLengthL)
                    lineTo(bX, bY + 0.4f * boatLengthL)
                    close()
                }
                drawPath(hullPath, Color(0xFF143654)) // Tech Hull
                drawPath(hullPath, Color(0xFF00E5FF), style = Stroke(width = 1.6f)) // Border

                // White bridge/superstructure block above the hull centre
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.92f),
                    topLeft = Offset(centerPt.x - 0.42f * boatWidthW, centerPt.y - 1.45f * boatLengthL),
                    size = Size(0.84f * boatWidthW, 0.85f * boatLengthL),
                    cornerRadius = CornerRadius(2f, 2f)
                )

                val vesSpeeds = "${target.raw.groundSpeedKnots.roundToInt()}KT"
                // Locale.US keeps the decimal separator a dot on every device locale.
                val distNm = String.format(Locale.US, "%.1fNM", centerPt.groundRangeNm)
                val vLabel = "\u2693 ${target.displayTitle} · $vesSpeeds · $distNm"

                val textW = clusterPaint.measureText(vLabel) + 14f
                val boxRect = RectF(
                    centerPt.x - textW * 0.5f,
                    centerPt.y - boatLengthL - 34f,
                    centerPt.x + textW * 0.5f,
                    centerPt.y - boatLengthL - 34f + 26f
                )

                if (boxRect.left > 12f && boxRect.right < size.width - 12f) {
                    // Placement is first come, first served. placedHudRects is shared, so earlier
                    // targets in the list keep their spot, and an overlapping label is skipped
                    // rather than moved.
                    if (placedHudRects.none { RectF.intersects(it, boxRect) }) {
                        placedHudRects.add(boxRect)

                        drawLine(
                            color = Color(0xFF00E5FF).copy(alpha = 0.75f),
                            start = Offset(centerPt.x, centerPt.y - boatLengthL),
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

                        drawContext.canvas.nativeCanvas.drawText(vLabel, boxRect.left + 7f, boxRect.top + 19.0f, clusterPaint)
                    }
                }
                // This stops vessels from also being drawn as aircraft.
                return@forEach
            }

            // ── 🛰️ HIGH-FIDELITY REALISTIC TACTICAL AIRCRAFT TARGETS ──
            val tAlt = target.raw.altBaroFeet.coerceAtLeast(80.0) * 1.35
            val tPt = cam.project(tLat, tLon, tAlt, false) ?: return@forEach

            if (tPt.groundRangeNm > 40.0 || tPt.x !in 30f..(size.width - 30f) || tPt.y !in 100f..(size.height - 150f)) return@forEach

            // Relative altitude is shown in hundreds of feet. For example, +2,430 ft shows as
            // "+24" and −370 ft as "-4". Level traffic shows as "+0".
            val relAltFeetRounded = ((target.raw.altBaroFeet - ownAltFeet) / 100.0).roundToInt()
            val relFlightLevelStr = if (relAltFeetRounded >= 0) "+$relAltFeetRounded" else "$relAltFeetRounded"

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

            // Only the right edge is checked: the badge starts 14 px right of a point already at
            // least 30 px from the left edge.
            if (badgeRect.right < size.width - 12f && placedHudRects.none { RectF.intersects(it, badgeRect) }) {
                placedHudRects.add(badgeRect)
                drawRoundRect(Color(0xD8040E1A), Offset(badgeRect.left, badgeRect.top), Size(bw, bh), CornerRadius(6f, 6f))
                drawContext.canvas.nativeCanvas.drawText(callsignBadge, badgeRect.left + 7f, badgeRect.top + 20f, labelPaint)
            }
        }
    }
}
