package galmevel.radar.ui

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

class PilotPovRenderer {

    private fun DrawScope.drawPhotorealistic3DWorld(
        cam: Camera3D,
        aircraftAltFeet: Double,
        flightCategory: String,
        isPortrait: Boolean,
        wavePhaseRad: Double,
        subLabelPaint: android.graphics.Paint,
        placedHudRects: MutableList<android.graphics.RectF>
    ) {
        val bufW = if (isPortrait) 360 else 640
        val bufH = if (isPortrait) 640 else 360
        val totalPixels = bufW * bufH

        val pixels = run {
            // Reallocate only when the buffer size changes, e.g. on rotation; otherwise the pixel
            // array and bitmap are reused every frame. These buffers live in the companion object,
            // so all renderer instances share them.
            if (cachedRaycastPixels.size != totalPixels || cachedRaycastBitmap == null || cachedRaycastW != bufW || cachedRaycastH != bufH) {
                cachedRaycastW = bufW
                cachedRaycastH = bufH
                cachedRaycastPixels = IntArray(totalPixels)
                cachedRaycastBitmap = android.graphics.Bitmap.createBitmap(bufW, bufH, android.graphics.Bitmap.Config.ARGB_8888)
            }
            cachedRaycastPixels
        }
        // After the block above the bitmap is set; the elvis only gives a non-null local.
        val bitmap = cachedRaycastBitmap ?: return

        // Gather the 5x5 block of DEM and ortho tiles around the camera at zoom 10
        val zoom10 = 10
        val camWorldX10 = galmevel.radar.data.MapTileClient.lonToWorldX(cam.lon, zoom10)
        val camWorldY10 = galmevel.radar.data.MapTileClient.latToWorldY(cam.lat, zoom10)

        val centerTx10 = floor(camWorldX10 / 256.0).toInt()
        val centerTy10 = floor(camWorldY10 / 256.0).toInt()

        val demTiles10 = arrayOfNulls<FloatArray>(25)
        val satTiles10 = arrayOfNulls<IntArray>(25)
        for (dy in -2..2) {
            val ty = centerTy10 + dy
            for (dx in -2..2) {
                val tx = centerTx10 + dx
                // Row-major 5x5 index: (dy,dx) = (-2,-2) gives 0 and the camera tile gives 12.
                val idx = (dy + 2) * 5 + (dx + 2)
                demTiles10[idx] = galmevel.radar.data.MapTileClient.getDemTileGrid(zoom10, tx, ty)
                satTiles10[idx] = galmevel.radar.data.MapTileClient.getSatOrthoTilePixels(zoom10, tx, ty)
            }
        }

        // Gather the 3x3 block of ortho tiles around the camera at zoom 12
        val zoom12 = 12
        // Tile indices double per zoom level, so zoom 12 coordinates are zoom 10 world coordinates
        // times 4. For example, X 1000 becomes 4000, and 4000 / 256 = 15.6 gives tile 15.
        val centerTx12 = floor((camWorldX10 * 4.0) / 256.0).toInt()
        val centerTy12 = floor((camWorldY10 * 4.0) / 256.0).toInt()

        val satTiles12 = arrayOfNulls<IntArray>(9)
        for (dy in -1..1) {
            val ty = centerTy12 + dy
            for (dx in -1..1) {
                val tx = centerTx12 + dx
                val idx = (dy + 1) * 3 + (dx + 1)
                satTiles12[idx] = galmevel.radar.data.MapTileClient.getSatOrthoTilePixels(zoom12, tx, ty)
            }
        }

        // World-coordinate deltas per degree in zoom 10 world space
        val scale10 = (1 shl zoom10) * 256.0
        val dWorldXPerLon = scale10 / 360.0
        // Negated because world Y grows southward. Mercator stretches latitude by 1/cos(lat); at
        // zoom 10 (262144 px) that is 728.2 / cosLat px per degree.
        val dWorldYPerLat = -(scale10 / (360.0 * cam.cosLat))

        // Degrees per nautical mile
        val dLatPerNorthNm = 1.0 / 60.0
        // A degree of longitude shrinks by cos(lat), so more degrees span one east nautical mile.
        val dLonPerEastNm = 1.0 / (60.0 * cam.cosLat)

        // Map camera focal lengths dynamically to compensate for raycast buffer bitmap scales
        val scaleX = bufW.toFloat() / size.width
        val scaleY = bufH.toFloat() / size.height
        val bufFocalX = cam.focalLengthPx * scaleX
        val bufFocalY = cam.focalLengthPx * scaleY
        val bufHorizonCenterY = cam.horizonCenterY * scaleY

        // Fixed sun direction
        val sunAzimuthRad = Math.toRadians(112.0) // Azimuth from north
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

        val numSteps = 225 // Ray-march samples per column

        // Clamped so the horizon row always lies inside the buffer, even when the horizon is off
        // screen.
        val horizonRowF = bufHorizonCenterY.coerceIn(1f, (bufH - 1).toFloat())
        // Columns render in parallel into the shared pixel array. forEach blocks until every
        // column is done, so setPixels below sees a complete frame.
        java.util.stream.IntStream.range(0, bufW).parallel().forEach { px ->
            renderRaycastColumn(
                px, bufW, bufFocalX, cam, sunEast, sunNorth, dLatPerNorthNm, dLonPerEastNm,
                dWorldXPerLon, dWorldYPerLat, bufH, numSteps, camWorldX10, camWorldY10,
                bufHorizonCenterY, bufFocalY, pixels, horizonRowF, hazeR, hazeG, hazeB, midSkyR, midSkyG, midSkyB, zenithR, zenithG, zenithB,
                centerTx10, centerTy10, demTiles10, wavePhaseRad, sunUp, centerTx12, centerTy12, satTiles12, satTiles10
            )
        }

        bitmap.setPixels(pixels, 0, bufW, 0, 0, bufW, bufH)
        
        val srcRect = raycastSrcRect ?: android.graphics.Rect().also { raycastSrcRect = it }
        val dstRect = raycastDstRect ?: android.graphics.RectF().also { raycastDstRect = it }
        // Bitmap filtering smooths the upscale from the small raycast buffer to the full view.
        val bmpPaint = raycastBitmapPaint ?: android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG or android.graphics.Paint.DITHER_FLAG).apply { 
            isAntiAlias = true 
            isFilterBitmap = true 
            raycastBitmapPaint = this
        }
        srcRect.set(0, 0, bufW, bufH)
        dstRect.set(0f, 0f, size.width, size.height)
        drawContext.canvas.nativeCanvas.drawBitmap(bitmap, srcRect, dstRect, bmpPaint)

