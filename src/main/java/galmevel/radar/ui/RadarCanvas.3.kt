package galmevel.radar.ui

import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.pow
import kotlin.math.roundToInt
import galmevel.radar.data.MapStyle
import galmevel.radar.data.MapTileClient

val AcousticEmerald = Color(0xFF10B981)
val TacticalCyan = Color(0xFF00F0FF)
val EmergencyCrimson = Color(0xFFFF2E54)
val EpicPurple = Color(0xFFC084FC)

private val CoastlineStroke = Color(0xFF1E4E68)
private val LandFill = Color(0xFF0A1624)
private fun DrawScope.drawSlippyMapTiles(
    mapTileClient: MapTileClient,
    mapStyle: MapStyle,
    cameraLat: Double,
    cameraLon: Double,
    cameraZoom: Double,
    densityScale: Float,
    onTileLoaded: () -> Unit,
) {
    val z = cameraZoom.roundToInt().coerceIn(3, 16)
    // This stretches the integer-zoom tiles to the fractional camera zoom. For example, cameraZoom
    // 5.3 gives z = 5 and a factor of 2^0.3 ≈ 1.23. Outside 3..16 the factor grows beyond √2:
    // cameraZoom 18 gives a factor of 4.
    val zoomFactor = 2.0.pow((cameraZoom - z).toDouble()).toFloat()
    val scale = 256f * densityScale * zoomFactor

    val range = MapTileClient.tileRangeForViewport(
        camLat = cameraLat,
        camLon = cameraLon,
        zoom = z,
        viewWidth = size.width,
        viewHeight = size.height,
        scale = scale,
    )

    val centerScreenX = size.width / 2f
    val centerScreenY = size.height / 2f
    // Equal to densityScale * zoomFactor; it converts 256-unit world offsets into screen pixels.
    val platformScale = scale / 256f

    for (tx in range.minX..range.maxX) {
        for (ty in range.minY..range.maxY) {
            val worldX = tx * 256.0
            val worldY = ty * 256.0

            val screenLeftD = centerScreenX + (worldX - range.centerWorldX) * platformScale
            val screenTopD = centerScreenY + (worldY - range.centerWorldY) * platformScale
            val screenRightD = centerScreenX + (worldX + 256.0 - range.centerWorldX) * platformScale
            val screenBottomD = centerScreenY + (worldY + 256.0 - range.centerWorldY) * platformScale

            // Each edge is rounded separately rather than the size, so neighbouring tiles share
            // the same pixel edge and leave no seams.
            val screenLeft = screenLeftD.roundToInt()
            val screenTop = screenTopD.roundToInt()
            val screenRight = screenRightD.roundToInt()
            val screenBottom = screenBottomD.roundToInt()

            // Keeps the destination at least 1 pixel even when rounding collapses a tile at
            // extreme scales.
            val dstW = (screenRight - screenLeft).coerceAtLeast(1)
            val dstH = (screenBottom - screenTop).coerceAtLeast(1)

            val img = mapTileClient.getOrFetchBaseTile(mapStyle, z, tx, ty, onTileLoaded)
            if (img != null) {
                drawImage(
                    image = img,
                    dstOffset = IntOffset(screenLeft, screenTop),
                    dstSize = IntSize(dstW, dstH),
                )
            } else {
                // Fall back to the matching quarter of the cached parent tile
                var parentZ = z - 1
                // shr 1 floors toward negative infinity, giving the parent index one zoom level
                // up. For example, tx = 5 maps to parent 2, and 5 % 2 = 1 picks its right half.
                var parentTx = tx shr 1
                var parentTy = ty shr 1
                // Only the exact cached parent is used and nothing is fetched. If both the tile
                // and its parent are absent, the cell stays empty for this frame.
                val parentImg = mapTileClient.getCachedBaseTileExact(mapStyle, parentZ, parentTx, parentTy)
                if (parentImg != null) {
                    // Kotlin's % keeps the sign of the dividend, so adding 2 and taking % 2 again
                    // keeps the quadrant index at 0 or 1 for negative indices too. For example, tx
                    // = -3 gives -1, then 1.
                    val subX = ((tx % 2) + 2) % 2
                    val subY = ((ty % 2) + 2) % 2
                    val halfW = parentImg.width / 2
                    val halfH = parentImg.height / 2

                    drawImage(
                        image = parentImg,
                        srcOffset = IntOffset(subX * halfW, subY * halfH),
                        srcSize = IntSize(halfW, halfH),
                        dstOffset = IntOffset(screenLeft, screenTop),
                        dstSize = IntSize(dstW, dstH),
                    )
                }
            }
        }
    }
}

