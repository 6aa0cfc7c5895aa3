/*
 * Scores one tracked contact for how notable it is, decides whether it should raise an alert, and
 * builds that alert. evaluateInterest returns early for vessels with a flat speed-based score. For
 * aircraft it collects reasons and matching detail text from squawk, callsign, operator, hex,
 * type, rarity, altitude, sound level, turning and climb rate, then sums the reason points into a
 * capped score. shouldTriggerAlert reads that evaluation along with a caller-held map of last
 * alerts per hex. buildApproachAlert turns an accepted aircraft into an alert record whose id
 * repeats within each cooldown-sized time bucket.
 */
package galmevel.radar.domain

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * InterestingAircraftEngine
 *
 * Evaluates telemetry, metadata flags and real-time flight profiles
 * to detect anomalous or highly notable traffic:
 *  - Emergency Squawks (7500, 7600, 7700, 7777)
 *  - Circling / Orbiting Patterns
 *  - Unfiltered Military / Coast Guard / Rescue Airframes
 *  - High-Thrust Climbs / Low passes
 */
object InterestingAircraftEngine {

    // Scoring thresholds
    const val INTEREST_ALERT_THRESHOLD = 40
    /**
     * Equals 1,200,000 ms. It serves both as the minimum gap between alerts for one hex in
     * shouldTriggerAlert and as the bucket width for alert ids in buildApproachAlert.
     */
    const val ALERT_COOLDOWN_MS = 20 * 60 * 1000L // 20-minute alert cooldown window per airframe
    /**
     * Compared in step 7 against cumulativeTurnDegrees, which the caller supplies; this object
     * does not add up turns itself.
     */
    const val CIRCLING_THRESHOLD_DEGREES = 240.0
    const val CIRCLING_WINDOW_MS = 3 * 60 * 1000L // 3-minute heading window

    // Emergency Squawk recognition lists
    private val EMERGENCY_SQUAWKS = setOf("7700", "7600", "7500", "7777")

    // Unfiltered military / Coast Guard / Rescue designations
    private val COAST_GUARD_OR_RESCUE_PREFIXES = listOf(
        "RESCU", "COAST", "CGRD", "USCG", "MEDEVAC", "LIFE", "AIRMED", "AEROMED", "FURA", "CBP"
    )
    /**
     * Matched with startsWith against the uppercased callsign, so any callsign that merely begins
     * with one of these strings counts as military.
     */
    private val MILITARY_CALLSIGN_PREFIXES = listOf(
        "RCH", "CNV", "PAT", "NAVY", "ARMY", "USAF", "KING", "JOLLY", "HAWK", "VIPER",
        "DOOM", "BONE", "SENTRY", "TEAL", "NOAA", "CAP", "GUARD"
    )
    private val MILITARY_TYPE_CODES = setOf(
        "C17", "C5M", "C130", "C30J", "P8", "V22", "H60", "H47", "F16", "F35", "E3TF", "E2", "K35R", "CN35", "AS65"
    )

    /**
     * Tracking struct to analyze the sliding-window change in track heading.
     */
    data class HeadingSample(
        val timestampMs: Long,
        val trackDeg: Double,
        val turnDeltaDeg: Double
    )

    /**
     * The +540 keeps the sum non-negative for inputs in 0..360, and the modulo and -180 then fold
     * it into -180..180 before abs. Example: 350 to 10 gives (10-350+540)=200, 200%360=200,
     * 200-180=20. The reverse direction, 10 to 350, gives 880%360=160, then -20, so the result is
     * also 20.
     */
    fun shortestAngleDeltaDegrees(fromDeg: Double, toDeg: Double): Double {
        val diff = ((toDeg - fromDeg + 540) % 360) - 180
        return abs(diff)
    }

