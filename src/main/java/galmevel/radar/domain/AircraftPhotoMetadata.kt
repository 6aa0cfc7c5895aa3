/*
 * kotlinx-serializable photo record with thumbnail and large image URLs, photographer credit and
 * page link.
 */
package galmevel.radar.domain

import kotlinx.serialization.Serializable

@Serializable
data class AircraftPhotoMetadata(
    val thumbnailUrl: String,
    val largeUrl: String,
    val photographer: String,
    val pageLink: String
)
