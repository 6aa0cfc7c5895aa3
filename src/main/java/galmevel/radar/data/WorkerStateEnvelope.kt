/*
 * Packs catches, horizon pass log and approach alerts, with a schema version, user id and
 * timestamp, into one serializable record.
 */
package galmevel.radar.data

import kotlinx.serialization.Serializable
import galmevel.radar.domain.ApproachAlert
import galmevel.radar.domain.HorizonPassEntry
import galmevel.radar.domain.SkyDexCatch

/**
 * Every property has a default, so decoding accepts input that omits any field.
 */
@Serializable
data class WorkerStateEnvelope(
    val schemaVersion: Int = 2,
    val userId: String = "default-household",
    val generatedAt: Long = 0L,
    val catches: List<SkyDexCatch> = emptyList(),
    val horizonLog: List<HorizonPassEntry> = emptyList(),
    val alerts: List<ApproachAlert> = emptyList(),
)
