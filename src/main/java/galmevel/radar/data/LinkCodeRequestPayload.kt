/*
 * Serializable body holding the user id, callsign and public key string for a link-code request.
 */
package galmevel.radar.data

import kotlinx.serialization.Serializable

@Serializable
data class LinkCodeRequestPayload(
    val userId: String,
    val callsign: String,
    val publicKeySpki: String,
)
