/*
 * Holds passkey registration fields as required strings; kotlinx decoding fails when any is
 * missing.
 */
package galmevel.radar.data

import kotlinx.serialization.Serializable

@Serializable
data class PasskeyRegistrationPayload(
    val userId: String,
    val callsign: String,
    val publicKeySpki: String,
    val credentialId: String,
    val challenge: String,
    val signature: String,
)
