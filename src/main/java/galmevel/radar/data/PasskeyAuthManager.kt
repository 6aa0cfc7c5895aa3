/*
 * Keeps a set of local user profiles, each tied to its own P-256 signing key, and signs text
 * challenges with those keys. Profiles live in a JSON registry file under the given directory and
 * in an in-memory cache that, once filled, is used instead of the file. Every profile-changing
 * method is synchronized on the instance and works by loading the registry, copying it with
 * changes and saving it. Keys come from the Android keystore, or else from a process-wide
 * in-memory software map. Signatures are converted from DER to 64-byte r||s form when possible.
 */
package galmevel.radar.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The opt-in is needed for kotlin.io.encoding.Base64; all Base64 output here uses its default
 * alphabet with padding.
 */
@OptIn(ExperimentalEncodingApi::class)
class PasskeyAuthManager(private val storageDir: File) {
    /**
     * Set only when a parsed file has at least one profile, or on every save. After that the file
     * is never re-read by this instance, so outside edits to it are not seen.
     */
    @Volatile
    private var cachedRegistry: PersistedUserRegistry? = null
    /**
     * ignoreUnknownKeys lets files with extra fields still parse, and encodeDefaults writes
     * default-valued fields too.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val registryFile = File(storageDir, "galmevel-users-v1.json")

    /**
     * This block must stay below json and registryFile, because property initializers run in
     * declaration order and ensureActiveProfile reads both; moved above them, they would still be
     * null here.
     */
    init {
        storageDir.mkdirs()
        ensureActiveProfile()
    }

    constructor(context: Context) : this(context.filesDir)

    /**
     * Falls back to the first profile when activeUserId matches none, without saving that choice.
     * It creates and saves a new profile only when the registry has no profiles.
     */
    @Synchronized
    fun ensureActiveProfile(): GalmevelUserProfile {
        val registry = loadRegistryInternal()
        val active = registry.profiles.firstOrNull { it.userId == registry.activeUserId } ?: registry.profiles.firstOrNull()
        return active ?: createNewProfile()
    }

    @Synchronized
    fun getActiveProfile(): GalmevelUserProfile = ensureActiveProfile()

    @Synchronized
    fun listProfiles(): List<GalmevelUserProfile> = loadRegistryInternal().profiles

    @Synchronized
    fun createNewProfile(customCallsign: String? = null): GalmevelUserProfile {
        // For example, a suffix of "3f9a1c0b" yields "user-3f9a1c0b", "passkey-3f9a1c0b" and the
        // default callsign "PILOT-1C0B".
        val suffix = UUID.randomUUID().toString().replace("-", "").take(8).lowercase(Locale.US)
        val userId = "user-$suffix"
        // A custom callsign that is null, blank or only spaces falls back to the generated one;
        // otherwise it is trimmed, uppercased and cut to 24 characters below.
        val callsign = customCallsign
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.uppercase(Locale.US)
            ?: "PILOT-${suffix.takeLast(4).uppercase(Locale.US)}"
        val credentialId = "passkey-$suffix"
        // If a key already exists under this alias, it is reused rather than replaced.
        val (publicKey, isHardwareBacked) = generateOrLoadKeyPair(userId = userId)
        val now = System.currentTimeMillis()
        val profile = GalmevelUserProfile(
            userId = userId,
            callsign = callsign.take(24),
            credentialId = credentialId,
            publicKeySpkiBase64 = publicKey,
            isHardwareBacked = isHardwareBacked,
            createdAtEpochMs = now,
            lastVerifiedEpochMs = now
        )
        val registry = loadRegistryInternal()
        // Removes any earlier entry with the same id, so the list holds each userId once.
        val withoutDuplicate = registry.profiles.filterNot { it.userId == userId }
        saveRegistryInternal(
            registry.copy(
                activeUserId = userId,
                profiles = withoutDuplicate + profile
            )
        )
        return profile
    }

    @Synchronized
    fun switchProfile(userId: String): GalmevelUserProfile {
        val registry = loadRegistryInternal()
        // An unknown userId leaves the registry untouched and returns the current active profile.
        val target = registry.profiles.firstOrNull { it.userId == userId } ?: return ensureActiveProfile()
        saveRegistryInternal(registry.copy(activeUserId = target.userId))
        return target
    }

