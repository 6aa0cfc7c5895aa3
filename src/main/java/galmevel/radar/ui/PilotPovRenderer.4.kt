package galmevel.radar.ui

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

// This file is an excerpt of the PilotPovRenderer object, part 4 of 12. It holds the
// per-sample terrain and satellite lookups, the water and land shading for a surface
// point, and the per-column ray march that fills the pilot's point-of-view image.
// Members used here, declared in other parts:
//   private constructor PilotPovRenderer()
//   class Camera3D
object PilotPovRenderer {

    /**
     * Vertical exaggeration applied only to the height used for projection in the ray march, and
     * only for land above 0.5 ft. Shading and water gating still receive the raw feet.
     */
    private const val ALT_FAST = 1.85

    /**
     * Elevation + gradient lookup. Points inside the baked 5x5 tile window are
     * sampled from the DEM grid; anything outside it, or on a missing tile, is
     * routed to the analytic far-field elevation instead.
     */
    private fun sampleFastElevationAndSlope(
        centerTx10: Int, centerTy10: Int, demTiles10: Array<FloatArray?>,
        wx10: Double, wy10: Double, lat: Double, lon: Double
    ): Triple<Float, Float, Float> { // returns (elevFt, dzEastFt, dzNorthFt)
        // Tiles are 256 world pixels wide. floor() keeps negative coordinates in the lower tile,
        // where truncation would fold them toward zero.
        val tx = floor(wx10 / 256.0).toInt()
        val ty = floor(wy10 / 256.0).toInt()
        val dx = tx - centerTx10
        val dy = ty - centerTy10
        if (dx in -2..2 && dy in -2..2) {
            // Row-major index into the 5x5 window: (-2,-2) maps to 0, the centre tile to 12, and
            // (2,2) to 24.
            val tileIdx = (dy + 2) * 5 + (dx + 2)
            val demGrid = demTiles10[tileIdx]
            // A 256x256 grid needs 65536 samples. Null or shorter arrays fall through to the
            // analytic elevation.
            if (demGrid != null && demGrid.size >= 65536) {
                val u = (wx10 - tx * 256.0).toFloat().coerceIn(0f, 255f)
                val v = (wy10 - ty * 256.0).toFloat().coerceIn(0f, 255f)

                // Bilinear sample for an interpolated center height.
                val x0 = u.toInt().coerceIn(0, 254); val y0 = v.toInt().coerceIn(0, 254)
                // x0 and y0 stop at 254 so x0+1 and y0+1 stay inside the grid. At u = 255, x0 =
                // 254 and fx = 1, which samples the last column exactly.
                val fx = u - x0; val fy = v - y0
                val off0 = y0 shl 8; val off1 = (y0 + 1) shl 8
                val e00 = demGrid[off0 + x0]; val e10 = demGrid[off0 + x0 + 1]
                val e01 = demGrid[off1 + x0]; val e11 = demGrid[off1 + x0 + 1]
                val h0 = e00 + (e10 - e00) * fx; val h1 = e01 + (e11 - e01) * fx
                // Heights below zero read as sea level, so the water gating treats them as open
                // water.
                val elev = (h0 + (h1 - h0) * fy).coerceAtLeast(0f)

                // Fake Normal map slope derivatives using adjacent 2-pixel step offsets inside the grid
                val xR = (x0 + 2).coerceAtMost(255); val yU = (y0 - 1).coerceAtLeast(0)
                // Each difference spans two pixels and is halved to give feet per pixel. Near the
                // right edge xR clamps at 255 and the span shrinks, but it is still halved.
                val dzE = (demGrid[off0 + xR] - e00) * 0.5f
                // Rows grow southward, so row y0-1 minus row y0+1 gives a northward rise. This is
                // also a two-row span, halved.
                val dzN = (demGrid[(yU shl 8) + x0] - e01) * 0.5f
                return Triple(elev, dzE, dzN)
            }
        }
        // Off the DEM window the slopes are plain differences over 0.002 degrees of lon or lat,
        // not per DEM pixel. Results at or below 0.1 ft return flat zero.
        val eCenter = sampleAnalyticalCaribbeanElevationFeet(lat, lon).toFloat()
        if (eCenter <= 0.1f) return Triple(0f, 0f, 0f)

        val eEast = sampleAnalyticalCaribbeanElevationFeet(lat, lon + 0.002).toFloat()
        val eNorth = sampleAnalyticalCaribbeanElevationFeet(lat + 0.002, lon).toFloat()
        return Triple(eCenter, eEast - eCenter, eNorth - eCenter)
    }