private fun DrawScope.drawWeatherRadarTiles(
    mapTileClient: MapTileClient,
    radarHost: String,
    radarPath: String,
    cameraLat: Double,
    cameraLon: Double,
    cameraZoom: Double,
    densityScale: Float,
    onTileLoaded: () -> Unit,
) {
    // Radar tiles stop at zoom 7, so at cameraZoom 10 they are drawn 2^3 = 8 times larger.
    val z = cameraZoom.roundToInt().coerceIn(3, 7)
    val zoomFactor = 2.0.pow((cameraZoom - z).toDouble()).toFloat()
    val scale = 256f * densityScale * zoomFactor

    val range = MapTileClient.tileRangeForViewport(
        camLat = cameraLat,
        camLon = cameraLon,
        zoom = z,
        viewWidth = size.width,
        viewHeight = size.height,
        scale = scale,
    )

    val centerScreenX = size.width / 2f
    val centerScreenY = size.height / 2f
    val platformScale = scale / 256f

    for (tx in range.minX..range.maxX) {
        for (ty in range.minY..range.maxY) {
            val img = mapTileClient.getOrFetchWeatherTile(radarHost, radarPath, z, tx, ty, onTileLoaded)
            if (img != null) {
                val worldX = tx * 256.0
                val worldY = ty * 256.0

                val screenLeftD = centerScreenX + (worldX - range.centerWorldX) * platformScale
                val screenTopD = centerScreenY + (worldY - range.centerWorldY) * platformScale
                val screenRightD = centerScreenX + (worldX + 256.0 - range.centerWorldX) * platformScale
                val screenBottomD = centerScreenY + (worldY + 256.0 - range.centerWorldY) * platformScale

                val screenLeft = screenLeftD.roundToInt()
                val screenTop = screenTopD.roundToInt()
                val screenRight = screenRightD.roundToInt()
                val screenBottom = screenBottomD.roundToInt()

                val dstW = (screenRight - screenLeft).coerceAtLeast(1)
                val dstH = (screenBottom - screenTop).coerceAtLeast(1)

                drawImage(
                    image = img,
                    dstOffset = IntOffset(screenLeft, screenTop),
                    dstSize = IntSize(dstW, dstH),
                    alpha = 0.55f,
                )
            }
        }
    }
}

private fun DrawScope.drawCoastlinePolygonMercator(
    points: List<Pair<Double, Double>>,
    cameraLat: Double,
    cameraLon: Double,
    cameraZoom: Double,
    screenCenter: androidx.compose.ui.geometry.Offset,
    densityScale: Float,
    strokeOnly: Boolean,
) {
    // Fewer than three points cannot enclose an area, so nothing is drawn.
    if (points.size < 3) return
    val path = Path()
    points.forEachIndexed { i, (lat, lon) ->
        val offset = MapTileClient.latLonToScreenOffset(
            camLat = cameraLat,
            camLon = cameraLon,
            zoom = cameraZoom,
            targetLat = lat,
            targetLon = lon,
            screenCenter = screenCenter,
            densityScale = densityScale,
        )
        // The first point starts the subpath, and every later point extends it. close() joins the
        // last point back to the first.
        if (i == 0) path.moveTo(offset.x, offset.y) else path.lineTo(offset.x, offset.y)
    }
    path.close()
    // The stroke is drawn after the fill so the outline stays visible on top of the land colour.
    if (!strokeOnly) {
        drawPath(path = path, color = LandFill.copy(alpha = 0.85f))
    }
    drawPath(
        path = path,
        color = CoastlineStroke.copy(alpha = if (strokeOnly) 0.55f else 0.85f),
        style = Stroke(width = if (strokeOnly) 1.5f else 1.8f),
    )
}

