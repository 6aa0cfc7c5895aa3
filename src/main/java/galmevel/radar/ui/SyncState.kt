package galmevel.radar.ui

import androidx.compose.runtime.MutableState
import galmevel.radar.data.PersistedGalmevelState
import galmevel.radar.data.GalmevelStorage

/**
 * Syncs the current persisted state with the worker for the given uid and returns the state that
 * storage produces.
 */
internal suspend fun syncState(
    storage: GalmevelStorage,
    uid: String,
    persistedState: MutableState<PersistedGalmevelState>
): PersistedGalmevelState {
    // Nothing is written back to the MutableState here.
    return storage.syncWithWorker(
        persistedState.value,
        uid
    )
}
