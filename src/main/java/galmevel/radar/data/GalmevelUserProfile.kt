/*
 * Profile linking a user and callsign to a credential's Base64 SPKI public key.
 */
package galmevel.radar.data

import kotlinx.serialization.Serializable

/**
 * Both timestamps default to the current time in epoch milliseconds when each instance is
 * constructed.
 */
@Serializable
data class GalmevelUserProfile(
    val userId: String,
    val callsign: String,
    val credentialId: String,
    val publicKeySpkiBase64: String,
    val isHardwareBacked: Boolean = true,
    val createdAtEpochMs: Long = System.currentTimeMillis(),
    val lastVerifiedEpochMs: Long = System.currentTimeMillis()
)
