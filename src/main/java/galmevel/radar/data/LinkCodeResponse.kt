/*
 * Every field has a default, so a reply missing keys still decodes, with ok false unless sent.
 */
package galmevel.radar.data

import kotlinx.serialization.Serializable

@Serializable
data class LinkCodeResponse(
    val ok: Boolean = false,
    val linkCode: String = "",
    val userId: String = "",
    val callsign: String = "",
    val expiresAtEpochMs: Long = 0L,
)