// ────────────────────────────────────────────────────────────────
// Airport + METAR marker (runway orientation + wind barb)
// ────────────────────────────────────────────────────────────────
private fun DrawScope.drawAirportAndMetarMarker(
    pos: Offset,
    airport: AirportMarker,
    metarCategory: String,
    windDirDeg: Int,
    windSpeedKt: Int,
    showExtendedCenterline: Boolean,
    labelPaint: Paint,
) {
    // Any unrecognised category, including an empty one, is drawn in the VFR colour.
    val flightColor = when (metarCategory) {
        "VFR" -> AcousticEmerald
        "MVFR" -> TacticalCyan
        "IFR" -> EmergencyCrimson
        "LIFR" -> EpicPurple
        else -> AcousticEmerald
    }

    // Runway orientation marker rotated to the runway heading
    withTransform({
        translate(pos.x, pos.y)
        // Translating first makes the rotation pivot on the marker. A heading of 0 leaves the
        // runway line vertical on screen.
        rotate(airport.runwayHeadingDeg, Offset.Zero)
    }) {
        if (showExtendedCenterline) {
            drawLine(
                color = TacticalCyan.copy(alpha = 0.32f),
                start = Offset(0f, -65f),
                end = Offset(0f, 65f),
                strokeWidth = 1.4f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f),
            )
        }

        drawLine(
            color = flightColor,
            start = Offset(0f, -9f),
            end = Offset(0f, 9f),
            strokeWidth = 3.2f,
            cap = StrokeCap.Square,
        )
    }

    // Fixed-length wind leader pointing toward the wind direction
    val rad = Math.toRadians(windDirDeg.toDouble())
    // Screen y grows downward, so cos is subtracted. 0° points up and 90° points right: windDirDeg
    // = 90 puts the end at (pos.x + 16, pos.y). windSpeedKt does not affect the length.
    val windLinePos = Offset(
        pos.x + kotlin.math.sin(rad).toFloat() * 16f,
        pos.y - kotlin.math.cos(rad).toFloat() * 16f,
    )
    drawLine(
        color = flightColor.copy(alpha = 0.75f),
        start = pos,
        end = windLinePos,
        strokeWidth = 1.5f,
    )

    drawCircle(color = flightColor.copy(alpha = 0.55f), radius = 11f, center = pos, style = Stroke(width = 1.4f))

    val metarLabel = "${airport.code}·$metarCategory"
    drawContext.canvas.nativeCanvas.drawText(
        metarLabel,
        pos.x + 14f,
        pos.y + 5f,
        labelPaint,
    )
}

private fun DrawScope.drawGreatCircleRouteSegment(
    start: Offset,
    end: Offset,
    color: Color,
    dashed: Boolean,
    airportLabel: String,
    labelPaint: Paint,
) {
    val width = if (dashed) 2.6f else 3.2f
    val pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(14f, 10f), 0f) else null

    drawLine(
        color = color,
        start = start,
        end = end,
        strokeWidth = width,
        cap = StrokeCap.Round,
        pathEffect = pathEffect,
    )

    // Waypoint pin: at the end of a dashed segment, otherwise at the start
    val mileMarkerPos = if (dashed) end else start
    // The translucent outer ring is drawn before the solid inner dot so the dot stays on top.
    drawCircle(color = color.copy(alpha = 0.30f), radius = 14f, center = mileMarkerPos)
    drawCircle(color = color, radius = 6f, center = mileMarkerPos)

    drawContext.canvas.nativeCanvas.drawText(
        "✈ $airportLabel",
        mileMarkerPos.x + 14f,
        mileMarkerPos.y - 8f,
        labelPaint,
    )
}
