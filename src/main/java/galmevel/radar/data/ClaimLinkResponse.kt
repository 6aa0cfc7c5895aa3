/*
 * Holds a serializable claim-link reply whose fields all default, so missing keys still decode.
 */
package galmevel.radar.data

import kotlinx.serialization.Serializable

@Serializable
data class ClaimLinkResponse(
    val ok: Boolean = false,
    val userId: String = "",
    val callsign: String = "",
    val publicKeySpki: String? = null,
)