    /**
     * Evaluates aircraft data for unusual profiles.
     */
    fun evaluateInterest(
        raw: RawAircraftState,
        species: SpeciesEntry,
        acoustic: AcousticTelemetry,
        isNewSpecies: Boolean,
        cumulativeTurnDegrees: Double = 0.0
    ): InterestEvaluation {
        // reasons feeds the score, the badge and the alert logic. detailParts only builds the
        // summary text, so a reason can be added without any matching detail.
        val reasons = mutableListOf<InterestReason>()
        val detailParts = mutableListOf<String>()

        // Intercept pure Maritime Vessels to short-circuit aerial interest pipelines
        if (raw.isMaritimeVessel || species.silhouette == AirframeSilhouette.MARITIME_VESSEL) {
            // Vessels skip every aerial check. Speed alone sets the score, e.g. 3 kt gives 35 and
            // 1 kt gives 20. No reasons are recorded, so shouldTriggerAlert never treats them as
            // emergencies.
            val sogStr = "${raw.groundSpeedKnots.roundToInt()} kt"
            val dest = raw.destinationIata?.takeIf { it.isNotBlank() }?.let { " → $it" } ?: ""
            val score = if (raw.groundSpeedKnots >= 2.0) 35 else 20
            // A 3 kt cargo ship ("CARG") counts as interesting because of its type, while a 3 kt
            // unlisted vessel does not, since it is below the 5 kt cut.
            val isInteresting = raw.groundSpeedKnots >= 5.0 || species.typeCode in setOf("CRUZ", "CARG", "TANK", "TUG")
            val maritimeDetail = "${species.name} · $sogStr$dest · ${"%.1f".format(Locale.US, acoustic.horizontalDistanceNm)} NM ${acoustic.cardinalDirection}"
            return InterestEvaluation(
                score = score,
                isInteresting = isInteresting,
                primaryBadge = "⚓ LIVE AIS VESSEL",
                reasons = emptyList(),
                summary = maritimeDetail
            )
        }

        // A null callsign or squawk becomes an empty string. That string matches no prefix or
        // squawk below, so a missing value simply drops those checks.
        val callsignUpper = raw.callsign?.trim()?.uppercase(Locale.ROOT) ?: ""
        val squawk = raw.squawk?.trim() ?: ""
        val hexLower = raw.hex.trim().lowercase(Locale.ROOT)

        // 1. Emergency General Squawk verification
        if (squawk in EMERGENCY_SQUAWKS) {
            reasons.add(InterestReason.EMERGENCY_SQUAWK)
            // Only the four listed codes reach here. The else branch therefore covers just "7777".
            val squawkDetail = when (squawk) {
                "7700" -> "Squawk 7700 (General Emergency)"
                "7600" -> "Squawk 7600 (Radio Failure)"
                "7500" -> "Squawk 7500 (Unlawful Interference)"
                else -> "Squawk $squawk (Tactical Intercept)"
            }
            detailParts.add(squawkDetail)
        }

        // 2. Coast Guard / Search & Rescue (SAR) / Medical Evacuation Airframes
        val isCoastGuardOrRescue = COAST_GUARD_OR_RESCUE_PREFIXES.any { callsignUpper.startsWith(it) } ||
            raw.operator?.uppercase(Locale.ROOT)?.contains("COAST GUARD") == true ||
            species.typeCode in setOf("CN35", "AS65")
        // Because of the type-code clause, CN35 and AS65 airframes also count as rescue. Both are
        // in MILITARY_TYPE_CODES too, so they collect both reasons.
        if (isCoastGuardOrRescue) {
            reasons.add(InterestReason.COAST_GUARD_RESCUE)
            detailParts.add("Coast Guard / Rescue / Medevac")
        }

        // 3. Military flags / US military ICAO hex block
        val isUsMilHex = hexLower.length == 6 && hexLower >= "ae0000" && hexLower <= "afffff"
        // For a 6-character lowercase hex, plain string comparison matches numeric order. For
        // example "ae1234" falls in the range and "b00000" does not.
        val isMilCallsign = MILITARY_CALLSIGN_PREFIXES.any { callsignUpper.startsWith(it) }
        val isMilType = species.typeCode.uppercase(Locale.ROOT) in MILITARY_TYPE_CODES

        if (raw.isMilitaryFlag || isUsMilHex || isMilCallsign || isMilType) {
            reasons.add(InterestReason.UNFILTERED_MILITARY)
            // The military reason still scores here. Only its detail text is left out when the
            // rescue text already describes the airframe.
            if (!isCoastGuardOrRescue) {
                detailParts.add("Unfiltered Military / Tactical (${species.name})")
            }
        }

        // 4. PIA Privacy masked / FAA LADD / Flagged airframes
        if (raw.isLaddFlag || raw.isPiaFlag || raw.isInterestingFlag) {
            reasons.add(InterestReason.LADD_PIA_GHOST)
            // The flags are checked in order, so PIA wins over LADD when both are set, and the
            // generic label appears only when just isInterestingFlag is set.
            val flagType = when {
                raw.isPiaFlag -> "PIA Privacy-Masked Hex"
                raw.isLaddFlag -> "FAA LADD Blocked Private Jet"
                else -> "Flagged High-Interest Airframe"
            }
            detailParts.add(flagType)
        }

        // 5. Mythic / Legendary / Epic airframe check
        if (species.rarity == RarityTier.MYTHIC || species.rarity == RarityTier.LEGENDARY || species.rarity == RarityTier.EPIC) {
            reasons.add(InterestReason.MYTHIC_OR_LEGENDARY_AIRFRAME)
            detailParts.add("${species.rarity.displayName} ${species.name}")
        }

        // 6. Very low or very loud pass near the observer
        val isLowAndLoud = !raw.isOnGround && (
            (raw.altBaroFeet in 100..2999 && acoustic.horizontalDistanceNm <= AcousticPhysics.ACOUSTIC_HORIZON_NM) ||
            (raw.altBaroFeet in 100..1500 && acoustic.horizontalDistanceNm <= 15.0) ||
            (acoustic.estimatedGroundDba >= 72.0 && acoustic.horizontalDistanceNm <= AcousticPhysics.ACOUSTIC_HORIZON_NM)
        )
        // Any one of three cases is enough, and all need the aircraft airborne: below 3,000 ft
        // within the acoustic horizon, below 1,500 ft within 15 NM, or an estimated 72 dBA or more
        // within the horizon.
        if (isLowAndLoud) {
            reasons.add(InterestReason.LOW_AND_LOUD_OVERHEAD)
            detailParts.add("Low pass at ${raw.altBaroFeet} ft (~${acoustic.estimatedGroundDba.roundToInt()} dBA)")
        }

        // 7. Circling / Loitering orbits
        if (!raw.isOnGround && cumulativeTurnDegrees >= CIRCLING_THRESHOLD_DEGREES && acoustic.horizontalDistanceNm <= 15.0) {
            // The "in 3m" text is fixed wording. The window actually used depends on how the
            // caller built cumulativeTurnDegrees.
            reasons.add(InterestReason.CIRCLING_ORBIT)
            detailParts.add("Orbiting pattern (${cumulativeTurnDegrees.roundToInt()}° turn in 3m)")
        }

        // 8. High-thrust climbs
        if (!raw.isOnGround && raw.baroRateFpm >= 2500 && acoustic.horizontalDistanceNm <= AcousticPhysics.ACOUSTIC_HORIZON_NM) {
            reasons.add(InterestReason.HIGH_CLIMB_THRUST)
            detailParts.add("High-thrust climb (+${raw.baroRateFpm} fpm)")
        }

        // 9. New Species catch
        if (isNewSpecies && !raw.isOnGround && acoustic.horizontalDistanceNm <= 15.0 && species.typeCode != "UNKN") {
            reasons.add(InterestReason.NEW_SKYDEX_SPECIES)
            detailParts.add("Unspotted in your SkyDex (${species.typeCode})")
        }

        // Calculate aggregate score
        val rawPoints = reasons.sumOf { it.points }
        val acousticBonus = when {
            acoustic.isDirectlyOverhead -> 15
            acoustic.isWithinAcousticHorizon -> 8
            else -> 0
        }
        val totalScore = (rawPoints + acousticBonus).coerceAtMost(100).let { if (reasons.isEmpty()) 0 else it }

        // Any of these headline reasons marks the aircraft as interesting whatever its score.
        // HIGH_CLIMB_THRUST and NEW_SKYDEX_SPECIES only count once points push the total to 40 or
        // more.
        val isHeadlineInteresting = reasons.any { it in setOf(
            InterestReason.EMERGENCY_SQUAWK,
            InterestReason.UNFILTERED_MILITARY,
            InterestReason.COAST_GUARD_RESCUE,
            InterestReason.LADD_PIA_GHOST,
            InterestReason.MYTHIC_OR_LEGENDARY_AIRFRAME,
            InterestReason.LOW_AND_LOUD_OVERHEAD,
            InterestReason.CIRCLING_ORBIT
        )}
        val isInteresting = isHeadlineInteresting || totalScore >= INTEREST_ALERT_THRESHOLD

        // When several reasons tie on points, maxByOrNull keeps the first one, so the check order
        // above also decides the badge on ties.
        val topReason = reasons.maxByOrNull { it.points }
        val primaryBadge = topReason?.badge ?: "${species.rarity.displayName.uppercase(Locale.ROOT)} AIRFRAME"

        // Without any detail text, the summary falls back to name, altitude, distance and
        // direction. distinct() removes repeated text such as two identical rarity lines.
        val narrative = if (detailParts.isEmpty()) {
            "${species.name} at ${raw.altBaroFeet} ft · ${ "%.1f".format(Locale.US, acoustic.horizontalDistanceNm) } NM ${acoustic.cardinalDirection}"
        } else {
            detailParts.distinct().joinToString(" · ")
        }

        return InterestEvaluation(
            score = totalScore,
            isInteresting = isInteresting,
            primaryBadge = primaryBadge,
            reasons = reasons,
            summary = narrative
        )
    }

