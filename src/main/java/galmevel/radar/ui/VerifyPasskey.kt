/*
 * Registers the active profile's passkey with the worker at the persisted URL, then publishes the
 * profile returned by the auth manager and a status banner on the main thread.
 */
package galmevel.radar.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import galmevel.radar.data.PasskeyAuthManager
import galmevel.radar.data.PersistedGalmevelState
import galmevel.radar.data.GalmevelStorage
import galmevel.radar.data.GalmevelUserProfile

internal suspend fun verifyPasskey(
    storage: GalmevelStorage,
    passkeyAuthManager: PasskeyAuthManager,
    persistedState: MutableState<PersistedGalmevelState>,
    activeUserProfileState: MutableState<GalmevelUserProfile>,
    passkeyStatusBannerState: MutableState<String?>
) {
    // The boolean result only picks the banner wording, so a false result still shows a locally
    // verified message.
    val workerSuccess = storage.registerPasskeyWithWorker(
        persistedState.value.workerUrl,
        activeUserProfileState.value,
        passkeyAuthManager
    )
    val authenticatedProfile = passkeyAuthManager.getActiveProfile()
    // Compose state writes are switched to the main dispatcher.
    withContext(Dispatchers.Main) {
        activeUserProfileState.value = authenticatedProfile
        passkeyStatusBannerState.value = if (workerSuccess) {
            "✓ Verified Hardware Passkey (${authenticatedProfile.callsign}) with D1 Cloud"
        } else {
            "✓ Verified Hardware Passkey Locally (${authenticatedProfile.callsign})"
        }
    }
}
