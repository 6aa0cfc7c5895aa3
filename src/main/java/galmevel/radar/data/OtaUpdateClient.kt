/*
 * Fetches a remote version manifest over HTTP and decides whether a newer build exists.
 * checkUpdate builds the manifest URL from a base, sends a GET on the IO dispatcher, and hands the
 * body to parseAndEvaluateManifest. That method decodes it with the shared lenient Json instance
 * and returns an OtaUpdateStatus or null. buildShareAppText separately formats a share message,
 * with fallbacks for blank inputs.
 */
package galmevel.radar.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object OtaUpdateClient {

    /**
     * ignoreUnknownKeys lets the manifest carry extra fields without failing decoding, and
     * isLenient accepts loosely formatted JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Fetch the install manifest from [installBaseUrl]. Runs on [Dispatchers.IO];
     * request and parse exceptions yield null.
     */
    suspend fun checkUpdate(
        installBaseUrl: String,
        installedVersionCode: Int,
    ): OtaUpdateStatus? = withContext(Dispatchers.IO) {
        val base = installBaseUrl.trim().trimEnd('/')
        if (base.isEmpty()) return@withContext null
        // Query parameter that changes every minute so cached copies of the manifest are bypassed.
        val cacheBust = System.currentTimeMillis() / 60_000L
        val url = "$base/version.json?t=$cacheBust"
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 6_000
                readTimeout = 6_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "GalmevelRadar/$installedVersionCode")
            }
            // Any status outside 200..299 returns null before the body is read.
            if (conn.responseCode !in 200..299) return@withContext null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // The trimmed base doubles as the install page when the manifest gives none.
            parseAndEvaluateManifest(
                rawJson = body,
                installedVersionCode = installedVersionCode,
                defaultInstallUrl = base,
            )
        } catch (_: Exception) {
            null
        } finally {
            // Runs after success, early return and exception alike; conn stays null if building
            // the connection throws first.
            conn?.disconnect()
        }
    }

    /**
     * Parse [rawJson] and compare [OtaVersionManifest.versionCode] to [installedVersionCode].
     * Returns null if the JSON is blank, malformed or lacks a version code, version name or APK URL.
     */
    fun parseAndEvaluateManifest(
        rawJson: String,
        installedVersionCode: Int,
        defaultInstallUrl: String = "https://app-install.example",
    ): OtaUpdateStatus? {
        val clean = rawJson.trim()
        if (clean.isEmpty()) return null
        return try {
            val manifest = json.decodeFromString<OtaVersionManifest>(clean)
            // A non-positive version code, or a blank name or APK URL, rejects the whole manifest;
            // this return leaves the try directly, so the catch is not involved.
            if (manifest.versionCode <= 0 || manifest.versionName.isBlank() || manifest.apkUrl.isBlank()) {
                return null
            }
            val installPage = manifest.installPageUrl.ifBlank { defaultInstallUrl }
            // An update is flagged only when the remote code is strictly greater: remote 12
            // against installed 12 gives false, 13 gives true.
            OtaUpdateStatus(
                isUpdateAvailable = manifest.versionCode > installedVersionCode,
                installedVersionCode = installedVersionCode,
                remoteVersionCode = manifest.versionCode,
                remoteVersionName = manifest.versionName.trim(),
                apkUrl = manifest.apkUrl.trim(),
                installPageUrl = installPage.trim(),
                releaseNotes = manifest.releaseNotes.trim(),
            )
        } catch (_: Exception) {
            null
        }
    }

    fun buildShareAppText(installPageUrl: String, pilotCallsign: String): String {
        // Blank inputs fall back to a placeholder page and the "PILOT" callsign, so the message
        // never has an empty slot.
        val page = installPageUrl.trim().ifBlank { "https://app-install.example" }
        val pilot = pilotCallsign.trim().ifBlank { "PILOT" }
        return buildString {
            append("Install Galmevel Radar (live unfiltered ADS-B flight + ship radar, ")
            append("3D Pilot & Ship Bridge POV, and SkyDex aircraft collector) — ")
            append("shared by ")
            append(pilot)
            append(":\n")
            append(page)
        }
    }
}
