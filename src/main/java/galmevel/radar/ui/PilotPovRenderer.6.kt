package galmevel.radar.ui

import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import galmevel.radar.data.AirportMetar
import galmevel.radar.data.AviationWeatherSnapshot
import galmevel.radar.data.MapTileClient

object PilotPovRenderer {

    // HUD palette
    private val HudNeonGreen = Color(0xFF00FF9D)
    private val HudAmber = Color(0xFFFFB800)
    private val HudCrimson = Color(0xFFFF2E54)

    // ═══════════════════════════════════════════════════════════════
    // 3D Detailed Weather Canopies
    // ═══════════════════════════════════════════════════════════════

    private fun DrawScope.draw3DWeatherClouds(
        cam: Camera3D,
        aircraftAltFeet: Double,
        ceilingFeet: Int,
        flightCategory: String,
        windSpeedKt: Int,
        weatherSnapshot: AviationWeatherSnapshot?,
        nearestMetar: AirportMetar?,
        radarSweepAngleDeg: Float,
        subLabelPaint: Paint,
        placedHudRects: List<RectF>
    ) {
        // Clamps the ceiling before scaling. For example, a 1000 ft ceiling becomes 2200 × 1.35 =
        // 2970 ft, and 20000 ft becomes 12500 × 1.35 = 16875 ft.
        val cloudOverlayTopFeet = ceilingFeet.toDouble().coerceIn(2200.0, 12500.0) * 1.35
        val centerLat = cam.lat
        val centerLon = cam.lon

        // Cloud cells sit on an 11 x 11 grid of 0.055° steps around the camera.
        val gridStep = 0.055
        // Rounding the camera to a grid index anchors cells to map coordinates, so they stay put
        // as the camera moves within a cell.
        val centerLatIdx = (centerLat / gridStep).roundToInt()
        val centerLonIdx = (centerLon / gridStep).roundToInt()

        // Worse flight categories draw more opaque clouds.
        val cloudAlphaBase = when (flightCategory) {
            "LIFR", "IFR" -> 0.62f
            "MVFR" -> 0.46f
            else -> 0.32f
        }

        val projectedCells = mutableListOf<ProjectedCloudCell>()
        for (dx in -5..5) {
            for (dy in -5..5) {
                val idxLat = centerLatIdx + dx
                val idxLon = centerLonIdx + dy

                // Deterministic seed based on spatial offset tile to keep rendering anchored to map coordinates
                val seed = abs(idxLat * 73856093 xor idxLon * 19349663)
                if (seed % 2 != 0 && flightCategory == "VFR") continue

                val cellLat = idxLat * gridStep + (seed % 7 - 3) * 0.005
                val cellLon = idxLon * gridStep + (seed % 5 - 2) * 0.005

                // seed % 4 stacks cells at +0, 420, 840 or 1260 ft above the overlay top.
                val cloudAltFeet = cloudOverlayTopFeet + (seed % 4) * 420.0
                val cloudProj = cam.project(cellLat, cellLon, cloudAltFeet, false)
                // Cells nearer than 2.2 nm or beyond 28 nm are dropped.
                if (cloudProj == null || cloudProj.depthNm < 2.2 || cloudProj.depthNm > 28.0) continue
                // The 220 px side margin keeps puffs that are partly on screen. Cells must sit at
                // least 18 px above the horizon.
                if (cloudProj.x !in -220f..(size.width + 220f) || cloudProj.y !in -120f..(cam.horizonCenterY - 18f)) continue

                // Live radar intensity at the cell
                val liveNexrad = MapTileClient.sampleWeatherRadarIntensity(cellLat, cellLon)
                val terrainElevationFt = sampleTerrainElevationFeet(cellLat, cellLon)

                // Radar of 0.25 or more always wins. Below that, IFR/LIFR gives a fixed 0.52 to
                // cells with seed % 4 == 0, about one in four.
                val precipVal = if (liveNexrad >= 0.25f) {
                    liveNexrad
                } else if (flightCategory in listOf("IFR", "LIFR") && seed % 4 == 0) {
                    0.52f
                } else {
                    0f
                }

                val gndProj = cam.project(cellLat, cellLon, terrainElevationFt, true)

                // Labels only cells of 0.38 or more; 0.72 and above reads as a squall.
                val cellLabel = if (precipVal >= 0.72f) {
                    "\u26c8\ufe0f SQUALL"
                } else if (precipVal >= 0.38f) {
                    "\ud83c\udf27\ufe0f WX CELL"
                } else null

                projectedCells += ProjectedCloudCell(
                    cellLat,
                    cellLon,
                    cloudProj,
                    gndProj,
                    precipVal,
                    seed,
                    cellLabel
                )
            }
        }

        // Extra cells over airports whose METAR reports precipitation, non-VFR conditions or live radar returns
        weatherSnapshot?.metarsByIata?.values?.forEach { metar ->
            val raw = metar.rawMetar.uppercase(Locale.US)
            val isPrecipTaf = raw.contains("RA") || raw.contains("SH") || raw.contains("TS") || raw.contains("DZ")
            val liveRadarVal = MapTileClient.sampleWeatherRadarIntensity(metar.lat, metar.lon)
            val showCell = isPrecipTaf || metar.flightCategory != "VFR" || liveRadarVal >= 0.25f

            if (showCell) {
                val impactedLat = metar.lat
                val impactedLon = metar.lon
                // A missing ceiling defaults to 3800 ft, which gives a cloud at 3800 × 1.35 = 5130
                // ft.
                val ceilingAltFt = (metar.ceilingFeet ?: 3800).toDouble().coerceIn(2400.0, 10000.0)
                val intenseCloudAltFt = ceilingAltFt * 1.35
                val proj = cam.project(impactedLat, impactedLon, intenseCloudAltFt, false)

                // Airport cells use a wider 30 nm limit and their own screen margins.
                if (proj != null && proj.depthNm >= 2.2 && proj.depthNm <= 30.0) {
                    if (proj.x >= -180f && proj.x <= size.width + 180f && proj.y >= -100f && proj.y <= cam.horizonCenterY - 12f) {
                        val terrainElevationFt = sampleTerrainElevationFeet(impactedLat, impactedLon)
                        val gnd = cam.project(impactedLat, impactedLon, terrainElevationFt, true)
                        // Airport cells never fall below 0.38, which is above the 0.28 rain-shaft
                        // threshold, so each gets a shaft whenever its ground point projects.
                        val density = maxOf(
                            liveRadarVal,
                            if (raw.contains("TS")) 0.85f else if (isPrecipTaf) 0.58f else 0.38f
                        )
                        // The station ICAO hash stands in for the grid seed.
                        projectedCells += ProjectedCloudCell(
                            impactedLat,
                            impactedLon,
                            proj,
                            gnd,
                            density,
                            metar.stationIcao.hashCode(),
                            "\ud83c\udf27\ufe0f ${metar.iataCode} ${metar.flightCategory}"
                        )
                    }
                }
            }
        }

        // Farthest cells first so nearer ones draw on top
        if (projectedCells.size > 1) projectedCells.sortWith(compareByDescending<ProjectedCloudCell> { it.cloudProj.depthNm })

        projectedCells.forEach { cellContext ->
            val proj = cellContext.cloudProj

            // Puff size and opacity shrink with distance
            val baseRx = (1450f / proj.depthNm.toFloat().coerceAtLeast(2.2f)).coerceIn(95f, 360f)
            // At 5 nm, baseRx = 1450 / 5 = 290 and baseRy = 81.2. Closer than about 4 nm, baseRx
            // caps at 360. Beyond about 15 nm, it floors at 95.
            val baseRy = baseRx * 0.28f
            // Opacity factor: 2.2 nm → 0.974, 14.5 nm → 0.55, and from about 24.4 nm on it floors
            // at 0.22.
            val alphaFall = (1.05 - proj.depthNm / 29.0).coerceIn(0.22, 1.0).toFloat()

            val precip = cellContext.precipIntensity
            val grnd = cellContext.groundProj

            // Wind-slanted rain shaft below precipitating cells
            if (precip >= 0.28f && grnd != null && grnd.y > proj.y + 12f && grnd.y < size.height + 100f) {
                val shadowWidth = baseRx * 0.85f
                // Shaft colour bands: 0.78 and above crimson, 0.56 and above amber, otherwise
                // green.
                val nexradColor = if (precip >= 0.78f) HudCrimson else if (precip >= 0.56f) HudAmber else HudNeonGreen
                val topWidth = baseRx * 0.52f
                val botWidth = 0.62f * shadowWidth
                // 20 kt shifts the shaft foot 9 px. From 40 kt on, the shift caps at 18 px.
                val windShearPx = (windSpeedKt * 0.45f).coerceIn(-18f, 18f)

                val shaftPath = Path().apply {
                    moveTo(proj.x - topWidth * 0.5f, proj.y + baseRy * 0.15f)
                    lineTo(proj.x + topWidth * 0.5f, proj.y + baseRy * 0.15f)
                    lineTo(grnd.x + botWidth * 0.5f + windShearPx, grnd.y)
                    lineTo(grnd.x - botWidth * 0.5f + windShearPx, grnd.y)
                    close()
                }

                // Light blue at the cloud fading to the radar colour at the ground
                val dropColorLight = Color(0xFF64B8FF).copy(alpha = (precip * 0.22f * alphaFall).coerceIn(0.06f, 0.28f))
                val dropColorDark = nexradColor.copy(alpha = (0.12f * precip * alphaFall).coerceIn(0.03f, 0.18f))

                // endY stays at least 10 px below the cloud, so the gradient never has zero
                // length.
                drawPath(
                    path = shaftPath,
                    brush = Brush.verticalGradient(
                        colors = listOf(dropColorLight, dropColorDark),
                        startY = proj.y,
                        endY = grnd.y.coerceAtLeast(proj.y + 10f)
                    )
                )
            }

            // Precipitation of 0.35 or more darkens the base tint.
            val cloudBaseTint = if (precip >= 0.35f) {
                val darkStorm = Color(0xFF334960).copy(alpha = (1.15f * cloudAlphaBase * alphaFall).coerceIn(0.14f, 0.58f))
                darkStorm
            } else {
                val volCanopy = Color(0xFF6888A8).copy(alpha = (cloudAlphaBase * 0.85f * alphaFall).coerceIn(0.1f, 0.42f))
                volCanopy
            }

            // Precipitation of 0.55 or more dims the crest from near-white to grey-blue.
            val volumetricCrestTint = if (precip >= 0.55f) {
                Color(0xFFD6E6F5).copy(alpha = (1.25f * cloudAlphaBase * alphaFall).coerceIn(0.18f, 0.65f))
            } else {
                Color(0xFFF8FCFF).copy(alpha = (1.15f * cloudAlphaBase * alphaFall).coerceIn(0.14f, 0.58f))
            }

            // 1. Dark base layer
            drawSoftCloudPuff(
                cx = proj.x,
                cy = proj.y + baseRy * 0.12f,
                rx = baseRx * 0.56f,
                ry = baseRy * 0.42f,
                coreColor = cloudBaseTint
            )

            // 2. Brighter crown puffs on top
            drawSoftCloudPuff(
                cx = proj.x - baseRx * 0.22f,
                cy = proj.y - baseRy * 0.18f,
                rx = baseRx * 0.34f,
                ry = baseRy * 0.44f,
                coreColor = volumetricCrestTint
            )
            drawSoftCloudPuff(
                cx = proj.x + baseRx * 0.22f,
                cy = proj.y - baseRy * 0.14f,
                rx = baseRx * 0.32f,
                ry = baseRy * 0.42f,
                coreColor = volumetricCrestTint
            )
            drawSoftCloudPuff(
                cx = proj.x,
                cy = proj.y - baseRy * 0.32f,
                rx = baseRx * 0.38f,
                ry = baseRy * 0.52f,
                coreColor = volumetricCrestTint
            )
        }

        // Streaks around the view while the aircraft is in cloud or rain
        val ownNexrad = MapTileClient.sampleWeatherRadarIntensity(cam.lat, cam.lon)
        // With no nearest METAR, the empty string fails both text tests, leaving radar, category
        // and altitude.
        val currentMetarRaw = nearestMetar?.rawMetar?.uppercase(Locale.US) ?: ""
        // Flying within 950 ft of the ceiling also counts as being in cloud.
        val isDenseAirspace = ownNexrad >= 0.18f || flightCategory != "VFR" || currentMetarRaw.contains("RA") || currentMetarRaw.contains("SH") || abs(aircraftAltFeet - ceilingFeet) < 950.0

        if (isDenseAirspace) {
            val stormTintAlpha = if (ownNexrad >= 0.45f || flightCategory in listOf("IFR", "LIFR")) 0.28f else 0.16f
            // One full radar sweep advances the streak phase by 1.
            val animPhase = radarSweepAngleDeg / 360f

            // Radiate streaks outward from the horizon center
            for (k in 0 until 14) {
                // Fourteen streaks 26° apart, from 12° to 350°.
                val angleRad = Math.toRadians((k * 26.0 + 12.0))

                // The start radius cycles between 0.28 and 0.50 of the shorter side as the phase
                // advances, for non-negative phase.
                val startRadius = min(size.width, size.height) * ((k * 0.07f + animPhase) % 0.22f + 0.28f)
                val endRadius = 58f + startRadius + (k % 3) * 18f

                val sx = size.width * 0.5f + cos(angleRad).toFloat() * startRadius
                // Vertical offsets are scaled by 0.75, so the streaks trace a flattened ellipse.
                val sy = cam.horizonCenterY + sin(angleRad).toFloat() * startRadius * 0.75f
                val ex = size.width * 0.5f + cos(angleRad).toFloat() * endRadius
                val ey = cam.horizonCenterY + sin(angleRad).toFloat() * endRadius * 0.75f

                drawLine(
                    color = Color(0xFFB8ECFF).copy(alpha = stormTintAlpha),
                    start = Offset(sx, sy),
                    end = Offset(ex, ey),
                    strokeWidth = 1.6f,
                    cap = StrokeCap.Round
                )
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Helper Render Blocks
    // ═══════════════════════════════════════════════════════════════

    private fun DrawScope.drawSoftCloudPuff(cx: Float, cy: Float, rx: Float, ry: Float, coreColor: Color) {
        // Radial gradient from the core colour to transparent
        val r = maxOf(rx, ry).coerceAtLeast(4f)
        // Using the longer radius spreads the fade along the long axis. The 4 px floor keeps the
        // gradient radius positive.
        val brush = Brush.radialGradient(
            colors = listOf(coreColor, coreColor.copy(alpha = coreColor.alpha * 0.55f), Color.Transparent),
            center = Offset(cx, cy),
            radius = r
        )
        // Approximate elliptical puff by drawing a stretched circle
        drawOval(
            brush = brush,
            topLeft = Offset(cx - rx, cy - ry),
            size = Size(rx * 2f, ry * 2f)
        )
    }

}
