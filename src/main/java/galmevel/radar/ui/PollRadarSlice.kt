/*
 * Fetches one ADS-B radar slice around the given centre and radius and returns the client's poll
 * result unchanged.
 */
package galmevel.radar.ui

import galmevel.radar.data.AdsbClient
import galmevel.radar.domain.ObserverLocation

internal suspend fun pollRadarSlice(
    adsbClient: AdsbClient,
    pollCenter: ObserverLocation,
    queryRadius: Double
): AdsbClient.PollResult {
    return adsbClient.fetchRadarSlice(
        pollCenter,
        queryRadius,
        false
    )
}
