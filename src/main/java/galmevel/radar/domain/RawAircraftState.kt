package galmevel.radar.domain

/**
 * Raw snapshot of a single aircraft as reported by a data source.
 *
 * Speeds in knots. Bearings in degrees. Altitudes in feet.
 */
data class RawAircraftState(
    val hex: String,
    val callsign: String?,
    val registration: String?,
    val typeCode: String?,
    val description: String?,     // user-friendly type name (can be null)
    val operator: String?,        // operator/owner string
    val lat: Double,
    val lon: Double,
    val altBaroFeet: Int,
    val isOnGround: Boolean,
    val groundSpeedKnots: Double,
    val trackDeg: Double?,
    val baroRateFpm: Int,
    val squawk: String?,
    val category: String?,
    val dbFlags: Int,             // ADS-B dbFlags bitmask (military/interesting/PIA/LADD)
    val seenSecondsAgo: Double,   // how long since this aircraft was last heard
    val rssi: Double? = null,     // Signal strength (dBFS).
    val originIata: String? = null,
    val destinationIata: String? = null,

    // ── Maritime surface vessel flag ───────────────────────────────────
    val isMaritimeVessel: Boolean = false
) {
    // --- dbFlags bitmask helpers ---
    val isMilitaryFlag: Boolean  get() = (dbFlags and 0x01) != 0
    /**
     * Each flag tests its own bit, so several can hold at once: dbFlags = 10 (0x0A) makes
     * isInterestingFlag and isLaddFlag true, the others false.
     */
    val isInterestingFlag: Boolean get() = (dbFlags and 0x02) != 0
    /**
     * Bit 2 (value 4); other bits never affect this result.
     */
    val isPiaFlag: Boolean       get() = (dbFlags and 0x04) != 0
    /**
     * Bit 3 (value 8) is the highest bit these helpers read; bits above it are ignored.
     */
    val isLaddFlag: Boolean      get() = (dbFlags and 0x08) != 0
}
