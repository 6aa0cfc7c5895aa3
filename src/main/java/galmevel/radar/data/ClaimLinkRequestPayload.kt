/*
 * Request body carrying one link code.
 */
package galmevel.radar.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates a serializer with the single field linkCode.
 */
@Serializable
data class ClaimLinkRequestPayload(
    val linkCode: String,
)
