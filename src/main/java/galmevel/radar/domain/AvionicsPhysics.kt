/*
 * Turns one enriched aircraft and a recent turn rate into a display-ready telemetry record. A
 * standard-atmosphere temperature derived from altitude feeds the Mach and contrail checks.
 * Reversing the acoustic azimuth gives the line from the aircraft to the observer. The track's
 * angle to that line drives radial closure, Doppler and the pilot-window callout. Turn rate yields
 * bank and load factor, and helper lookups supply the squawk text and ATC channel. Nothing is kept
 * between calls.
 */
package galmevel.radar.domain

import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sqrt

import galmevel.radar.data.FlightSearchClient

object AvionicsPhysics {

    fun computeEnthusiastTelemetry(
        aircraft: EnrichedAircraft,
        observer: ObserverLocation,
        recentTurnDegPerMinute: Double
    ): EnthusiastAvionicsTelemetry {
        val raw = aircraft.raw
        // Negative barometric altitude is treated as sea level by the atmosphere model.
        val altFeet = raw.altBaroFeet.coerceAtLeast(0)

        // 1. Outside Air Temperature (OAT) proxy: -1.98°C drop per 1000 feet
        val oatC = (15.0 - (altFeet / 1000.0) * 1.9812).coerceAtLeast(-56.5)
        // At 35,000 ft the temperature is 15 − 69.3 = −54.3 °C, so the speed of sound is
        // sqrt(218.8) × 38.97 ≈ 576 kt; above about 36,090 ft the −56.5 °C floor holds it
        // constant.
        val speedOfSoundKnots = sqrt(273.15 + oatC) * 38.967854
        // Ground speed stands in for airspeed, so 480 kt at 35,000 ft gives about 0.83.
        val mach = if (raw.isOnGround) 0.0 else (raw.groundSpeedKnots / speedOfSoundKnots).coerceIn(0.0, 2.5)

        // 2. Contrail Formation Logic (High altitudes + cold temperatures)
        val contrailActive = !raw.isOnGround && altFeet >= 26000 && oatC <= -40.0

        // 3. Relative Bearing (Line of Sight & Pilot Window View)
        // Bearing from aircraft to user = (Bearing from user to aircraft + 180) % 360
        val bearingAircraftToUserDeg = (aircraft.acoustic.azimuthDeg + 180.0) % 360.0
        // Without a track the aircraft is taken to head straight at the observer, giving zero
        // angle and closure equal to full ground speed.
        val trackDeg = raw.trackDeg ?: bearingAircraftToUserDeg
        
        // Angle between the track and the line from the aircraft toward the user
        val relAngleRad = Math.toRadians(trackDeg - bearingAircraftToUserDeg)
        // Example: an aircraft due east of the observer (azimuth 90) has 270 toward the observer;
        // a track of 270 gives cos 0 = 1 and full closure, while tracks of 0 or 180 give zero.
        val radialClosureKnots = if (raw.isOnGround) 0.0 else raw.groundSpeedKnots * cos(relAngleRad)
        
        // 4. Doppler Pitch Shift (+) Approaching, (-) Receding
        val speedOfSoundGroundKnots = 666.7
        // A 200 kt closure gives 200 / 666.7 × 100 = 30.0%, shown as +30.0% Pitch (Approaching).
        val dopplerPct = (radialClosureKnots / speedOfSoundGroundKnots * 100.0).coerceIn(-65.0, 65.0)
        // Shifts inside ±3% are labelled abeam, and the %+ format keeps their sign.
        val dopplerDesc = when {
            dopplerPct >= 3.0 -> "+${String.format(Locale.US, "%.1f", dopplerPct)}% Pitch (Approaching)"
            dopplerPct <= -3.0 -> "${String.format(Locale.US, "%.1f", dopplerPct)}% Pitch (Receding)"
            else -> "${String.format(Locale.US, "%+.1f", dopplerPct)}% Pitch (Abeam)"
        }

        // 5. Bank Angle & G-Force (Derived from recent heading turn rate about vertical axis)
        // Turn rate Omega (rad/sec) = (deg/min) / (60 * 180 / PI)
        val turnRateDegPerSec = (recentTurnDegPerMinute / 60.0).coerceIn(-6.0, 6.0)
        val speedMs = raw.groundSpeedKnots * AcousticPhysics.KNOTS_TO_METERS_PER_SEC
        // The earlier clamp to ±6°/s bounds inputs beyond ±360°/min.
        val omegaRadSec = Math.toRadians(turnRateDegPerSec)
        // Uses the coordinated-turn relation tan(bank) = v·ω/g; 100 m/s at 3°/s (0.0524 rad/s)
        // gives atan(0.534) ≈ 28°.
        val bankRad = atan((speedMs * omegaRadSec) / 9.80665)
        val bankDeg = Math.toDegrees(bankRad).coerceIn(-45.0, 45.0)
        // The 0.707 floor on the cosine caps the load near 1.41 g; a 28° bank gives 1/cos 28° ≈
        // 1.13.
        val gLoad = (1.0 / cos(bankRad).coerceAtLeast(0.707)).coerceIn(1.0, 1.8)

        // 6. Squawk decoding
        val squawkMeaning = decodeSquawk(raw.squawk)

        // 7. VHF ATC Frequencies / Feed
        val (vhfLabel, atcUrl) = resolveAtcChannel(raw, aircraft.acoustic.horizontalDistanceNm)

        // 8. Pilot POV Window Positioning
        val relBearing = normalizeSignedAngle(bearingAircraftToUserDeg - trackDeg)
        // The clamp keeps the callout between 1° and 89°, never level or straight down.
        val lookDownDeg = aircraft.acoustic.elevationAngleDeg.roundToInt().coerceIn(1, 89)
        
        val sideText = when {
            // Within 12° of the nose counts as dead ahead; negative bearings put the observer on
            // the pilot's left.
            abs(relBearing) <= 12.0 -> "DEAD AHEAD (${relBearing.roundToInt()}°)"
            relBearing < 0 -> "${abs(relBearing).roundToInt()}° LEFT WINDOW"
            else -> "${relBearing.roundToInt()}° RIGHT WINDOW"
        }
        val pilotCallout = "Pilot View: $sideText · Look Down $lookDownDeg°"

        return EnthusiastAvionicsTelemetry(
            outsideAirTempCelsius = oatC.roundToInt(),
            estimatedMach = mach,
            contrailActive = contrailActive,
            dopplerShiftPercent = dopplerPct,
            dopplerDescription = dopplerDesc,
            bankAngleDeg = bankDeg,
            gLoad = gLoad,
            squawkMeaning = squawkMeaning,
            vhfFrequencyLabel = vhfLabel,
            liveAtcUrl = atcUrl,
            pilotRelativeBearingToUserDeg = relBearing,
            pilotLookDownDeg = lookDownDeg,
            pilotWindowCallout = pilotCallout
        )
    }