        // Terrain peak labels
        val peakPaint = android.graphics.Paint(subLabelPaint).apply { textSize = 18f; color = android.graphics.Color.argb(245, 220, 255, 235); isFakeBoldText = true }

        // Preset peaks plus the highest local peak, unless it lies near a preset one
        val dynamicLocalPeak = findHighestLocalTerrainPeak(cam.lat, cam.lon)
        val peaks = mutableListOf<TerrainPeak>()
        peaks.addAll(CARIBBEAN_PEAKS)
        
        // Local peaks under 400 ft get no label.
        if (dynamicLocalPeak.peakFeet >= 400.0) {
            val isDuplicate = CARIBBEAN_PEAKS.any { preset ->
                val dy = (preset.lat - dynamicLocalPeak.lat) * 60.0
                // 57 nm per degree of longitude equals 60·cos(lat) near 18° latitude; at other
                // latitudes this distance is approximate.
                val dx = (preset.lon - dynamicLocalPeak.lon) * 57.0
                hypot(dy, dx) < 4.5 // filter predefined matches within 4.5nm
            }
            if (!isDuplicate) {
                peaks.add(TerrainPeak(dynamicLocalPeak.name, dynamicLocalPeak.lat, dynamicLocalPeak.lon, dynamicLocalPeak.peakFeet, 0.05, 0.05))
            }
        }

        // Highest first, so the 3-label cap keeps the tallest peaks.
        val peaksToRender = peaks.sortedByDescending { it.peakFeet }
        var renderedPeakCount = 0

        for (peak in peaksToRender) {
            if (renderedPeakCount >= 3) break // At most 3 labels

            val proj = cam.project(peak.lat, peak.lon, peak.peakFeet, true) ?: continue
            // Written as a negation, so a NaN range is not rejected here.
            if (!(proj.groundRangeNm > 38.0)) {
                // The margins keep labels clear of the screen edges and the top and bottom HUD
                // bands.
                if (proj.x >= 80f && proj.x <= size.width - 80f && proj.y >= 110f && proj.y <= size.height - 150f) {
                    val label = "⛰️ ${peak.name} (${peak.peakFeet.roundToInt()}ft)"
                    val tw = peakPaint.measureText(label)
                    
                    // Label bounds, padded for collision checks against other HUD elements
                    val rect = android.graphics.RectF(proj.x - tw * 0.5f - 8f, proj.y - 42f, proj.x + tw * 0.5f + 8f, proj.y - 16f)
                    // The padded box is what gets stored, so later labels keep a 24 px by 16 px
                    // gap.
                    val paddedRect = android.graphics.RectF(rect.left - 24f, rect.top - 16f, rect.right + 24f, rect.bottom + 16f)
                    
                    var hasCollision = false
                    for (placedR in placedHudRects) {
                        if (android.graphics.RectF.intersects(placedR, paddedRect)) {
                            hasCollision = true
                            break
                        }
                    }
                    
                    if (!hasCollision) {
                        // Added to the caller's list before drawing, so later peaks and later HUD
                        // elements avoid this label.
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
                        // Baseline 19 px below the top of the 26 px box, indented by the 8 px
                        // padding.
                        drawContext.canvas.nativeCanvas.drawText(label, rect.left + 8f, rect.top + 19f, peakPaint)
                    }
                }
            }
        }
    }

    companion object {
        // Reused raycast buffers, recreated when the buffer size changes
        private var cachedRaycastBitmap: Bitmap? = null
        private var cachedRaycastH = 0
        private var cachedRaycastW = 0
        private var raycastBitmapPaint: Paint? = null
        private var raycastDstRect: RectF? = null
        private var raycastSrcRect: Rect? = null
        private var cachedRaycastPixels = IntArray(0)
    }

}
