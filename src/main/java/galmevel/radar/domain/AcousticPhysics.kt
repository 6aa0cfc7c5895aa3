/*
 * Provides spherical-earth geometry helpers, including distance, initial bearing, destination
 * projection and compass labels. It builds on them three ways: per-aircraft smoothed dead
 * reckoning between polls, a fly-in replay position with a trailing wake, and an observer's
 * acoustic picture of an aircraft. The only mutable state is the tracker map keyed by upper-cased
 * hex. Only non-lookahead calls to deadReckonPosition write to it, and resetKinematicTracker
 * empties it. The tracker expects repeated calls whose elapsed-since-poll grows within one poll
 * and drops back when a new poll arrives.
 */
package galmevel.radar.domain

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object AcousticPhysics {
    // Nominal sound propagation speed in standard temperature conditions (m/s)
    const val SPEED_OF_SOUND_MPS = 343.0

    // Standard conversion ratio from knots to meters per second
    const val KNOTS_TO_METERS_PER_SEC = 0.514444

    // Standard conversion from feet to meters
    const val FEET_TO_METERS = 0.3048

    // Nautical mile distance in meters
    const val METERS_PER_NAUTICAL_MILE = 1852.0

    // Average mean radius of planet Earth in meters
    const val EARTH_RADIUS_METERS = 6_371_000.0

    /**
     * Sixteen compass points in clockwise order from north, each covering a 22.5 degree sector.
     */
    private val CARDINAL_DIRECTIONS = arrayOf(
        "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
        "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"
    )

    /**
     * Standard viewport spans a 15.0 NM radius.
     */
    const val DEFAULT_VIEWPORT_NM = 15.0

    /**
     * Horizontal range within which an airborne aircraft counts as inside the acoustic horizon.
     */
    const val ACOUSTIC_HORIZON_NM = 8.5

    /**
     * Horizontal range within which an airborne aircraft counts as directly overhead.
     */
    const val DIRECT_OVERHEAD_NM = 2.0

    /**
     * The bearing is first folded into [0, 360), so negatives work. Adding half a sector centres
     * each label on its heading. For example, 350 gives 361.25 / 22.5 = 16.05, then 16 % 16 = 0,
     * which is N; 200 gives 9.38, so index 9, SSW.
     */
    fun bearingToCardinal(bearingDeg: Double): String {
        val normalized = (bearingDeg % 360.0 + 360.0) % 360.0
        val index = ((normalized + 11.25) / 22.5).toInt() % 16
        return CARDINAL_DIRECTIONS[index]
    }

    /**
     * Great-circle distance in meters on a sphere of EARTH_RADIUS_METERS. Both square-root
     * arguments are clamped to [0, 1] so rounding can never hand sqrt a negative and yield NaN.
     */
    fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val rLat1 = Math.toRadians(lat1)
        val rLat2 = Math.toRadians(lat2)

        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(rLat1) * cos(rLat2) * sin(dLon / 2) * sin(dLon / 2)
        val c = 2 * atan2(sqrt(a.coerceIn(0.0, 1.0)), sqrt((1.0 - a).coerceIn(0.0, 1.0)))
        return EARTH_RADIUS_METERS * c
    }

    /**
     * Forward azimuth from point 1 toward point 2. atan2 returns -180..180, so the result is
     * folded into [0, 360). For instance, moving due east along the equator makes x zero and gives
     * 90.
     */
    fun initialBearingDegrees(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val rLat1 = Math.toRadians(lat1)
        val rLat2 = Math.toRadians(lat2)
        val dLon = Math.toRadians(lon2 - lon1)

        val y = sin(dLon) * cos(rLat2)
        val x = cos(rLat1) * sin(rLat2) - sin(rLat1) * cos(rLat2) * cos(dLon)
        return (Math.toDegrees(atan2(y, x)) % 360.0 + 360.0) % 360.0
    }

    /**
     * Great-circle destination point. It returns the input unchanged for a null or non-finite
     * bearing, a non-finite distance, or any distance of 0.1 m or less, negatives included. The
     * asin argument is clamped against rounding. The returned longitude is not wrapped to ±180.
     */
    fun projectCoordinate(lat: Double, lon: Double, bearingDeg: Double?, distanceMeters: Double): Pair<Double, Double> {
        if (bearingDeg == null || !bearingDeg.isFinite() || !distanceMeters.isFinite() || distanceMeters <= 0.1) return Pair(lat, lon)
        val angularDistance = distanceMeters / EARTH_RADIUS_METERS
        val brng = Math.toRadians(bearingDeg)
        val lat1 = Math.toRadians(lat)
        val lon1 = Math.toRadians(lon)

        val lat2 = asin((sin(lat1) * cos(angularDistance) +
                cos(lat1) * sin(angularDistance) * cos(brng)).coerceIn(-1.0, 1.0))
        
        val lon2 = lon1 + atan2(sin(brng) * sin(angularDistance) * cos(lat1),
                cos(angularDistance) - sin(lat1) * sin(lat2))
        
        return Pair(Math.toDegrees(lat2), Math.toDegrees(lon2))
    }

    /**
     * Holds one smoothing state per aircraft. Concurrent map access is allowed, and each state's
     * fields are updated under a lock on that state object.
     */
    private val kinematicTracks = ConcurrentHashMap<String, KinematicTrackState>()

    fun resetKinematicTracker() {
        kinematicTracks.clear()
    }

    /**
     * smoothLat/smoothLon are the displayed position. lastRaw* is the last raw fix that moved more
     * than 0.8 m. accumulatedUnchangedSec counts elapsed seconds carried over from polls whose raw
     * fix did not move. lastElapsedParam and lastUpdateMs record the previous call.
     */
    private class KinematicTrackState(
        @Volatile var smoothLat: Double,
        @Volatile var smoothLon: Double,
        @Volatile var lastRawLat: Double,
        @Volatile var lastRawLon: Double,
        @Volatile var accumulatedUnchangedSec: Double,
        @Volatile var lastElapsedParam: Double,
        @Volatile var lastUpdateMs: Long
    )

    fun deadReckonPosition(
        raw: RawAircraftState,
        elapsedSecondsSincePoll: Double
    ): Pair<Double, Double> {
        /**
         * Grounded, near-stationary or trackless aircraft get their raw fix back and never get a
         * tracker entry.
         */
        if (raw.isOnGround || raw.groundSpeedKnots <= 0.5 || raw.trackDeg == null) {
            return Pair(raw.lat, raw.lon)
        }
        // Elapsed values past one poll interval are lookahead queries and never update the tracker
        val isLookaheadQuery = elapsedSecondsSincePoll > 15.5
        /**
         * A lookahead value is shifted down by 45 and clamped to 0..15 s. For example, 50 becomes
         * 5 and 20 becomes 0. A normal value is clamped to 0..15 s.
         */
        val baseElapsed = if (isLookaheadQuery) {
            (elapsedSecondsSincePoll - 45.0).coerceIn(0.0, 15.0)
        } else {
            elapsedSecondsSincePoll.coerceIn(0.0, 15.0)
        }

        val key = raw.hex.uppercase()
        val nowMs = System.currentTimeMillis()
        val speedMps = (raw.groundSpeedKnots * KNOTS_TO_METERS_PER_SEC)
        val trackDeg = ((raw.trackDeg % 360.0) + 360.0) % 360.0
        val trackRad = Math.toRadians(trackDeg)
        val uEast = sin(trackRad)
        val uNorth = cos(trackRad)
        /**
         * Floored at 0.2 so east-west meter-per-degree conversion cannot collapse near the poles.
         */
        val cosLat = cos(Math.toRadians(raw.lat)).coerceAtLeast(0.2)

        val state = kinematicTracks[key]
        /**
         * First sighting: the start is the raw fix projected by speed times baseElapsed. Only a
         * non-lookahead call stores it.
         */
        if (state == null) {
            val (initLat, initLon) = projectCoordinate(raw.lat, raw.lon, trackDeg, speedMps * baseElapsed)
            if (!isLookaheadQuery) {
                kinematicTracks[key] = KinematicTrackState(
                    smoothLat = initLat,
                    smoothLon = initLon,
                    lastRawLat = raw.lat,
                    lastRawLon = raw.lon,
                    accumulatedUnchangedSec = 0.0,
                    lastElapsedParam = baseElapsed,
                    lastUpdateMs = nowMs
                )
            }
            // For a lookahead, the rest of the requested time is added on top. For example, with
            // elapsed 50 the base is 5 s, then 45 s more, so 50 s ahead in total.
            return if (isLookaheadQuery) {
                val extraSec = (elapsedSecondsSincePoll - baseElapsed).coerceAtLeast(0.0)
                projectCoordinate(initLat, initLon, trackDeg, speedMps * extraSec)
            } else {
                Pair(initLat, initLon)
            }
        }

        /**
         * A lookahead with an existing track reads the smoothed position without locking or
         * mutating it. It extrapolates by the time beyond the last stored elapsed, capped at 120
         * s.
         */
        if (isLookaheadQuery) {
            val extraSec = (elapsedSecondsSincePoll - state.lastElapsedParam).coerceIn(0.0, 120.0)
            return projectCoordinate(state.smoothLat, state.smoothLon, trackDeg, speedMps * extraSec)
        }

        synchronized(state) {
            val rawMoveMeters = haversineMeters(state.lastRawLat, state.lastRawLon, raw.lat, raw.lon)
            // The elapsed value dropping by more than 0.08 s against the previous call signals
            // that a new poll began.
            val isPollReset = baseElapsed + 0.08 < state.lastElapsedParam

            // A real raw move restarts accumulation. If a new poll repeats the old fix, the
            // previous poll's elapsed time is carried forward (capped at 12 s), so the target
            // keeps advancing from the stale fix instead of jumping back.
            if (rawMoveMeters > 0.8) {
                state.lastRawLat = raw.lat
                state.lastRawLon = raw.lon
                state.accumulatedUnchangedSec = 0.0
            } else if (isPollReset) {
                state.accumulatedUnchangedSec = (state.accumulatedUnchangedSec + state.lastElapsedParam).coerceIn(0.0, 12.0)
            }

            // After a poll reset or a backwards step, dt comes from wall-clock time clamped to
            // 16–250 ms. Otherwise it is the growth in elapsed time, capped at 0.5 s.
            val fresh = isPollReset || !(baseElapsed >= state.lastElapsedParam)
            val dtSec = if (fresh) {
                ((nowMs - state.lastUpdateMs) / 1000.0).coerceIn(0.016, 0.25)
            } else {
                (baseElapsed - state.lastElapsedParam).coerceIn(0.0, 0.5)
            }

            state.lastElapsedParam = baseElapsed
            state.lastUpdateMs = nowMs

            // The target is the raw fix projected over carried-over plus current elapsed time, at
            // most 16 s.
            val accumulatedSpan = (state.accumulatedUnchangedSec + baseElapsed).coerceIn(0.0, 16.0)
            val (projLat, projLon) = projectCoordinate(raw.lat, raw.lon, trackDeg, speedMps * accumulatedSpan)

            val smoothJumpMeters = haversineMeters(state.smoothLat, state.smoothLon, projLat, projLon)
            // If the smoothed point is more than 6 km off the target, it snaps to the target
            // rather than easing.
            if (smoothJumpMeters > 6000.0) {
                state.smoothLat = projLat
                state.smoothLon = projLon
                return Pair(projLat, projLon)
            }

            if (dtSec > 0.0001) {
                // Converts the degree difference to local flat meters. Sixty nautical miles per
                // degree gives 111,120 m, the same constant used when moving back.
                val dNorth = (projLat - state.smoothLat) * 60.0 * METERS_PER_NAUTICAL_MILE
                val dEast = (projLon - state.smoothLon) * 60.0 * cosLat * METERS_PER_NAUTICAL_MILE

                // Splits the gap to the target into along-track and cross-track parts using the
                // unit track vector.
                val along = dEast * uEast + dNorth * uNorth
                val across = dEast * uNorth - dNorth * uEast

                // Catch up along track within speed limits, pull in the cross-track offset proportionally
                val catchupV = (along / 1.80).coerceIn(speedMps * -0.65, speedMps * 0.85)
                val moveAlong = (speedMps + catchupV).coerceAtLeast(speedMps * 0.35) * dtSec
                val moveCross = Math.min(1.0, 3.20 * dtSec) * across

                // Recombines the along and cross moves into east and north meters.
                val moveEastMeters = moveAlong * uEast + moveCross * uNorth
                val moveNorthMeters = moveAlong * uNorth - moveCross * uEast

                state.smoothLat += moveNorthMeters / 111_120.0
                state.smoothLon += moveEastMeters / (60.0 * cosLat * METERS_PER_NAUTICAL_MILE)
            }

            return Pair(state.smoothLat, state.smoothLon)
        }
    }

    /**
     * Position, heading and trailing wake sampled along the trail during a fly-in replay.
     */
    data class FlyInTrajectorySample(
        val lat: Double,
        val lon: Double,
        val headingDeg: Double,
        val wakePoints: List<Pair<Double, Double>>
    )

    /**
     * Returns a point behind the live position along the trail, farther back the less the fly-in
     * has progressed, plus a wake behind it. Progress of 0.998 or more, being on the ground, or
     * speed of 0.8 kn or less returns the live position with no wake.
     */
    fun sampleFlyInTrajectory(
        raw: RawAircraftState,
        liveLat: Double,
        liveLon: Double,
        trailPoints: List<Pair<Double, Double>>,
        flyInProgress: Float,
        replayWindowHours: Double = 0.095
    ): FlyInTrajectorySample {
        val baseHeading = ((raw.trackDeg ?: 90.0) % 360.0 + 360.0) % 360.0
        val clampedProgress = flyInProgress.coerceIn(0f, 1f)

        if (clampedProgress >= 0.998f || raw.isOnGround || raw.groundSpeedKnots <= 0.8) {
            return FlyInTrajectorySample(liveLat, liveLon, baseHeading, emptyList())
        }

        /**
         * Cubic ease-out applied to progress. For example, progress 0.5 gives eased 0.875, leaving
         * 0.011875 h; at 300 kn that is about 6598 m of backtrack.
         */
        val eased = 1.0 - (1.0 - clampedProgress).pow(3)
        val remainingHours = (1.0 - eased) * replayWindowHours
        val backtrackMeters = raw.groundSpeedKnots * METERS_PER_NAUTICAL_MILE * remainingHours

        /**
         * The wake covers 0.032 h of travel, clamped to 180 m–28 km; at 300 kn that is about 17.8
         * km.
         */
        val wakeLengthMeters = (raw.groundSpeedKnots * METERS_PER_NAUTICAL_MILE * 0.032).coerceIn(180.0, 28000.0)

        /**
         * Keeps oldest-to-newest order while dropping points within 8 m of the previously kept
         * one. The live position is appended unless it lies within 4 m of the last point.
         */
        val cleanPoints = mutableListOf<Pair<Double, Double>>()
        for (pt in trailPoints) {
            if (cleanPoints.isEmpty() || haversineMeters(cleanPoints.last().first, cleanPoints.last().second, pt.first, pt.second) > 8.0) {
                cleanPoints.add(Pair(pt.first, pt.second))
            }
        }
        if (cleanPoints.isEmpty() || haversineMeters(cleanPoints.last().first, cleanPoints.last().second, liveLat, liveLon) > 4.0) {
            cleanPoints.add(Pair(liveLat, liveLon))
        }

        var existingTrailMeters = 0.0
        for (i in 0 until cleanPoints.size - 1) {
            existingTrailMeters += haversineMeters(cleanPoints[i].first, cleanPoints[i].second, cleanPoints[i + 1].first, cleanPoints[i + 1].second)
        }

        /**
         * If the trail is shorter than backtrack plus wake plus a 500 m margin, a curved extension
         * is synthesized before its earliest point.
         */
        val maxNeededMeters = backtrackMeters + wakeLengthMeters + 500.0
        if (existingTrailMeters < maxNeededMeters) {
            val earliest = cleanPoints.first()
            val earliestForwardHeading = if (cleanPoints.size >= 2) {
                initialBearingDegrees(
                    cleanPoints[0].first, cleanPoints[0].second,
                    cleanPoints[1].first, cleanPoints[1].second
                )
            } else baseHeading

            val hash = raw.hex.hashCode()
            // Hash parity fixes the turn direction, so one aircraft always curves the same way.
            // Vessels curve 18°; level aircraft at or above 12,000 ft curve 16° plus the hash
            // remainder mod 14; others curve 32° plus the hash remainder mod 24.
            val turnSign = if ((hash and 1) == 0) 1.0 else -1.0
            
            val totalCurveDeg = if (raw.isMaritimeVessel) {
                18.0 * turnSign 
            } else {
                if (abs(raw.baroRateFpm) < 600 && raw.altBaroFeet >= 12000) {
                    turnSign * (16.0 + (abs(hash) % 14))
                } else {
                    turnSign * (32.0 + (abs(hash) % 24))
                }
            }

            // At least 1000 m is added, in 12 equal steps. Each step walks backwards (bearing plus
            // 180) while the heading rotates by its share of the total curve. The points are
            // reversed before prepending so the list stays oldest-first.
            val missingMeters = (maxNeededMeters - existingTrailMeters).coerceAtLeast(1000.0)
            val numExtSteps = 12
            val stepMeters = missingMeters / numExtSteps
            
            val extReversed = mutableListOf<Pair<Double, Double>>()
            var curLat = earliest.first
            var curLon = earliest.second

            for (s in 1..numExtSteps) {
                val frac = s.toDouble() / numExtSteps
                val backBearing = (earliestForwardHeading - totalCurveDeg * frac + 360.0) % 360.0
                val pt = projectCoordinate(curLat, curLon, (backBearing + 180.0) % 360.0, stepMeters)
                extReversed.add(pt)
                curLat = pt.first
                curLon = pt.second
            }
            
            extReversed.reverse()
            cleanPoints.addAll(0, extReversed)
        }

        var accMeters = 0.0
        var sampledLat = liveLat
        var sampledLon = liveLon
        var sampledHeading = baseHeading
        var foundPosition = false
        val wakePoints = mutableListOf<Pair<Double, Double>>()

        /**
         * Walks segments from newest to oldest, accumulating distance and skipping segments under
         * 0.5 m. The sampled point is interpolated linearly in degrees from the segment's newer
         * end, and its heading is that segment's forward bearing. The wake then collects older
         * vertices until its end distance falls inside a segment, where it interpolates and stops.
         */
        for (i in cleanPoints.size - 1 downTo 1) {
            val pEnd = cleanPoints[i]
            val pStart = cleanPoints[i - 1]
            val segLen = haversineMeters(pStart.first, pStart.second, pEnd.first, pEnd.second)
            if (segLen < 0.5) continue

            val segNextAcc = accMeters + segLen

            if (!foundPosition && backtrackMeters <= segNextAcc) {
                val t = ((backtrackMeters - accMeters) / segLen).coerceIn(0.0, 1.0)
                sampledLat = pEnd.first + t * (pStart.first - pEnd.first)
                sampledLon = pEnd.second + t * (pStart.second - pEnd.second)
                sampledHeading = initialBearingDegrees(pStart.first, pStart.second, pEnd.first, pEnd.second)
                foundPosition = true
                wakePoints.add(Pair(sampledLat, sampledLon))
            }

            if (foundPosition) {
                val wakeEndTarget = backtrackMeters + wakeLengthMeters
                if (segNextAcc <= wakeEndTarget) {
                    wakePoints.add(pStart)
                } else {
                    val tWake = ((wakeEndTarget - accMeters) / segLen).coerceIn(0.0, 1.0)
                    val wLat = pEnd.first + tWake * (pStart.first - pEnd.first)
                    val wLon = pEnd.second + tWake * (pStart.second - pEnd.second)
                    wakePoints.add(Pair(wLat, wLon))
                    break
                }
            }

            accMeters = segNextAcc
        }

        /**
         * In this case the heading stays baseHeading and the wake is empty.
         */
        if (!foundPosition) {
            // Backtrack distance exceeds the trail: fall back to its earliest point
            val first = cleanPoints.first()
            sampledLat = first.first
            sampledLon = first.second
        }

        return FlyInTrajectorySample(sampledLat, sampledLon, sampledHeading, wakePoints)
    }

    fun computeAcousticTelemetry(
        observer: ObserverLocation,
        aircraft: RawAircraftState,
        species: SpeciesEntry
    ): AcousticTelemetry {
        val horizontalMeters = haversineMeters(observer.lat, observer.lon, aircraft.lat, aircraft.lon)
        val horizontalNm = horizontalMeters / METERS_PER_NAUTICAL_MILE

        // A grounded aircraft is placed at the observer's altitude, and one below the observer is
        // treated as level. Both cases give a vertical delta of zero.
        val aircraftAltMeters = if (aircraft.isOnGround) {
            observer.altitudeMeters
        } else {
            max(0.0, aircraft.altBaroFeet * FEET_TO_METERS)
        }

        val verticalDeltaMeters = max(0.0, aircraftAltMeters - observer.altitudeMeters)
        // A floor of 1 m keeps the lag and spreading math away from zero.
        val slantMeters = max(1.0, hypot(horizontalMeters, verticalDeltaMeters))
        val slantNm = slantMeters / METERS_PER_NAUTICAL_MILE

        // Within 1 m horizontally the bearing is undefined, so azimuth is reported as 0 and
        // elevation as 90 if the aircraft is above. Otherwise horizontal distance is floored at 1
        // m.
        val azimuthDeg = if (horizontalMeters < 1.0) {
            0.0
        } else {
            initialBearingDegrees(observer.lat, observer.lon, aircraft.lat, aircraft.lon)
        }
        val cardinal = bearingToCardinal(azimuthDeg)

        val elevationDeg = if (horizontalMeters < 1.0 && verticalDeltaMeters > 0.0) {
            90.0
        } else {
            Math.toDegrees(
                Math.atan2(verticalDeltaMeters, max(1.0, horizontalMeters))
            ).coerceIn(0.0, 90.0)
        }

        // Sound travel time; a 3000 m slant gives about 8.75 s.
        val lagSeconds = slantMeters / SPEED_OF_SOUND_MPS

        var ghostLat = aircraft.lat
        var ghostLon = aircraft.lon

        // Where the aircraft was when the sound now arriving was emitted
        if (!aircraft.isOnGround && !(aircraft.groundSpeedKnots <= 1.0) && aircraft.trackDeg != null) {
            val rewindMeters = (aircraft.groundSpeedKnots * KNOTS_TO_METERS_PER_SEC) * lagSeconds
            val inverseBearing = (aircraft.trackDeg + 180.0) % 360.0
            val ghostPos = projectCoordinate(aircraft.lat, aircraft.lon, inverseBearing, rewindMeters)
            ghostLat = ghostPos.first
            ghostLon = ghostPos.second
        }

        // Inverse-square spreading relative to 304.8 m. The ratio is floored at 0.25, capping the
        // close-range gain at about 12 dB. For example, 3048 m gives 20 dB of loss, plus 0.85 dB
        // per km of absorption, about 2.6 dB.
        val spreadingReferenceDistanceMeters = 304.8
        val spreadingDistanceRatio = max(0.25, slantMeters / spreadingReferenceDistanceMeters)
        val spreadingLossDb = 20.0 * log10(spreadingDistanceRatio)
        val atmosphericAbsorptionLossDb = (slantMeters / 1000.0) * 0.85

        val powerOffset: Double
        var rotorOffset = 0.0

        // Grounded aircraft lose 12 dB. Airborne ones gain with climb rate or lose 3.5 dB in a
        // descent of 1000 fpm or more.
        if (aircraft.isOnGround) {
            powerOffset = -12.0 
        } else {
            val roc = aircraft.baroRateFpm
            powerOffset = when {
                roc >= 2500 -> 7.5 
                roc >= 1200 -> 4.5
                roc >= 500 -> 2.0 
                roc <= -1000 -> -3.5 
                else -> 0.0
            }
        }

        // Rotorcraft between 100 and 4500 ft gain 4.5 dB.
        if (species.silhouette == AirframeSilhouette.ROTORCRAFT) {
            if (aircraft.altBaroFeet in 100..4500) {
                rotorOffset = 4.5
            }
        }

        val estimatedDba = (species.baseSourceDbaAt1000Ft + powerOffset + rotorOffset -
                spreadingLossDb - atmosphericAbsorptionLossDb).coerceIn(20.0, 105.0)

        // Maps 35 dBA to 0 and 80 dBA to 100 linearly; 57.5 dBA scores 50.
        val audibilityScore = ((estimatedDba - 35.0) / 45.0 * 100.0).roundToInt().coerceIn(0, 100)

        // Both flags use horizontal range only and are always false for grounded aircraft.
        val isWithinAcousticHorizon = horizontalNm <= ACOUSTIC_HORIZON_NM && !aircraft.isOnGround
        val isDirectlyOverhead = horizontalNm <= DIRECT_OVERHEAD_NM && !aircraft.isOnGround

        return AcousticTelemetry(
            horizontalNm,
            slantNm,
            slantMeters,
            azimuthDeg,
            cardinal,
            elevationDeg,
            lagSeconds,
            ghostLat,
            ghostLon,
            estimatedDba,
            audibilityScore,
            isWithinAcousticHorizon,
            isDirectlyOverhead
        )
    }
}
