package galmevel.radar.data

/**
 * Result of a manifest check, pairing the installed build with the remote build's details and
 * links.
 */
data class OtaUpdateStatus(
    val isUpdateAvailable: Boolean,
    val installedVersionCode: Int,
    val remoteVersionCode: Int,
    val remoteVersionName: String,
    val apkUrl: String,
    val installPageUrl: String,
    val releaseNotes: String,
)
