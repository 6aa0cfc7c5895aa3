/*
 * Fetches the historical track for an MMSI, skipping the request and returning null when mmsi is
 * null.
 */
package galmevel.radar.ui

import galmevel.radar.data.AisMarineClient

internal suspend fun loadVesselHistoricalTrack(
    aisMarineClient: AisMarineClient,
    mmsi: Int?
): List<Pair<Double?, Double?>?>? = mmsi?.let { aisMarineClient.fetchVesselHistoricalTrack(it) }
