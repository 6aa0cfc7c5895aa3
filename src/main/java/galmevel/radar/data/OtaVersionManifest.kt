/*
 * Serializable record of a published build: version number and name, APK location, install page
 * and notes.
 */
package galmevel.radar.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; versionCode, versionName and apkUrl are
 * required.
 */
@Serializable
data class OtaVersionManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val installPageUrl: String = "https://ota-downloads.example",
    val publishedAt: String = "",
    val releaseNotes: String = "",
)
