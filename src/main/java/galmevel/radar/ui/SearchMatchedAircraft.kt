/*
 * Runs a global aircraft search for the query. It passes along the raw state of every aircraft
 * currently held in the enriched list.
 */
package galmevel.radar.ui

import androidx.compose.runtime.MutableState
import galmevel.radar.data.FlightSearchClient
import galmevel.radar.domain.EnrichedAircraft
import galmevel.radar.domain.RawAircraftState

internal suspend fun searchMatchedAircraft(
    flightSearchClient: FlightSearchClient,
    query: String,
    enrichedAircraft: MutableState<List<EnrichedAircraft>>
): RawAircraftState? {
    return flightSearchClient.searchGlobalAircraft(
        query,
        enrichedAircraft.value.map { it.raw }
    )
}
