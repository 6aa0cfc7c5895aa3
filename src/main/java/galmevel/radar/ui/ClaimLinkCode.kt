/*
 * Redeems a device link code through the worker, then switches to the returned profile on the main
 * thread. If no profile comes back, it posts a failure message to the passkey banner instead.
 */
package galmevel.radar.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import galmevel.radar.data.PasskeyAuthManager
import galmevel.radar.data.PersistedGalmevelState
import galmevel.radar.data.GalmevelStorage
import galmevel.radar.data.GalmevelUserProfile

internal suspend fun claimLinkCode(
    storage: GalmevelStorage,
    enteredCode: String,
    passkeyAuthManager: PasskeyAuthManager,
    coroutineScope: CoroutineScope,
    activeUserProfile: MutableState<GalmevelUserProfile>,
    allUserProfiles: MutableState<List<GalmevelUserProfile>>,
    persistedState: MutableState<PersistedGalmevelState>,
    passkeyStatusBanner: MutableState<String?>
) {
    // This call runs on the caller's dispatcher. Any null result is reported to the user as a code
    // that is not found or expired.
    val linkedProfile = storage.claimLinkCodeFromWorker(
        persistedState.value.workerUrl,
        enteredCode,
        passkeyAuthManager
    )
    // All writes to Compose state below happen on the main dispatcher, and only after the worker
    // call has returned.
    withContext(Dispatchers.Main) {
        if (linkedProfile != null) {
            // The shared helper applies the linked profile and shows the success banner. It
            // receives the same storage, scope and state holders this function was given.
            switchOrApplyUserProfile(
                storage = storage,
                passkeyAuthManager = passkeyAuthManager,
                coroutineScope = coroutineScope,
                activeUserProfile = activeUserProfile,
                allUserProfiles = allUserProfiles,
                persistedState = persistedState,
                passkeyStatusBanner = passkeyStatusBanner,
                nextProfile = linkedProfile,
                statusMessage = "✓ Linked device to ${linkedProfile.callsign} (${linkedProfile.userId})"
            )
        } else {
            passkeyStatusBanner.value = "Code '$enteredCode' not found or expired"
        }
    }
}