    @Synchronized
    fun updateCallsign(newCallsign: String): GalmevelUserProfile {
        // Truncation happens after trimming, so 30 visible characters become the first 24.
        val sanitized = newCallsign.trim().uppercase(Locale.US).take(24)
        if (sanitized.isBlank()) {
            return getActiveProfile()
        }
        val registry = loadRegistryInternal()
        val active = ensureActiveProfile()
        val updated = active.copy(callsign = sanitized, lastVerifiedEpochMs = System.currentTimeMillis())
        saveRegistryInternal(
            registry.copy(
                profiles = registry.profiles.map { profile ->
                    if (profile.userId == active.userId) updated else profile
                }
            )
        )
        return updated
    }

    @Synchronized
    fun markPasskeyVerified(): GalmevelUserProfile {
        val registry = loadRegistryInternal()
        val active = ensureActiveProfile()
        // Only lastVerifiedEpochMs changes.
        val updated = active.copy(lastVerifiedEpochMs = System.currentTimeMillis())
        saveRegistryInternal(
            registry.copy(
                profiles = registry.profiles.map { profile ->
                    if (profile.userId == active.userId) updated else profile
                }
            )
        )
        return updated
    }

    @Synchronized
    fun linkToRemoteProfile(
        remoteUserId: String,
        remoteCallsign: String,
        remotePublicKeySpki: String? = null
    ): GalmevelUserProfile {
        // Bad characters are stripped, so " user-ab12!" becomes "user-ab12". An id that ends up
        // shorter than 3 or longer than 64 characters becomes "default-household".
        val safeUid = sanitizeUserId(remoteUserId)
        val (spki, isHardwareBacked) = generateOrLoadKeyPair(userId = safeUid)
        val now = System.currentTimeMillis()
        val profile = GalmevelUserProfile(
            userId = safeUid,
            callsign = remoteCallsign.trim().ifBlank { "PILOT-${safeUid.takeLast(4).uppercase(Locale.US)}" },
            credentialId = "passkey-${safeUid.removePrefix("user-")}",
            publicKeySpkiBase64 = remotePublicKeySpki?.takeIf { it.isNotBlank() } ?: spki,
            isHardwareBacked = isHardwareBacked,
            createdAtEpochMs = now,
            lastVerifiedEpochMs = now
        )
        val registry = loadRegistryInternal()
        saveRegistryInternal(
            registry.copy(
                activeUserId = safeUid,
                profiles = registry.profiles.filterNot { it.userId == safeUid } + profile
            )
        )
        return profile
    }

    /**
     * Not synchronized and does not touch the registry. Returns null when no key exists for the
     * alias or any step throws. A P-256 key normally yields Base64 of 64 bytes, and the DER form
     * is sent only if conversion fails.
     */
    fun signChallengeBase64(userId: String, challenge: String): String? {
        return try {
            val privateKey = resolvePrivateKey(userId) ?: return null
            val signer = Signature.getInstance("SHA256withECDSA")
            signer.initSign(privateKey)
            signer.update(challenge.toByteArray(Charsets.UTF_8))
            val derSignature = signer.sign()
            val preferred = derToP1363Signature(derSignature) ?: derSignature
            Base64.encode(preferred)
        } catch (_: Exception) {
            null
        }
    }

    private fun loadRegistryInternal(): PersistedUserRegistry {
        // A cached registry short-circuits all file access.
        cachedRegistry?.let { return it }
        if (registryFile.exists()) {
            try {
                val parsed = json.decodeFromString<PersistedUserRegistry>(registryFile.readText())
                // A file with zero profiles is treated like a missing or corrupt one and is not
                // cached.
                if (parsed.profiles.isNotEmpty()) {
                    cachedRegistry = parsed
                    return parsed
                }
            } catch (_: Throwable) {
                // fall through to an empty registry
            }
        }
        // An empty activeUserId matches no profile, which sends callers to their fallback paths.
        return PersistedUserRegistry(activeUserId = "", profiles = emptyList())
    }

    private fun saveRegistryInternal(registry: PersistedUserRegistry) {
        // The cache is updated first, so this instance sees the change even when the file write
        // fails.
        cachedRegistry = registry
        try {
            registryFile.writeText(json.encodeToString(registry))
        } catch (_: Throwable) {
            // best-effort persistence
        }
    }

