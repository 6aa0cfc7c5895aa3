/*
 * Checks GalmevelStorage on its own files directory and, through a StandInService, the worker
 * calls it makes. Saved state must load back equal, and a missing or corrupt file must give the
 * defaults. Sync must merge catches from two devices under one user id, and it must return its
 * input unchanged when the worker can't be reached. Link codes and passkey registration are
 * exercised with PasskeyAuthManager profiles, and each device gets new temporary folders so that
 * devices share nothing but the worker.
 */
package galmevel.radar.data

import galmevel.radar.domain.SkyDexCatch
import galmevel.radar.stubs.StandInService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Local state, and the worker calls against the worker stand-in. */
@RunWith(RobolectricTestRunner::class)
class GalmevelStorageTest {
    // Started per test: under Robolectric the service's TLS must come up after the sandbox's provider.
    lateinit var service: StandInService
    @Before fun up() { service = StandInService().start() }
    @After fun down() = service.stop()

    companion object {
        // The worker URL that the link-code and passkey tests send their calls to.
        const val WORKER = "https://galmevel-api.workers.example"
    }

    @get:Rule val tmp = TemporaryFolder()

    /**
     * Builds a catch whose hex is the id in upper case; only the id matters to the merge checks.
     */
    private fun catch(id: String) = SkyDexCatch(id, id.uppercase(), null, null, "A320", "Airbus A320", "COMMON", 1_000L, 2.0, 3000,
        250.0, 70.0, "N", 20, xpEarned = 150, badges = listOf("COMMON SPOT"), observerLabel = "Home")

    @Test
    fun stateRoundTripsAndFallsBackToDefaults() {
        val dir = tmp.newFolder()
        // An empty folder loads the default state.
        assertEquals(PersistedGalmevelState(), GalmevelStorage(dir).loadState())
        val state = PersistedGalmevelState(userId = "u1", catches = listOf(catch("a1")), backgroundAlertsEnabled = false)
        GalmevelStorage(dir).saveState(state)
        assertEquals(state, GalmevelStorage(dir).loadState())
        // Saving leaves exactly one file in the folder; overwriting it with bad JSON must fall
        // back to the defaults rather than fail.
        dir.listFiles()!!.single().writeText("{ not json")
        assertEquals(PersistedGalmevelState(), GalmevelStorage(dir).loadState())
    }

    @Test
    fun syncMergesTheWorkersCatchesWithLocalOnes() {
        val first = GalmevelStorage(tmp.newFolder())
        // The first device's sync uploads w1 for sync-user; a second device holding only l1 then
        // gets both back.
        first.syncWithWorker(PersistedGalmevelState(catches = listOf(catch("w1"))), "sync-user")
        val merged = GalmevelStorage(tmp.newFolder()).syncWithWorker(PersistedGalmevelState(catches = listOf(catch("l1"))), "sync-user")
        assertEquals(setOf("w1", "l1"), merged.catches.map { it.catchId }.toSet())
        // Nothing answers on port 1 of localhost, so sync returns the state exactly as given.
        val offline = PersistedGalmevelState(workerUrl = "https://localhost:1", catches = listOf(catch("l2")))
        assertEquals(offline, first.syncWithWorker(offline, "sync-user"))
    }

    @Test
    fun linkCodeIsClaimedOnceOnASecondDevice() {
        val phone = PasskeyAuthManager(tmp.newFolder())
        val code = GalmevelStorage(tmp.newFolder()).requestLinkCodeFromWorker(WORKER, phone.getActiveProfile())!!
        val tv = PasskeyAuthManager(tmp.newFolder())
        val tvStorage = GalmevelStorage(tmp.newFolder())
        // An unknown code gives null.
        assertNull(tvStorage.claimLinkCodeFromWorker(WORKER, "WRONG1", tv))
        // Lower-case input still matches, and a successful claim makes the phone's user id the
        // TV's active profile.
        val linked = tvStorage.claimLinkCodeFromWorker(WORKER, code.lowercase(), tv)!!
        assertEquals(phone.getActiveProfile().userId, linked.userId)
        assertEquals(linked.userId, tv.getActiveProfile().userId)
        // A second claim of the same code gives null, so each code works only once.
        assertNull(tvStorage.claimLinkCodeFromWorker(WORKER, code, tv))
    }

    @Test
    fun passkeyRegistrationVerifiesTheSignature() {
        val storage = GalmevelStorage(tmp.newFolder())
        val auth = PasskeyAuthManager(tmp.newFolder())
        val profile = auth.getActiveProfile()
        // Registration with the profile's own key succeeds.
        assertTrue(storage.registerPasskeyWithWorker(WORKER, profile, auth))
        val otherKey = PasskeyAuthManager(tmp.newFolder()).getActiveProfile().publicKeySpkiBase64
        // Swapping in another manager's public key makes the signature check fail, so registration
        // returns false.
        assertFalse(storage.registerPasskeyWithWorker(WORKER, profile.copy(publicKeySpkiBase64 = otherKey), auth))
    }
}
