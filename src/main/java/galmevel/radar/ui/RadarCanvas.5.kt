package galmevel.radar.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import galmevel.radar.domain.AirframeSilhouette
import galmevel.radar.domain.EnrichedAircraft
import galmevel.radar.domain.InterestReason
import galmevel.radar.domain.RarityTier

private val AcousticEmerald = Color(0xFF10B981)
private val TacticalCyan = Color(0xFF00F0FF)
private val MilitaryAmber = Color(0xFFFFB800)
private val EmergencyCrimson = Color(0xFFFF2E54)
private val MythicGold = Color(0xFFFFD166)
private val EpicPurple = Color(0xFFC084FC)

/**
 * Draws a marker at the ghost position, tied to the live position by a dashed line. Drawing the
 * line first lets the rings cover its end.
 */
private fun DrawScope.drawSoundGhost(
    ghostOffset: Offset,
    liveOffset: Offset,
    isSelected: Boolean
) {
    // A selected ghost is drawn more opaque so it stands out among the others.
    val glowAlpha = if (isSelected) 0.9f else 0.65f
    val ghostColor = AcousticEmerald.copy(alpha = glowAlpha)

    // The dash pattern is 6 px on and 6 px off, starting at phase 0.
    drawLine(
        color = ghostColor,
        start = ghostOffset,
        end = liveOffset,
        strokeWidth = 1.8f,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
    )

    // This copy replaces glowAlpha, so the outer halo has the same faintness whether or not the
    // ghost is selected.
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

/**
 * Every outline is mirror-symmetric about x = 0, with the nose at negative y.
 */
private fun DrawScope.drawAircraftSilhouette(
    center: Offset,
    headingDeg: Float,
    silhouette: AirframeSilhouette,
    color: Color,
    scale: Float,
    rotorSpinDeg: Float,
    isUnderway: Boolean = true
) {
    // Order matters: translate first so rotate and scale pivot on the marker centre, not the
    // canvas origin. Shapes are drawn nose-up around (0, 0), so a heading of 0 points the nose at
    // the top of the screen.
    withTransform({
        translate(center.x, center.y)
        rotate(headingDeg, Offset.Zero)
        // Uniform scale about the origin resizes the icon without moving its centre. With scale
        // 1.5 the bow at y = -13.5 lands 20.25 px above the centre.
        scale(scale, scale, Offset.Zero)
    }) {
        when (silhouette) {
            AirframeSilhouette.MARITIME_VESSEL -> {
                // Wakes are drawn before the hull so the hull covers the point where they meet at
                // (0, -9).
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
                // Stroking after the fill keeps the outline visible on top of the fill colour.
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
                
                // This nested rotation stacks on the heading, so the rotor cross spins relative to
                // the body. It is drawn after the body so the blades sit on top.
                withTransform({
                    rotate(rotorSpinDeg, Offset.Zero)
                }) {
                    drawLine(color, Offset(-11f, 0f), Offset(11f, 0f), strokeWidth = 1.8f)
                    drawLine(color, Offset(0f, -11f), Offset(0f, 11f), strokeWidth = 1.8f)
                }
            }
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
            // These three airframes share one straight-wing outline.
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
                // This is the outline for every silhouette not listed above.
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

fun resolveAircraftColor(item: EnrichedAircraft): Color {
    // The vessel check runs before every other rule, so a ship takes its type-code colour even
    // with an emergency squawk. A vessel is detected by either the raw flag or the silhouette.
    if (item.raw.isMaritimeVessel() || item.species.silhouette == AirframeSilhouette.MARITIME_VESSEL) {
        val code = item.species.typeCode
        return when (code) {
            "TUG", "USCG" -> Color(0xFFFBBF24) // Amber
            "CARG", "TANK" -> Color(0xFF2DD4BF) // Teal
            "CRUZ" -> Color(0xFF38BDF8) // Sky blue
            else -> Color(0xFF00E5FF)
        }
    }
    // The first match wins: emergency, then military, rescue or LADD_PIA_GHOST, then rarity, then
    // acoustic range. For example, an EPIC military aircraft is drawn amber, not purple.
    return when {
        item.interest.reasons.contains(InterestReason.EMERGENCY_SQUAWK) -> EmergencyCrimson
        item.interest.reasons.contains(InterestReason.UNFILTERED_MILITARY) ||
            item.interest.reasons.contains(InterestReason.COAST_GUARD_RESCUE) ||
            item.interest.reasons.contains(InterestReason.LADD_PIA_GHOST) -> MilitaryAmber
        item.species.rarity == RarityTier.MYTHIC || item.species.rarity == RarityTier.LEGENDARY -> MythicGold
        item.species.rarity == RarityTier.EPIC -> EpicPurple
        // Acoustic range ranks last among the colour rules, so it only tints aircraft with no
        // higher-priority reason.
        item.acoustic.isWithinAcousticHorizon() -> AcousticEmerald
        else -> TacticalCyan
    }
}