    /**
     * Uses the finer layer, at 4x the zoom-10 world scale, within 12.5 nm when its 3x3 window has
     * the tile. Otherwise it uses the zoom-10 5x5 window. Returns 0 when neither covers the point,
     * and callers treat 0 as "no photo".
     */
    private fun sampleFastSatelliteRgb(
        centerTx12: Int, centerTy12: Int, satTiles12: Array<IntArray?>,
        centerTx10: Int, centerTy10: Int, satTiles10: Array<IntArray?>,
        wx10: Double, wy10: Double, distNm: Double
    ): Int {
        if (distNm < 12.5) {
            val wx12 = wx10 * 4.0; val wy12 = wy10 * 4.0
            val tx12 = floor(wx12 / 256.0).toInt()
            val ty12 = floor(wy12 / 256.0).toInt()
            val dx12 = tx12 - centerTx12; val dy12 = ty12 - centerTy12
            if (dx12 in -1..1 && dy12 in -1..1) {
                // Row-major 3x3 index; the centre tile is 4.
                val tileIdx12 = (dy12 + 1) * 3 + (dx12 + 1)
                val sat12 = satTiles12[tileIdx12]
                if (sat12 != null && sat12.size >= 65536) {
                    val u12 = (wx12 - tx12 * 256.0).toFloat().coerceIn(0f, 255f)
                    val v12 = (wy12 - ty12 * 256.0).toFloat().coerceIn(0f, 255f)
                    return bilinearSampleRgb(sat12, u12, v12)
                }
            }
        }

        val tx10 = floor(wx10 / 256.0).toInt()
        val ty10 = floor(wy10 / 256.0).toInt()
        val dx10 = tx10 - centerTx10; val dy10 = ty10 - centerTy10
        if (dx10 in -2..2 && dy10 in -2..2) {
            val tileIdx10 = (dy10 + 2) * 5 + (dx10 + 2)
            val sat10 = satTiles10[tileIdx10]
            if (sat10 != null && sat10.size >= 65536) {
                val u10 = (wx10 - tx10 * 256.0).toFloat().coerceIn(0f, 255f)
                val v10 = (wy10 - ty10 * 256.0).toFloat().coerceIn(0f, 255f)
                return bilinearSampleRgb(sat10, u10, v10)
            }
        }
        return 0
    }

