/*
 * Looks up one aircraft's current raw state by hex through the ADS-B client.
 */
package galmevel.radar.ui

import galmevel.radar.data.AdsbClient
import galmevel.radar.domain.ApproachAlert
import galmevel.radar.domain.RawAircraftState

// Fetch live raw aircraft state by hex
internal suspend fun fetchLiveRaw(
    adsbClient: AdsbClient,
    targetHex: String,
    targetCallsign: String?,
    savedAlert: ApproachAlert?,
    fallbackLat: Double,
    fallbackLon: Double
): RawAircraftState? {
    // An explicit callsign takes priority over the saved alert's callsign, and both may be null.
    val callsign = targetCallsign ?: savedAlert?.callsign
    return adsbClient.fetchAircraftByHex(targetHex, callsign, fallbackLat, fallbackLon)
}
