/*
 * Bundles one aircraft's raw state with species, acoustic, interest and tracking data.
 */
package galmevel.radar.domain

data class EnrichedAircraft(
    val raw: RawAircraftState,
    val species: SpeciesEntry,
    val acoustic: AcousticTelemetry,
    val interest: InterestEvaluation,
    val isNewSpecies: Boolean,
    val tailCatchCount: Int,
    val cumulativeTurnDegrees: Double,
    val trailPoints: List<Pair<Double, Double>> = emptyList()
) {
    /**
     * Callsign wins, then registration, with blank values skipped, else the uppercased hex.
     */
    val displayTitle: String get() = raw.callsign?.ifBlank { null } ?: raw.registration?.ifBlank { null } ?: raw.hex.uppercase()
}
