package galmevel.radar.data

/**
 * Heading comes only from the icon slot: slot 8 gives 90°, slot 31 gives 348.75°, so 360 never
 * appears.
 */
data class RawMarineVesselRecord(
    val mmsi: Int,
    val name: String,
    val lat: Double,
    val lon: Double,
    val ageMinutes: Int,
    val isOldFlag: Boolean,
    val iconNumber: Int,
    val colorCategory: Int,
    val isSar: Boolean
) {
    /** iconNumber 0..31 marks an underway vessel; any other value means no heading. */
    val isUnderway: Boolean get() = iconNumber in 0..31
    /** Heading in degrees approximated from the discrete icon slot (11.25° per slot). */
    val approxHeadingDeg: Double? get() = if (iconNumber in 0..31) iconNumber * 11.25 else null
}