    /**
     * Decides whether an airborne, interesting aircraft should raise an alert.
     */
    fun shouldTriggerAlert(
        aircraft: EnrichedAircraft,
        nowEpochMs: Long,
        lastAlertByHex: Map<String, Pair<Long, Boolean>>,
        maxAlertDistanceNm: Double = 15.0
    ): Boolean {
        // Each rejection runs before the cooldown lookup, so a far, grounded, vessel or
        // uninteresting contact never triggers, whatever its history.
        if (aircraft.raw.isMaritimeVessel || aircraft.species.silhouette == AirframeSilhouette.MARITIME_VESSEL) {
            return false
        }
        if (!aircraft.interest.isInteresting || aircraft.raw.isOnGround) {
            return false
        }
        if (aircraft.acoustic.horizontalDistanceNm > maxAlertDistanceNm) {
            return false
        }

        // The map lookup uses the uppercased hex, so the caller must store its entries under
        // uppercase keys or every lookup misses.
        val hexKey = aircraft.raw.hex.uppercase(Locale.ROOT)
        val isEmergency = aircraft.interest.reasons.contains(InterestReason.EMERGENCY_SQUAWK)
        val lastRecord = lastAlertByHex[hexKey]

        if (lastRecord == null) {
            // No previous alert for this airframe: always trigger
            return true
        }

        val lastTimestampMs = lastRecord.first
        val wasEmergency = lastRecord.second

        // If lastTimestampMs is later than nowEpochMs, the difference is negative and the cooldown
        // counts as not elapsed.
        val cooldownElapsed = (nowEpochMs - lastTimestampMs) >= ALERT_COOLDOWN_MS
        if (cooldownElapsed) {
            return true
        }

        // Override cooldown for a new Emergency Squawk
        if (isEmergency && !wasEmergency) {
            // This override fires only when the last stored alert was not an emergency. A repeated
            // emergency on the same hex still waits out the full 20 minutes.
            return true
        }

        return false
    }