    private fun shadeWorldSurfacePoint(
        wavePhaseRad: Double, hazeR: Int, hazeG: Int, hazeB: Int,
        sunEast: Float, sunNorth: Float, sunUp: Float,
        centerTx12: Int, centerTy12: Int, satTiles12: Array<IntArray?>,
        centerTx10: Int, centerTy10: Int, satTiles10: Array<IntArray?>,
        wx10: Double, wy10: Double, zYaw: Double,
        rawElevFt: Float, dzEastFt: Float, dzNorthFt: Float, canopyWave: Float, sunGlintPower: Float
    ): Int {
        val distF = zYaw.toFloat()
        // Haze at distance 30 is about 0.63. The 0.86 cap is reached near distance 59, so far
        // terrain keeps some surface colour.
        val haze = (1f - exp((-distF / 30f).toDouble()).toFloat()).coerceIn(0f, 0.86f)

        // Sample Unified Multi-Scale Satellite Texture Photo info
        val satRgb = sampleFastSatelliteRgb(
            centerTx12, centerTy12, satTiles12, centerTx10, centerTy10, satTiles10, wx10, wy10, distNm = zYaw
        )
        // A photo pixel that packs to exactly 0 is treated the same as no photo.
        val hasSat = satRgb != 0
        val sr = if (hasSat) ((satRgb ushr 16) and 0xFF).toFloat() else 0f
        val sg = if (hasSat) ((satRgb ushr 8) and 0xFF).toFloat() else 0f
        val sb = if (hasSat) (satRgb and 0xFF).toFloat() else 0f

        // Photo-anchored water layer gating:
        // Water is elevation-driven, then confirmed by the map photo.
        val satGreenExcess = if (hasSat) ((sg - sb - 6f) / 18f).coerceIn(0f, 1f) else 0f
        val satWarmSoil = if (hasSat) ((sr - sb - 10f) / 22f).coerceIn(0f, 1f) else 0f
        val landPhotoStrength = maxOf(satGreenExcess, satWarmSoil)
        // elevWater is 1 at 0 ft and 0 at 2.2 ft. For example, 1.1 ft gives 0.5.
        val elevWater = ((2.2f - rawElevFt) / 2.2f).coerceIn(0f, 1f)
        // A photo that reads strongly as land can cut water down to at most 8%. For example,
        // elevWater 1 with landPhotoStrength 1 gives 0.08.
        val waterWeight = (elevWater * (1f - landPhotoStrength * 0.92f)).coerceIn(0f, 1f)

        var waterR = 0f; var waterG = 0f; var waterB = 0f
        if (waterWeight > 0.001f) {
            val uW = wx10 - 83150.0; val vW = wy10 - 117580.0
            // Keep a floor so the waves never fade out entirely with distance.
            val waveFade = (1f - distF / 18f).coerceIn(0.14f, 1f)
            val worldSwell = (sin(8.5 * uW + 6.8 * vW) * cos(7.6 * vW - 5.4 * uW)).toFloat() * waveFade

            // Phase that advances with log depth plus the animated wave phase.
            val forwardDepthPhase = wavePhaseRad + ln(1.0 + zYaw * 2.6) * 14.0
            val forwardWave = (sin(forwardDepthPhase + 1.8 * uW) * cos(0.82 * forwardDepthPhase - 1.8 * vW)).toFloat() * waveFade
            val ripple = (0.42f * worldSwell + 0.58f * forwardWave).coerceIn(-1f, 1f)
            val wglint = sunGlintPower

            var wr = 8f + 4.5f * ripple; var wg = 56f + 9.5f * ripple; var wb = 112f + 13f * ripple
            if (hasSat && distF < 16f) {
                // Reef tint comes from photo pixels whose green and blue both exceed red by more
                // than 14. It applies only within 16 units and is capped at a 55% mix.
                val reefMix = ((kotlin.math.min(sg, sb) - sr - 14f) / 38f).coerceIn(0f, 0.55f)
                if (reefMix > 0.01f) {
                    wr = wr * (1f - reefMix) + sr * reefMix
                    wg = wg * (1f - reefMix) + sg * 1.12f * reefMix
                    wb = wb * (1f - reefMix) + sb * 1.08f * reefMix
                }
            }
            // Distant water leans toward haze. The pull is at most 0.56 * 0.52, about 0.29.
            val fresnel = (distF / 38f).coerceIn(0.06f, 0.56f)
            waterR = wr + (hazeR - wr) * fresnel * 0.52f
            waterG = wg + (hazeG - wg) * fresnel * 0.52f
            waterB = wb + (hazeB - wb) * fresnel * 0.52f
            // Glint appears only on ripple crests above 0.08 and only when the column faces the
            // sun azimuth.
            if (wglint > 0.01f && ripple > 0.08f) {
                val glint = (ripple - 0.08f) * wglint * 82f
                waterR += glint * 1.15f; waterG += glint * 1.05f; waterB += glint * 0.82f
            }
        }

        // Drape highly detailed tiny layer procedural map overlays to give ground "photo texture"
        var landR = 0f; var landG = 0f; var landB = 0f
        if (waterWeight < 0.999f) {
            val detailFade = (1f - distF / 10.0f).coerceIn(0.12f, 1f)
            val oct1 = (sin(7.5 * wx10 - 6.2 * wy10) * cos(5.4 * wx10 + 7.1 * wy10)).toFloat()
            // Keep procedural micro-noise local to the camera; far-island photo texture should remain calm.
            val oct2 = (sin(27.0 * wx10 + 23.0 * wy10) * cos(19.0 * wx10 - 31.0 * wy10)).toFloat() * detailFade
            val oct3 = (sin(88.0 * wx10 - 74.0 * wy10) * cos(64.0 * wx10 + 92.0 * wy10)).toFloat() * (detailFade * detailFade)
            val microDetail = (oct1 * 0.45f + oct2 * 0.35f + oct3 * 0.20f).toFloat()

            // With nz fixed at 1, the slopes tilt an unnormalized normal. invLen normalizes every
            // use of it.
            val nx = (-dzEastFt * 2.1f) / 380f + canopyWave * 0.14f + microDetail * 0.22f
            val ny = (-dzNorthFt * 2.1f) / 380f + microDetail * 0.22f
            val nz = 1f
            val invLen = 1f / sqrt((nx * nx + ny * ny + nz * nz).toDouble()).toFloat()

            val sunDot = ((nx * sunEast + ny * sunNorth + nz * sunUp) * invLen).coerceIn(-0.35f, 1f)
            // This is 1 minus the cosine of the surface tilt, so a flat surface gives 0.
            val steepness = (1f - (nz * invLen)).coerceIn(0f, 1f)

            val (bR, bG, bB) = when {
                // Fallback palette by height band: sand below 6 ft, then greens darkening with
                // altitude.
                rawElevFt < 6f -> Triple(194f, 178f, 138f)
                rawElevFt < 260f -> Triple(48f, 118f, 52f)
                rawElevFt < 1500f -> Triple(32f, 102f, 44f)
                else -> Triple(26f, 88f, 40f)
            }

            // The photo dominates the base colour, and more so below 400 ft.
            val satWeight = if (hasSat) { if (rawElevFt < 400f) 0.82f else 0.68f } else 0f
            var baseR = if (satWeight > 0f) sr * satWeight + bR * (1f - satWeight) else bR
            var baseG = if (satWeight > 0f) sg * satWeight * 1.06f + bG * (1f - satWeight) else bG
            var baseB = if (satWeight > 0f) sb * satWeight * 0.92f + bB * (1f - satWeight) else bB

            // Rock tint applies only on steep ground above 350 ft. For example, steepness 0.4
            // gives a rockFactor of about 0.31.
            if (steepness > 0.26f && rawElevFt > 350f) {
                val rockFactor = ((steepness - 0.26f) * 2.2f).coerceIn(0f, 0.65f)
                baseR += (118f - baseR) * rockFactor; baseG += (112f - baseG) * rockFactor; baseB += (104f - baseB) * rockFactor
            }
            val modifier = (1f + 0.16f * microDetail + 0.07f * canopyWave).coerceIn(0.76f, 1.26f)
            baseR *= modifier; baseG *= (modifier + 0.04f * oct2); baseB *= (modifier - 0.03f * oct2)
            val ambient = (0.44f + 0.18f * (nz * invLen))
            val directSun = sunDot.coerceAtLeast(0f)
            landR = baseR * (ambient * 0.86f + directSun * 0.88f)
            landG = baseG * (ambient * 0.94f + directSun * 0.84f)
            landB = baseB * (ambient * 1.12f + directSun * 0.72f)
        }

        // A branch skipped by its threshold leaves its colour at 0. It then contributes at most
        // 0.1% through its weight.
        val surfR = waterR * waterWeight + landR * (1f - waterWeight)
        val surfG = waterG * waterWeight + landG * (1f - waterWeight)
        val surfB = waterB * waterWeight + landB * (1f - waterWeight)
        val finalR = (surfR + (hazeR - surfR) * haze).toInt().coerceIn(0, 255)
        val finalG = (surfG + (hazeG - surfG) * haze).toInt().coerceIn(0, 255)
        val finalB = (surfB + (hazeB - surfB) * haze).toInt().coerceIn(0, 255)
        // Packs an opaque ARGB pixel.
        return (0xFF shl 24) or (finalR shl 16) or (finalG shl 8) or finalB
    }

