/*
 * Registers a passkey with the worker for the active user profile and returns the storage call's
 * Boolean result.
 */
package galmevel.radar.ui

import androidx.compose.runtime.MutableState
import galmevel.radar.data.PasskeyAuthManager
import galmevel.radar.data.PersistedGalmevelState
import galmevel.radar.data.GalmevelStorage
import galmevel.radar.data.GalmevelUserProfile

internal suspend fun registerPasskey(
    storage: GalmevelStorage,
    passkeyAuthManager: PasskeyAuthManager,
    persistedState: MutableState<PersistedGalmevelState>,
    activeUserProfile: MutableState<GalmevelUserProfile>
): Boolean {
    // The worker URL and the profile are read once when called, so later changes to either state
    // don't reach this registration.
    return storage.registerPasskeyWithWorker(
        persistedState.value.workerUrl,
        activeUserProfile.value,
        passkeyAuthManager
    )
}
