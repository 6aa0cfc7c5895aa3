/*
 * Keeps the app's state as one JSON file on disk and exchanges data with a sync worker over HTTP.
 * loadState and saveState read and write that file under the instance's monitor. Each worker call
 * builds a JSON body, sends it through the one private request helper after base has normalised
 * the worker URL, and decodes the reply. syncWithWorker is the only call that fetches the worker's
 * stored state: it merges it, uploads the union and returns the merged copy, and saving it to the
 * file is left to the caller. The link-code and passkey calls hand their results to
 * PasskeyAuthManager, which keeps the profile side.
 */
package galmevel.radar.data

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import galmevel.radar.domain.HorizonPassEntry

/**
 * Local state as JSON under [filesDir], and the worker calls (sync, horizon passes, link codes,
 * passkeys). Every call blocks, so callers run it off the main thread; worker failures give the
 * local state back, or null / false.
 */
class GalmevelStorage(private val filesDir: File) {
    private val stateFile = File(filesDir, "galmevel-state-v2.json")
    /**
     * ignoreUnknownKeys lets a file or reply with extra fields still decode; encodeDefaults writes
     * fields still at their defaults, so the saved file and every request body carry each field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Any read or parse failure, including a missing file, gives a fresh default state rather than
     * an exception, so an unreadable file is replaced by whatever the next save writes.
     */
    @Synchronized
    fun loadState(): PersistedGalmevelState = try {
        if (stateFile.exists()) json.decodeFromString<PersistedGalmevelState>(stateFile.readText()) else PersistedGalmevelState()
    } catch (_: Exception) {
        PersistedGalmevelState()
    }

    /**
     * Shares the monitor with loadState, so this instance never reads while it is writing; mkdirs
     * covers a first run where the directory does not exist yet.
     */
    @Synchronized
    fun saveState(state: PersistedGalmevelState) {
        filesDir.mkdirs()
        stateFile.writeText(json.encodeToString(state))
    }

    /** Unions the worker's catches, passes and alerts with the local ones and stores the result on both sides. */
    fun syncWithWorker(state: PersistedGalmevelState, uid: String): PersistedGalmevelState = try {
        val url = "${base(state.workerUrl)}/api/state/${URLEncoder.encode(uid, "UTF-8")}"
        // request returns null on a non-2xx answer or a network error, so the !! throws and the
        // catch below hands back the unchanged local state.
        val remote = json.decodeFromString<WorkerStateEnvelope>(request("GET", url, null)!!)
        // Catches and alerts keep the first copy of each id, and local copies lead the sum so they
        // win; horizon passes keep, per passId, the copy heard last. Each list ends newest first.
        val merged = state.copy(
            catches = (state.catches + remote.catches).distinctBy { it.catchId }.sortedByDescending { it.caughtAtEpochMs },
            horizonLog = (state.horizonLog + remote.horizonLog).groupBy { it.passId }
                .map { (_, passes) -> passes.maxBy { it.lastHeardEpochMs } }.sortedByDescending { it.lastHeardEpochMs },
            alerts = (state.alerts + remote.alerts).distinctBy { it.alertId }.sortedByDescending { it.triggeredAtEpochMs },
        )
        // The envelope is stamped with the upload time and carries the merged lists, so the worker
        // receives the union as well.
        val envelope = WorkerStateEnvelope(merged.schemaVersion, uid, System.currentTimeMillis(), merged.catches, merged.horizonLog, merged.alerts)
        // The merged state is returned whatever the PUT answers, since request's result is not
        // read here.
        request("PUT", url, json.encodeToString(envelope))
        merged
    } catch (_: Exception) {
        state
    }

    /**
     * request swallows errors, so the caller gets no sign of whether the entries arrived.
     */
    fun pushHorizonPassesToWorker(workerUrl: String, entries: List<HorizonPassEntry>) {
        request("POST", "${base(workerUrl)}/api/horizon-passes", json.encodeToString(entries))
    }

    fun requestLinkCodeFromWorker(workerUrl: String, profile: GalmevelUserProfile): String? = try {
        val body = json.encodeToString(LinkCodeRequestPayload(profile.userId, profile.callsign, profile.publicKeySpkiBase64))
        val response = json.decodeFromString<LinkCodeResponse>(request("POST", "${base(workerUrl)}/api/link-code", body)!!)
        // The code is returned only when the reply says ok and the code is not blank; a failed
        // request or decode gives null.
        response.linkCode.takeIf { response.ok && it.isNotBlank() }
    } catch (_: Exception) {
        null
    }

    fun claimLinkCodeFromWorker(workerUrl: String, code: String, passkeyAuthManager: PasskeyAuthManager): GalmevelUserProfile? = try {
        // The code is trimmed and upper-cased before sending, so ' ab12 ' and 'AB12' produce the
        // same body.
        val body = json.encodeToString(ClaimLinkRequestPayload(code.trim().uppercase()))
        val response = json.decodeFromString<ClaimLinkResponse>(request("POST", "${base(workerUrl)}/api/link-code/claim", body)!!)
        if (response.ok && response.userId.isNotBlank()) {
            // The local profile is built by PasskeyAuthManager from the worker's user id, callsign
            // and key; a reply that is not ok or has a blank user id gives null.
            passkeyAuthManager.linkToRemoteProfile(response.userId, response.callsign, response.publicKeySpki)
        } else null
    } catch (_: Exception) {
        null
    }

    fun registerPasskeyWithWorker(workerUrl: String, profile: GalmevelUserProfile, passkeyAuthManager: PasskeyAuthManager): Boolean = try {
        // Joining user id, current time and a random UUID makes each registration sign a fresh
        // string.
        val challenge = "galmevel-passkey:${profile.userId}:${System.currentTimeMillis()}:${UUID.randomUUID()}"
        // A null signature throws on !! and the method returns false.
        val signature = passkeyAuthManager.signChallengeBase64(profile.userId, challenge)!!
        val payload = PasskeyRegistrationPayload(profile.userId, profile.callsign, profile.publicKeySpkiBase64, profile.credentialId, challenge, signature)
        val response = json.decodeFromString<PasskeyRegistrationResponse>(request("POST", "${base(workerUrl)}/api/passkey/register", json.encodeToString(payload))!!)
        // Only a reply with both ok and signatureVerified true marks the passkey verified locally.
        if (response.ok && response.signatureVerified) {
            passkeyAuthManager.markPasskeyVerified()
            true
        } else false
    } catch (_: Exception) {
        false
    }

    /**
     * Surrounding spaces and trailing slashes are dropped so paths starting with '/' can be
     * appended, e.g. ' host/ ' becomes 'host'.
     */
    private fun base(workerUrl: String) = workerUrl.trim().trimEnd('/')

    /** The response body of a 2xx answer, null otherwise; connection errors are swallowed. */
    private fun request(method: String, url: String, body: String?): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Timeouts in milliseconds: 6 s to connect, 8 s for each read.
                connectTimeout = 6_000
                readTimeout = 8_000
                setRequestProperty("Accept", "application/json")
                // Only calls with a body switch to output mode and set the JSON content type; a
                // GET goes out without either.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            // Reading responseCode sends the request; any status outside 2xx gives null without
            // reading the body.
            if (conn.responseCode !in 200..299) null else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            // disconnect runs on every path; conn is still null when the URL fails to open.
            conn?.disconnect()
        }
    }
}
