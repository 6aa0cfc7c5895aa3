/*
 * Holds a registration result whose fields all have defaults, so missing keys decode as ok false.
 */
package galmevel.radar.data

import kotlinx.serialization.Serializable

@Serializable
data class PasskeyRegistrationResponse(
    val ok: Boolean = false,
    val userId: String = "",
    val callsign: String = "",
    val signatureVerified: Boolean = false,
)
