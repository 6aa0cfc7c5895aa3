/*
 * Serializable pairing of an active user id with a profile list.
 */
package galmevel.radar.data

import kotlinx.serialization.Serializable

@Serializable
data class PersistedUserRegistry(
    val activeUserId: String,
    val profiles: List<GalmevelUserProfile>
)