    /**
     * Builds the ApproachAlert for an aircraft.
     */
    fun buildApproachAlert(aircraft: EnrichedAircraft, nowEpochMs: Long): ApproachAlert {
        val isEmergency = aircraft.interest.reasons.contains(InterestReason.EMERGENCY_SQUAWK)
        // Buckets are aligned to the epoch, not to the last alert. For example, 3,600,000 ms gives
        // bucket 3, and every call until 4,800,000 ms gives the same id, while two calls seconds
        // apart across a boundary get different ids.
        val passBucket = nowEpochMs / ALERT_COOLDOWN_MS
        val alertId = "${aircraft.raw.hex.lowercase(Locale.ROOT)}-$passBucket${if (isEmergency) "-emg" else ""}"

        // rarity stores the enum constant name, whereas the badge and summary text use
        // displayName.
        return ApproachAlert(
            alertId = alertId,
            hex = aircraft.raw.hex.uppercase(Locale.ROOT),
            callsign = aircraft.raw.callsign,
            registration = aircraft.raw.registration,
            typeCode = aircraft.species.typeCode,
            typeName = aircraft.species.name,
            rarity = aircraft.species.rarity.name,
            triggeredAtEpochMs = nowEpochMs,
            distanceNm = aircraft.acoustic.horizontalDistanceNm,
            altitudeFeet = aircraft.raw.altBaroFeet,
            estimatedDba = aircraft.acoustic.estimatedGroundDba,
            azimuthCardinal = aircraft.acoustic.cardinalDirection,
            elevationDeg = aircraft.acoustic.elevationAngleDeg.roundToInt(),
            headline = "${aircraft.interest.primaryBadge}: ${aircraft.displayTitle} (${aircraft.species.name})",
            reasons = aircraft.interest.reasons.map { it.badge },
            isEmergency = isEmergency,
            lat = aircraft.raw.lat,
            lon = aircraft.raw.lon
        )
    }
}
