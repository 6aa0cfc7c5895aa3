/*
 * Exercises PasskeyAuthManager under Robolectric. One test creates profiles through separate
 * instances and reads them back from filesDir, so profiles and the active choice must persist
 * across instances. It then checks that a challenge signature verifies as raw r||s ECDSA against
 * the stored SPKI key. The other test feeds hand-built DER signatures to derToP1363Signature.
 */
package galmevel.radar.data

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PasskeyAuthManagerTest {
    @Test fun profilesPersistAndSignaturesVerify() {
        val app = RuntimeEnvironment.getApplication()
        val first = PasskeyAuthManager(app).getActiveProfile()
        assertTrue(Regex("user-([0-9a-f]{8})").matches(first.userId))
        val suffix = first.userId.removePrefix("user-")
        // For userId user-0a1b2c3d this expects callsign PILOT-2C3D and credentialId
        // passkey-0a1b2c3d.
        assertEquals(listOf("PILOT-" + suffix.takeLast(4).uppercase(), "passkey-$suffix"), listOf(first.callsign, first.credentialId))
        val mav = PasskeyAuthManager(app).createNewProfile("  maverick ")
        // a fresh instance reads the registry back from filesDir
        val again = PasskeyAuthManager(app.filesDir)
        assertEquals(listOf(first, mav), again.listProfiles())
        // The profile made last is the active one, with its name trimmed and uppercased.
        assertEquals("MAVERICK", again.getActiveProfile().callsign)

        // the r||s signature verifies against the profile's SPKI key
        val sig = Base64.getDecoder().decode(again.signChallengeBase64(mav.userId, "challenge-42"))
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(mav.publicKeySpkiBase64)))
        val verifier = Signature.getInstance("SHA256withECDSAinP1363Format").apply { initVerify(key); update("challenge-42".toByteArray()) }
        assertTrue(verifier.verify(sig))
        assertNull(again.signChallengeBase64("user-nokey", "x"))
    }

    @Test fun derToP1363() {
        // r with a 0x00 sign byte (33 bytes) is stripped, s of 31 bytes is left-padded
        val r = ByteArray(33) { if (it == 0) 0 else 0x81.toByte() }
        val s = ByteArray(31) { 7 }
        // A SEQUENCE of length 68 = (2 + 33) + (2 + 31), holding INTEGER r and then INTEGER s.
        val der = byteArrayOf(0x30, 68, 2, 33) + r + byteArrayOf(2, 31) + s
        // 64 bytes are expected: r's 32 bytes after its sign byte, then s padded to 32 with one
        // leading zero.
        assertArrayEquals(r.copyOfRange(1, 33) + byteArrayOf(0) + s, PasskeyAuthManager.derToP1363Signature(der))
        assertNull(PasskeyAuthManager.derToP1363Signature(byteArrayOf(0x31, 6, 2, 1, 1, 2, 1, 1)))
        // An INTEGER length of 40 runs past the 6-byte body.
        assertNull(PasskeyAuthManager.derToP1363Signature(byteArrayOf(0x30, 6, 2, 40, 1, 2, 1, 1)))
    }
}
