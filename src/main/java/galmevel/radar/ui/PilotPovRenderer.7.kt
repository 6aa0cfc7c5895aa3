package galmevel.radar.ui

import android.graphics.Paint
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import java.util.Locale
import kotlin.math.max
import galmevel.radar.domain.EnrichedAircraft
import galmevel.radar.domain.ObserverLocation

class PilotPovRenderer {

    companion object {
        private val HudGold = Color(0xFFFFD166)
    }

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
        // The base altitude never falls below the sampled terrain, so the marker does not sink
        // under the ground.
        val groundPtX = cam.project(observer.lat, observer.lon, max(observerAltFt, terrainFt), onGround = true)
        // An 80 px margin keeps the marker drawn while its 22 px halo still overlaps the screen
        // edge.
        if (groundPtX == null ||
            groundPtX.x !in -80f..(scope.size.width + 80f) ||
            groundPtX.y !in -80f..(scope.size.height + 80f)
        ) {
            return
        }

        // Full beautiful light-spire extending 650 feet straight into the sky above the viewer!
        val skyPtX = cam.project(observer.lat, observer.lon, max(observerAltFt, terrainFt) + 650.0, onGround = true)
        // If the spire top cannot be projected, only the spire is skipped.
        if (skyPtX != null) {
            scope.drawLine(
                color = HudGold.copy(alpha = 0.85f),
                start = Offset(groundPtX.x, groundPtX.y),
                end = Offset(skyPtX.x, skyPtX.y),
                strokeWidth = 2.8f,
                pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(10f, 6f), 0f),
            )
        }

        // Draw house marker on the ground
        scope.drawCircle(color = HudGold.copy(alpha = 0.32f), radius = 22f, center = Offset(groundPtX.x, groundPtX.y))
        scope.drawCircle(color = HudGold, radius = 13f, center = Offset(groundPtX.x, groundPtX.y), style = Stroke(width = 2.6f))
        scope.drawCircle(color = HudGold, radius = 4.5f, center = Offset(groundPtX.x, groundPtX.y))

        // Locale.US keeps a '.' decimal separator on every device, e.g. 3.14159 becomes "3.1".
        val distNm = String.format(Locale.US, "%.1f", aircraft.acoustic.horizontalDistanceNm)
        val label = "🏠 YOU ($distNm NM)"
        val textWidthT = labelPaint.measureText(label)
        // coerceAtLeast(12f) keeps the upper bound from dropping below 12 on a screen narrower
        // than the label, which would make coerceIn throw.
        val bX = (groundPtX.x - textWidthT / 2f - 8f).coerceIn(12f, (scope.size.width - textWidthT - 28f).coerceAtLeast(12f))
        // The label sits 18 px below the marker, kept between 100 px from the top and 150 px from
        // the bottom; the floor stops the range inverting on short screens.
        val bY = (groundPtX.y + 18f).coerceIn(100f, (scope.size.height - 150f).coerceAtLeast(100f))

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

}
