package galmevel.radar.ui

import android.graphics.Paint
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import galmevel.radar.domain.EnrichedAircraft

object PilotPovRenderer {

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
        // 4.5 px of sideways shift per degree of yaw, clamped to 22% of the width. With w = 1080,
        // a relYaw of 10° gives -45 px, while 90° would give -405 px and is held at -237.6 px.
        val offsetPx = (-relYaw.toFloat() * 4.5f).coerceIn(-w * 0.22f, w * 0.22f)
        val cx = w * 0.5f + offsetPx

        // These are fractions of the height and must stay ordered tip < gunnel < floor, so the
        // hull widens toward the viewer.
        val prowTipY      = h * 0.67f
        val gunnelY       = h * 0.74f
        val pilotFloorY   = h * 0.86f

        val gunnelHalfW      = w * 0.28f
        val pilotFloorHalfW  = w * 0.46f

        val outerShoulderColor = Color(0xEA0E2236)
        val innerPocketColor   = Color(0xF0173652)
        val windowFrameColor   = Color(0xFF00E5FF)
        val cabinColor         = Color(0xFFE2E8F0)

        // The wave slivers are drawn before the hull so the hull covers their inner edge. Only the
        // part reaching past the hull edge (scaled 1.18/1.12) stays visible.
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

        val prowShellPath = Path().apply {
            moveTo(cx, prowTipY)
            lineTo(cx + gunnelHalfW, gunnelY)
            lineTo(cx + pilotFloorHalfW, pilotFloorY)
            lineTo(cx - pilotFloorHalfW, pilotFloorY)
            lineTo(cx - gunnelHalfW, gunnelY)
            close()
        }
        // The fill goes first and the outline over it on the same path, so the stroke is not
        // hidden.
        drawPath(prowShellPath, outerShoulderColor)
        drawPath(prowShellPath, windowFrameColor, style = Stroke(width = 3f))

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

        // Hatch height is 48% of the gunnel-to-floor gap, which is 0.12h * 0.48 ≈ 0.058h. The two
        // hatches sit 10 px either side of the centre line.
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

        // The mast is drawn after the hull so it overlaps it. It starts 8 px below the prow tip
        // and rises 58 px above it.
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

        // The faint wide halo is drawn first, then the opaque core on top.
        drawCircle(color = Color(0x44FFF3B0), radius = 12f, center = Offset(cx, mastTopY))
        drawCircle(color = Color(0xFFFFF3B0), radius = 5f,  center = Offset(cx, mastTopY))

        val portGlowX  = cx - gunnelHalfW
        val stbdGlowX  = cx + gunnelHalfW
        val glowY      = gunnelY

        // Red is on the left gunnel corner and green on the right, matching port and starboard
        // when looking forward.
        drawCircle(color = Color(0x55FF3B5C), radius = 14f, center = Offset(portGlowX, glowY))
        drawCircle(color = Color(0xFFFF3B5C), radius = 6f,  center = Offset(portGlowX, glowY))
        drawCircle(color = Color(0x5500FF9D), radius = 14f, center = Offset(stbdGlowX, glowY))
        drawCircle(color = Color(0xFF00FF9D), radius = 6f,  center = Offset(stbdGlowX, glowY))
    }

}
