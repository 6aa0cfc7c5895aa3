package galmevel.radar.ui

import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import java.util.Locale
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import galmevel.radar.data.AirportCoordinate
import galmevel.radar.data.AviationWeatherSnapshot
import galmevel.radar.data.FlightSearchClient

object PilotPovRenderer {
    private val HudCyan = Color(0xFF00F0FF)

    private fun DrawScope.draw3DRunways(
        cam: Camera3D,
        weatherSnapshot: AviationWeatherSnapshot?,
        routeOrigin: AirportCoordinate?,
        routeDestination: AirportCoordinate?,
        labelPaint: Paint,
        placedHudRects: MutableList<RectF>
    ) {
        // Copy the paint so changing size and color here leaves the caller's labelPaint untouched.
        val rwyPaint = Paint(labelPaint).apply {
            textSize = 19f
            color = android.graphics.Color.argb(245, 0, 240, 255)
        }

        // Codes are claimed in order of priority, even for airports that end up out of range
        val seenCodes = HashSet<String>()
        // Because seenCodes.add returns false for a code already present, the first source listing
        // a code wins: fixed runways, then the directory, then METAR stations, then route
        // endpoints.
        val runways = buildList<Runway3D> {
            CARIBBEAN_RUNWAYS.forEach { rwy ->
                add(rwy)
                seenCodes.add(rwy.code)
            }

            FlightSearchClient.AIRPORT_DIRECTORY.values.forEach { ap ->
                if (!seenCodes.add(ap.iata)) return@forEach

                // Rough offsets in nautical miles with a fixed longitude scale; this is only a
                // cheap prefilter before the projected range check below.
                val dLat = (ap.lat - cam.lat) * 60.0
                val dLon = (ap.lon - cam.lon) * 55.0
                val dist = hypot(dLat, dLon)
                if (dist > 32.0) return@forEach

                add(
                    Runway3D(
                        ap.iata,
                        ap.name,
                        "09/27",
                        ap.lat,
                        ap.lon,
                        sampleTerrainElevationFeet(ap.lat, ap.lon),
                        90.0,
                        1.65,
                        0.04
                    )
                )
            }

            weatherSnapshot?.metarsByIata?.values?.forEach { metar ->
                if (!seenCodes.add(metar.iataCode)) return@forEach

                val dLat = (metar.lat - cam.lat) * 60.0
                val dLon = (metar.lon - cam.lon) * 55.0
                val dist = hypot(dLat, dLon)
                if (dist > 32.0) return@forEach

                // Runway is aligned with the reported wind direction
                val windDirDeg = metar.windDirDeg.toDouble()
                // Round to tens of degrees and clamp to 1..36, so a 0° wind labels as 01 and 355°
                // rounds to 36.
                val headingTens = (windDirDeg / 10.0).roundToInt().coerceIn(1, 36)
                // Reciprocal runway number staying within 1..36: 27 gives ((27+17)%36)+1 = 9, 9
                // gives 27, and 18 gives 36 rather than 0.
                val reverseTens = ((headingTens + 18 - 1) % 36) + 1

                val label = String.format(Locale.US, "%02d/%02d", headingTens, reverseTens)

                add(
                    Runway3D(
                        metar.iataCode,
                        metar.stationIcao,
                        label,
                        metar.lat,
                        metar.lon,
                        sampleTerrainElevationFeet(metar.lat, metar.lon),
                        windDirDeg,
                        1.5,
                        0.036
                    )
                )
            }

            listOfNotNull(routeOrigin, routeDestination).forEach { ap ->
                if (!seenCodes.add(ap.iata)) return@forEach
                val dLat = (ap.lat - cam.lat) * 60.0
                val dLon = (ap.lon - cam.lon) * 55.0
                val dist = hypot(dLat, dLon)
                if (dist > 32.0) return@forEach

                add(
                    Runway3D(
                        ap.iata,
                        ap.name,
                        "09/27",
                        ap.lat,
                        ap.lon,
                        sampleTerrainElevationFeet(ap.lat, ap.lon),
                        90.0,
                        1.65,
                        0.04
                    )
                )
            }
        }

        runways.forEach { rwy ->
            val physicalTerrainElev = sampleTerrainElevationFeet(rwy.lat, rwy.lon)
            // Use the higher of the stored and sampled elevation so the runway is never placed
            // below the terrain surface.
            val rwyGroundFt = maxOf(rwy.elevationFeet, physicalTerrainElev)

            val center = cam.project(rwy.lat, rwy.lon, rwyGroundFt, true) ?: return@forEach
            // Tighter than the 32 nm prefilter: only runways within 28 nm of projected ground
            // range are drawn.
            if (center.groundRangeNm > 28.0) return@forEach

            val headingRad = Math.toRadians(rwy.headingDeg)
            // Clamping at 0.2 keeps the longitude division from blowing up at high latitudes.
            val cosLat = cos(Math.toRadians(rwy.lat)).coerceAtLeast(0.2)
            // Half-length runs along the heading and half-width runs perpendicular to it. At 90°
            // with 1.65 nm length, halfLenLat is 0 and halfLenLon is 0.825 / (cosLat * 60)
            // degrees.
            val halfLenLat = (rwy.lengthNm * 0.5 * cos(headingRad)) / 60.0
            val halfLenLon = (rwy.lengthNm * 0.5 * sin(headingRad)) / (cosLat * 60.0)
            val halfWidLat = (-rwy.widthNm * 0.5 * sin(headingRad)) / 60.0
            val halfWidLon = (rwy.widthNm * 0.5 * cos(headingRad)) / (cosLat * 60.0)

            val c1 = cam.project(rwy.lat - halfLenLat - halfWidLat, rwy.lon - halfLenLon - halfWidLon, rwyGroundFt, true)
            val c2 = cam.project(rwy.lat - halfLenLat + halfWidLat, rwy.lon - halfLenLon + halfWidLon, rwyGroundFt, true)
            val c3 = cam.project(rwy.lat + halfLenLat + halfWidLat, rwy.lon + halfLenLon + halfWidLon, rwyGroundFt, true)
            val c4 = cam.project(rwy.lat + halfLenLat - halfWidLat, rwy.lon + halfLenLon - halfWidLon, rwyGroundFt, true)

            // The surface is drawn only when all four corners project. The label below still
            // depends only on the center.
            if (c1 != null && c2 != null && c3 != null && c4 != null) {
                val poly = Path().apply {
                    moveTo(c1.x, c1.y)
                    lineTo(c2.x, c2.y)
                    lineTo(c3.x, c3.y)
                    lineTo(c4.x, c4.y)
                    close()
                }
                // Fill first so the cyan outline sits on top of it.
                drawPath(poly, Color(0xF0182230)) // dark runway surface
                drawPath(poly, HudCyan, style = Stroke(width = 2f)) // HUD cyan border

                val pStart = cam.project(rwy.lat - halfLenLat, rwy.lon - halfLenLon, rwyGroundFt, true)
                val pEnd = cam.project(rwy.lat + halfLenLat, rwy.lon + halfLenLon, rwyGroundFt, true)
                if (pStart != null && pEnd != null) {
                    drawLine(
                        color = Color.White,
                        start = Offset(pStart.x, pStart.y),
                        end = Offset(pEnd.x, pEnd.y),
                        strokeWidth = 2f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)
                    )
                }
            }

            // Labels are kept away from the screen edges. The top and bottom margins are larger to
            // leave room for the other HUD elements.
            if (center.x in 60f..(size.width - 60f) && center.y in 100f..(size.height - 140f)) {
                val rwyLabel = "🛬 ${rwy.code} ${rwy.rwyLabel}"
                val textWidth = rwyPaint.measureText(rwyLabel)
                val padX = 7f
                val rect = RectF(
                    center.x - textWidth * 0.5f - padX,
                    center.y - 32f,
                    center.x + textWidth * 0.5f + padX,
                    center.y - 8f
                )

                // The rect list is shared and only grows, so an earlier label always keeps its
                // place and an overlapping later one is dropped.
                val hasOverlap = placedHudRects.any { existing -> RectF.intersects(existing, rect) }
                if (!hasOverlap) {
                    placedHudRects.add(rect)

                    drawRoundRect(
                        color = Color(0xD9051220),
                        topLeft = Offset(rect.left, rect.top),
                        size = Size(rect.width(), rect.height()),
                        cornerRadius = CornerRadius(6f, 6f)
                    )
                    drawRoundRect(
                        color = HudCyan.copy(alpha = 0.8f),
                        topLeft = Offset(rect.left, rect.top),
                        size = Size(rect.width(), rect.height()),
                        cornerRadius = CornerRadius(6f, 6f),
                        style = Stroke(width = 1.2f)
                    )
                    drawContext.canvas.nativeCanvas.drawText(
                        rwyLabel,
                        center.x - textWidth * 0.5f,
                        center.y - 14f,
                        rwyPaint
                    )
                }
            }
        }

    }

}