    /**
     * Renders a single screen column [col] into the pixel buffer by marching its
     * ray away from the camera, filling terrain rows bottom-up with values
     * interpolated between consecutive samples. The march stops once the column
     * is filled to the top or after [numSteps] steps; the rows left above are
     * painted with the sky / sea gradient.
     */
    private fun renderColumn(
        bufW: Int, bufFocalX: Float, cam: Camera3D, sunEast: Float, sunNorth: Float,
        sunUp: Float, wavePhaseRad: Double, camWorldX10: Double, camWorldY10: Double,
        centerTx10: Int, centerTy10: Int, demTiles10: Array<FloatArray?>,
        centerTx12: Int, centerTy12: Int, satTiles12: Array<IntArray?>,
        satTiles10: Array<IntArray?>, bufH: Int, bufFocalY: Float, bufHorizonCenterY: Float,
        dLatPerNorthNm: Double, dLonPerEastNm: Double, dWorldXPerLon: Double,
        dWorldYPerLat: Double, numSteps: Int, pixels: IntArray, horizonRowF: Float,
        hazeR: Int, hazeG: Int, hazeB: Int, midSkyR: Int, midSkyG: Int, midSkyB: Int,
        zenithR: Int, zenithG: Int, zenithB: Int, col: Int
    ) {
        // Tangent of the ray through the pixel centre, hence the + 0.5.
        val tanX = ((col + 0.5f) - (bufW * 0.5f)) / bufFocalX
        // Pitch shrinks the sideways component of the ray's ground track.
        val xYawFactor = cam.cosPitch * tanX

        val rayDirEast = cam.sinYaw + cam.cosYaw * xYawFactor
        val rayDirNorth = cam.cosYaw - cam.sinYaw * xYawFactor

        // The floor keeps the division finite if both ground components vanish.
        val len = sqrt(rayDirEast * rayDirEast + rayDirNorth * rayDirNorth)
            .coerceAtLeast(1e-6)
        val normEast = (rayDirEast / len).toFloat()
        val normNorth = (rayDirNorth / len).toFloat()
        val sunAzDot = (normEast * sunEast + normNorth * sunNorth).coerceIn(-1f, 1f)
        // Glint starts only within about 49 degrees of the sun azimuth (cos 0.65). Squaring
        // softens the onset.
        val sunGlintAzFactor = ((sunAzDot - 0.65f) / 0.35f).coerceIn(0f, 1f)
        val sunGlintPower = sunGlintAzFactor * sunGlintAzFactor

        // Per-unit-distance steps along the ray's ground track, in lat/lon and in
        // world-pixel space.
        val stepLatPerZ = rayDirNorth * dLatPerNorthNm
        val stepLonPerZ = rayDirEast * dLonPerEastNm
        val stepWxPerZ = stepLonPerZ * dWorldXPerLon
        val stepWyPerZ = stepLatPerZ * dWorldYPerLat

        // rowCursor is the lowest row not yet filled; the march distance grows
        // by 1.95% plus a fixed increment every step.
        var rowCursor = bufH
        // Distances are in nautical miles. The first three samples sit at 0.015, about 0.0233 and
        // about 0.0318.
        var prevAzimuthDist = 0.015
        var prevElevFt = 0.0f
        var prevSlopeEast = 0.0f
        var prevSlopeNorth = 0.0f
        var azimuthDist = 0.015

        for (step in 0 until numSteps) {
            if (rowCursor <= 0) break

            val stepLat = cam.lat + azimuthDist * stepLatPerZ
            val stepLon = cam.lon + azimuthDist * stepLonPerZ
            val stepWx10 = camWorldX10 + azimuthDist * stepWxPerZ
            val stepWy10 = camWorldY10 + azimuthDist * stepWyPerZ

            val (rawElevFt, dzEastFt, dzNorthFt) = sampleFastElevationAndSlope(
                centerTx10, centerTy10, demTiles10, stepWx10, stepWy10, stepLat, stepLon
            )
            // Exaggerated land relief should affect captured/procedural terrain, not open water.
            val renderedElevFt = if (rawElevFt > 0.5f) rawElevFt.toDouble() * ALT_FAST else 0.0
            // 6076.1155 ft per nautical mile puts height in the same units as azimuthDist.
            val parallelDeltaY = renderedElevFt - cam.altFeet
            val parallelNm = parallelDeltaY / 6076.1155

            val zCam = cam.cosPitch * azimuthDist + cam.sinPitch * parallelNm

            // Samples behind or too close to the camera's depth plane are never drawn.
            if (zCam > 0.012) {
                val yCam = cam.cosPitch * parallelNm - cam.sinPitch * azimuthDist
                val screenYF = bufHorizonCenterY - (yCam / zCam).toFloat() * bufFocalY
                val targetYEnd = screenYF.toInt().coerceIn(0, bufH)

                // Only terrain that projects above the rows already filled is drawn. Nearer ground
                // hides lower, farther ground.
                if (targetYEnd < rowCursor) {
                    val spanRows = (rowCursor - targetYEnd).coerceAtLeast(1)
                    // The first segment starts at 85% of the first distance and uses that sample's
                    // own height and slopes.
                    val segStartZ = if (step == 0) 0.85 * azimuthDist else prevAzimuthDist
                    val segStartElevFt = if (step == 0) rawElevFt else prevElevFt
                    val segStartEast = if (step == 0) dzEastFt else prevSlopeEast
                    val segStartNorth = if (step == 0) dzNorthFt else prevSlopeNorth

                    for (r in targetYEnd until rowCursor) {
                        // blend is 0 at the lowest new row and approaches 1 at targetYEnd.
                        // Distance, height and slopes are interpolated from the previous sample to
                        // this one.
                        val blend = (rowCursor - 1 - r).toFloat() / spanRows.toFloat()
                        val lZ = segStartZ + (azimuthDist - segStartZ) * blend
                        val lWx10 = camWorldX10 + lZ * stepWxPerZ
                        val lWy10 = camWorldY10 + lZ * stepWyPerZ

                        // Shading gets the raw interpolated height, not the exaggerated one.
                        val lElev = segStartElevFt + (rawElevFt - segStartElevFt) * blend
                        val lSlopeEast = segStartEast + (dzEastFt - segStartEast) * blend
                        val lSlopeNorth = segStartNorth + (dzNorthFt - segStartNorth) * blend

                        val lWaveT = wavePhaseRad

                        // Canopy ripple applies only to land above 2.5 ft within 14 nm.
                        val canopyWave = if (lElev > 2.5f && lZ < 14.0) {
                            (sin(lWx10 * 2.1 + lWy10 * 1.7) * cos(lWx10 * 1.5 - lWy10 * 2.3)).toFloat()
                        } else { 0f }

                        val rowColor = shadeWorldSurfacePoint(
                            lWaveT, hazeR, hazeG, hazeB, sunEast, sunNorth, sunUp,
                            centerTx12, centerTy12, satTiles12, centerTx10, centerTy10, satTiles10,
                            lWx10, lWy10, lZ, lElev, lSlopeEast, lSlopeNorth, canopyWave, sunGlintPower
                        )
                        pixels[r * bufW + col] = rowColor
                    }
                    // rowCursor only moves upward, so no row is painted twice.
                    rowCursor = targetYEnd
                }
            }

            // Updated even when the sample was hidden or skipped. The next drawn segment therefore
            // starts from the last sample taken.
            prevAzimuthDist = azimuthDist
            prevElevFt = rawElevFt
            prevSlopeEast = dzEastFt
            prevSlopeNorth = dzNorthFt
            azimuthDist += 0.0195 * azimuthDist + 0.008
        }

        // Remaining rows: sky above the horizon, sea gradient below it
        for (r in 0 until rowCursor) {
            val skyArgb: Int
            // Unfilled rows below the horizon get the sea gradient, and those above get the sky.
            if (r > horizonRowF) {
                // Below horizon: fade from haze to deep sea blue
                val dipT = ((r - horizonRowF) / (bufH - horizonRowF).coerceAtLeast(1f)).coerceIn(0f, 1f)
                val sR = (hazeR + (18 - hazeR) * dipT).toInt().coerceIn(0, 255)
                val sG = (hazeG + (72 - hazeG) * dipT).toInt().coerceIn(0, 255)
                val sB = (hazeB + (128 - hazeB) * dipT).toInt().coerceIn(0, 255)
                skyArgb = (0xFF shl 24) or (sR shl 16) or (sG shl 8) or sB
            } else {
                // Smooth 3-stop sky gradient
                val elevFrac = ((horizonRowF - r) / horizonRowF).coerceIn(0f, 1f) // 0.0 at horizon, 1.0 at top

                val skyR: Float; val skyG: Float; val skyB: Float
                // The lowest 32% of the sky uses the haze-to-mid-sky stop.
                if (elevFrac < 0.32f) {
                    // Interpolate horizon haze -> mid sky
                    val t = elevFrac / 0.32f
                    // Smoothstep gives zero slope at both ends, so the band edge shows no crease.
                    val smoothT = t * t * (3f - 2f * t)
                    skyR = hazeR + (midSkyR - hazeR) * smoothT
                    skyG = hazeG + (midSkyG - hazeG) * smoothT
                    skyB = hazeB + (midSkyB - hazeB) * smoothT
                } else {
                    // Interpolate mid sky -> zenith
                    val t = ((elevFrac - 0.32f) / 0.68f).coerceIn(0f, 1f)
                    skyR = midSkyR + (zenithR - midSkyR) * t
                    skyG = midSkyG + (zenithG - midSkyG) * t
                    skyB = midSkyB + (zenithB - midSkyB) * t
                }

                // Sun bloom in the sky toward the sun azimuth
                var finalSkyR = skyR; var finalSkyG = skyG; var finalSkyB = skyB
                // Bloom appears only within about 63 degrees of the sun azimuth (cos 0.45).
                if (sunAzDot > 0.45f) {
                    // The bloom is centred 28% of the way from the horizon to the top row.
                    val sunElevTarget = 0.28f; val deltaElev = (elevFrac - sunElevTarget)
                    val deltaAz = (sunAzDot - 1f)
                    val sunDist2 = (deltaElev * deltaElev * 3.5f + deltaAz * deltaAz * 6f)
                    // At the 0.45 cutoff the bloom is exp(-4.05) * 0.75, about 0.013, so the edge
                    // is barely visible. At the centre it is 0.75.
                    if (sunDist2 < 0.45f) {
                        val bloom = (sunDist2.toDouble() * (-9.0)).let { exp(it).toFloat() } * 0.75f
                        finalSkyR += (255f - finalSkyR) * bloom
                        finalSkyG += (246f - finalSkyG) * bloom
                        finalSkyB += (215f - finalSkyB) * bloom
                    }
                }

                val skyRInt = finalSkyR.toInt().coerceIn(0, 255)
                val skyGInt = finalSkyG.toInt().coerceIn(0, 255)
                val skyBInt = finalSkyB.toInt().coerceIn(0, 255)
                skyArgb = (0xFF shl 24) or (skyRInt shl 16) or (skyGInt shl 8) or skyBInt
            }
            pixels[r * bufW + col] = skyArgb
        }
    }
}
