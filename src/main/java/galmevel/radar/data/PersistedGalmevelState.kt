/*
 * Holds the app's saved state as one kotlinx.serialization record: observer location, catches,
 * horizon log, alerts, worker URL, background-alert toggle and map style. Every field has a
 * default, so a new install or a decoded record missing fields still gets a complete state.
 */
package galmevel.radar.data

import kotlinx.serialization.Serializable
import galmevel.radar.BuildConfig
import galmevel.radar.domain.ApproachAlert
import galmevel.radar.domain.HorizonPassEntry
import galmevel.radar.domain.ObserverLocation
import galmevel.radar.domain.SkyDexCatch

/**
 * The map style is stored as its id string, so reading it back means matching that id to a
 * MapStyle.
 */
@Serializable
data class PersistedGalmevelState(
    val schemaVersion: Int = 2,
    val userId: String = "default-household",
    val observer: ObserverLocation = ObserverLocation(
        BuildConfig.DEFAULT_HOME_LAT,
        BuildConfig.DEFAULT_HOME_LON,
        label = "Palmas del Mar / Humacao, PR",
        isLiveGps = false,
    ),
    val catches: List<SkyDexCatch> = emptyList(),
    val horizonLog: List<HorizonPassEntry> = emptyList(),
    val alerts: List<ApproachAlert> = emptyList(),
    val workerUrl: String = "https://galmevel-api.workers.example",
    val backgroundAlertsEnabled: Boolean = true,
    /** The chosen [MapStyle]'s id. */
    val mapStyle: String = MapStyle.TACTICAL_DARK.id,
)
