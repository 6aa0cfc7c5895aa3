package galmevel.radar.ui

import androidx.compose.ui.graphics.Color

/**
 * Values are ARGB hex; the leading 0xFF makes every color fully opaque.
 */
private val BgDeepSpace = Color(0xFF050911)
private val RadarGridCyan = Color(0xFF0E293C)
private val AcousticEmerald = Color(0xFF10B981)
private val TacticalCyan = Color(0xFF00F0FF)
private val MilitaryAmber = Color(0xFFFFB800)
private val EmergencyCrimson = Color(0xFFFF2E54)
private val MythicGold = Color(0xFFFFD166)
private val EpicPurple = Color(0xFFC084FC)
private val CoastlineStroke = Color(0xFF1E4E68)
private val LandFill = Color(0xFF0A1624)

private val CARIBBEAN_AIRPORTS = listOf(
    AirportMarker("SJU","San Juan Intl",18.4394,-66.0018,80f),
    AirportMarker("RVR","Ceiba / Roosevelt Rds",18.2453,-65.6434,70f),
    AirportMarker("VQS","Vieques",18.1348,-65.4936,90f),
    AirportMarker("CPX","Culebra",18.3133,-65.3043,130f),
    AirportMarker("SIG","Isla Grande",18.4568,-66.0982,90f),
    AirportMarker("BQN","Aguadilla / USCG",18.4949,-67.1294,80f),
    AirportMarker("PSE","Ponce Mercedita",18.0083,-66.5630,120f),
    AirportMarker("STT","St. Thomas",18.3373,-64.9734,100f),
    AirportMarker("STX","St. Croix",17.7019,-64.7986,100f),
)

/** Simplified Puerto Rico main island outline as closed (latitude, longitude) pairs. */
private val PR_MAIN_COASTLINE = listOf(
    18.466 to -67.154, 18.513 to -67.010, 18.485 to -66.700, 18.480 to -66.400,
    18.468 to -66.110, 18.445 to -65.980, 18.382 to -65.720, 18.368 to -65.625,
    18.260 to -65.615, 18.170 to -65.740, 18.083 to -65.792, 18.040 to -65.830,
    17.985 to -65.895, 17.955 to -66.060, 17.962 to -66.220, 17.985 to -66.400,
    17.975 to -66.620, 17.952 to -66.880, 17.932 to -67.190, 18.180 to -67.160,
    18.360 to -67.265, 18.466 to -67.154,
)
/**
 * Closed ring: the last pair repeats the first (18.152, -65.545), so keep both ends equal when
 * editing points or the outline will not join.
 */
private val VIEQUES_COASTLINE = listOf(
    18.152 to -65.545, 18.165 to -65.440, 18.158 to -65.280, 18.118 to -65.295,
    18.092 to -65.455, 18.095 to -65.572, 18.152 to -65.545,
)
/**
 * Also closed, ending on its first pair (18.342, -65.340); the same end rule applies.
 */
private val CULEBRA_COASTLINE = listOf(
    18.342 to -65.340, 18.332 to -65.242, 18.288 to -65.248, 18.295 to -65.335, 18.342 to -65.340,
)
