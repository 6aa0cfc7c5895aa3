/*
 * Saves the next persisted state and then uploads any new horizon passes to that state's worker
 * URL.
 */
package galmevel.radar.ui

import galmevel.radar.data.PersistedGalmevelState
import galmevel.radar.data.GalmevelStorage
import galmevel.radar.domain.HorizonPassEntry

internal suspend fun saveAndPush(
    storage: GalmevelStorage,
    nextState: PersistedGalmevelState,
    newHorizonEntries: List<HorizonPassEntry>
) {
    // Saving runs first, so the state is already stored if the push throws.
    storage.saveState(nextState)
    // An empty list skips the upload call.
    if (newHorizonEntries.isNotEmpty()) {
        storage.pushHorizonPassesToWorker(
            nextState.workerUrl,
            newHorizonEntries
        )
    }
}