    /**
     * Returns the X.509 SubjectPublicKeyInfo encoding of the public key as Base64, paired with
     * true for a keystore key and false for a software key.
     */
    private fun generateOrLoadKeyPair(userId: String): Pair<String, Boolean> {
        val alias = keystoreAlias(userId)
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val cert = keyStore.getCertificate(alias)
            if (cert != null) {
                return Base64.encode(cert.publicKey.encoded) to true
            }
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            val spec = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            ).setAlgorithmParameterSpec(java.security.spec.ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
            generator.initialize(spec)
            val pair = generator.generateKeyPair()
            return Base64.encode(pair.public.encoded) to true
        } catch (_: Throwable) {
            // Software key kept in memory when the Android keystore is unavailable
            val existing = fallbackKeyPairs[alias]
            if (existing != null) {
                return Base64.encode(existing.public.encoded) to false
            }
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC)
            generator.initialize(java.security.spec.ECGenParameterSpec("secp256r1"))
            val pair = generator.generateKeyPair()
            fallbackKeyPairs[alias] = pair
            return Base64.encode(pair.public.encoded) to false
        }
    }

    private fun resolvePrivateKey(userId: String): PrivateKey? {
        val alias = keystoreAlias(userId)
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // Keystore keys take no password, hence the null.
            val key = keyStore.getKey(alias, null) as? PrivateKey
            if (key != null) {
                return key
            }
        } catch (_: Throwable) {
        }
        return fallbackKeyPairs[alias]?.private
    }

    companion object {
        /**
         * Companion scope makes the map shared by every instance in the process, keyed by alias.
         */
        private val fallbackKeyPairs = ConcurrentHashMap<String, KeyPair>()

        /**
         * Two raw ids that sanitize to the same string share one alias, and so one key.
         */
        fun keystoreAlias(userId: String): String {
            val safe = sanitizeUserId(userId)
            return "galmevel_passkey_$safe"
        }

        fun sanitizeUserId(raw: String): String {
            val sanitized = raw.trim().replace(Regex("[^a-zA-Z0-9_-]"), "")
            return sanitized.takeIf { it.length in 3..64 } ?: "default-household"
        }

        /**
         * Convert an ASN.1/DER ECDSA signature to IEEE P1363 format (r||s).
         */
        fun derToP1363Signature(derBytes: ByteArray): ByteArray? {
            // A 64-byte array that does not start with a SEQUENCE tag is taken to be r||s already
            // and is returned unchanged.
            if (derBytes.size == 64 && derBytes[0] != 0x30.toByte()) {
                return derBytes
            }
            // Eight bytes is the smallest DER signature: 30 len 02 01 r 02 01 s.
            if (derBytes.size < 8 || derBytes[0] != 0x30.toByte()) {
                return null
            }
            var idx = 2
            val firstLen = derBytes[1].toInt() and 0xFF
            // With long-form length, the low bits give how many length bytes follow. For example,
            // 0x81 means one more byte, so idx becomes 3 and points at the first INTEGER tag.
            if (firstLen and 0x80 != 0) {
                val lenBytes = firstLen and 0x7F
                idx += lenBytes
            }
            if (idx + 2 <= derBytes.size && derBytes[idx] == 0x02.toByte()) {
                val rLen = derBytes[idx + 1].toInt() and 0xFF
                idx += 2
                // Declared lengths are bounds-checked before copying, so a truncated input returns
                // null instead of throwing.
                if (idx + rLen > derBytes.size) return null
                val rBytes = derBytes.copyOfRange(idx, idx + rLen)
                idx += rLen
                if (idx + 2 <= derBytes.size && derBytes[idx] == 0x02.toByte()) {
                    val sLen = derBytes[idx + 1].toInt() and 0xFF
                    idx += 2
                    if (idx + sLen > derBytes.size) return null
                    val sBytes = derBytes.copyOfRange(idx, idx + sLen)
                    // The output starts zeroed, which supplies the left padding for short
                    // integers.
                    val out = ByteArray(64)
                    if (!copyBigIntTo32Bytes(rBytes, out, 0)) return null
                    if (!copyBigIntTo32Bytes(sBytes, out, 32)) return null
                    return out
                }
            }
            return null
        }

        /**
         * Drops leading zero bytes only while the value is longer than 32 bytes. A 33-byte r
         * starting with a 0x00 sign byte becomes 32 bytes, and a 31-byte r is placed one byte in
         * from destOffset.
         */
        private fun copyBigIntTo32Bytes(src: ByteArray, dest: ByteArray, destOffset: Int): Boolean {
            var start = 0
            while (src.size - start > 32 && src[start] == 0.toByte()) {
                start += 1
            }
            val len = src.size - start
            // A value longer than 32 bytes after stripping zeros cannot fit a P-256 half, so the
            // caller returns null.
            if (len > 32) return false
            val leftPad = 32 - len
            val off = destOffset + leftPad
            System.arraycopy(src, start, dest, off, len)
            return true
        }
    }
}
