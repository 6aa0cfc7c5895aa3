/*
 * Asks the worker for a device link code. Then, on the main dispatcher, it publishes the code and
 * a banner telling the user to enter it on another device.
 */
package galmevel.radar.ui

import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import galmevel.radar.data.PersistedGalmevelState
import galmevel.radar.data.GalmevelStorage
import galmevel.radar.data.GalmevelUserProfile

internal suspend fun requestLinkCode(
    storage: GalmevelStorage,
    persistedState: MutableState<PersistedGalmevelState>,
    activeUserProfileState: MutableState<GalmevelUserProfile>,
    activeGeneratedLinkCodeState: MutableState<String?>,
    passkeyStatusBannerState: MutableState<String?>
) {
    val code = storage.requestLinkCodeFromWorker(
        persistedState.value.workerUrl,
        activeUserProfileState.value
    )
    // Both state writes wait until the network call has returned.
    withContext(Dispatchers.Main) {
        // Without a worker-issued code, fall back to the tail of the user id
        activeGeneratedLinkCodeState.value = code ?: activeUserProfileState.value.userId.takeLast(6).uppercase(Locale.US)
        // The banner reads the value just written, so it shows either the worker code or the
        // fallback. For example, a user id ending "ab12cd" gives "AB12CD", and an id shorter than
        // six characters is used whole.
        passkeyStatusBannerState.value = "Enter code ${activeGeneratedLinkCodeState.value} on your Shield TV or other device"
    }
}