    /**
     * Input is trimmed first; null or blank gives the Mode-S text, and any unlisted code is echoed
     * with a generic beacon label.
     */
    fun decodeSquawk(squawk: String?): String {
        val code = squawk?.trim() ?: ""
        if (code.isEmpty()) return "Mode-S ADS-B (No Discrete Squawk)"
        
        return when (code) {
            "7500" -> "7500 · UNLAWFUL INTERFERENCE"
            "7600" -> "7600 · LOST COMMUNICATIONS (NORDO)"
            "7700" -> "7700 · MAYDAY GENERAL EMERGENCY"
            "1200" -> "1200 · VFR Visual Flight Rules"
            "1202" -> "1202 · VFR Glider / Soaring"
            "2000" -> "2000 · Oceanic / Unassigned IFR"
            "1277" -> "1277 · USCG / SAR Search & Rescue"
            "4000" -> "4000 · Military Operations Area (MOA)"
            "1255" -> "1255 · Aerial Fire Suppression"
            else -> "${code} · ATC Discrete Radar Beacon"
        }
    }

    /**
     * Builds a frequency label and LiveATC stream URL from the airport nearest the aircraft,
     * checking altitude bands in order.
     */
    private fun resolveAtcChannel(raw: RawAircraftState, distanceNm: Double): Pair<String, String> {
        val nearestAp = FlightSearchClient.findNearestAirport(raw.lat, raw.lon)
        val icaoLower = nearestAp.icao.lowercase(Locale.US)
        val apName = nearestAp.name.substringBefore(" ")
        
        return when {
            // Tower needs altitude from 0 to 3,500 ft and under 18 nm; a low aircraft farther out,
            // or one with negative altitude, falls into the approach band.
            raw.altBaroFeet >= 0 && raw.altBaroFeet < 3501 && distanceNm < 18.0 -> {
                "122.80 MHz · ${nearestAp.iata} Tower / CTAF" to "https://www.liveatc.net/hlisten.php?mount=${icaoLower}_twr&icao=${icaoLower}"
            }
            raw.altBaroFeet <= 10500 -> {
                "119.40 MHz · $apName Approach (${nearestAp.iata})" to "https://www.liveatc.net/hlisten.php?mount=${icaoLower}_app&icao=${icaoLower}"
            }
            raw.altBaroFeet <= 18000 -> {
                "120.90 MHz · $apName Departure (${nearestAp.iata})" to "https://www.liveatc.net/hlisten.php?mount=${icaoLower}_twr&icao=${icaoLower}"
            }
            else -> {
                "134.30 MHz · $apName Center (${nearestAp.icao} High)" to "https://www.liveatc.net/hlisten.php?mount=${icaoLower}_app&icao=${icaoLower}"
            }
        }
    }

    /**
     * Maps any angle into [−180, 180); Kotlin's % keeps the dividend's sign, hence the correction,
     * so −190 becomes −10, then 350, then 170.
     */
    private fun normalizeSignedAngle(angleDeg: Double): Double {
        var a = (angleDeg + 180.0) % 360.0
        if (a < 0.0) a += 360.0
        return a - 180.0
    }
}
