package mail.shipbox.app.data

import java.io.File
import java.io.IOException
import java.security.SecureRandom
import kotlin.text.Charsets

import mail.shipbox.app.util.B64Url

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * Client-side open of the shipbox-mail offline envelope.
 *
 * Wire (57-byte header): version(1) | eph_pk(32) | nonce(24) | ciphertext+tag.
 * Symmetric = XChaCha20-Poly1305, built from HChaCha20(key, nonce[0:16]) ->
 * derived key, then ChaCha20-Poly1305 with nonce = 4 zero bytes ||
 * nonce[16:24].
 *
 * Key: X25519; KEK = HKDF-SHA256(X25519(sk, eph_pk), salt =
 * eph_pk || recipient_pk, info = "shipbox-mail/offline-buffer/v1", 32B).
 */
object OfflineBufferCrypto {

    private const val VERSION: Byte = 1
    private const val EPH_PK_LEN = 32
    private const val NONCE_LEN = 24
    /**
     * The header is 1 + 32 + 24 = 57 bytes.
     */
    private const val HEADER = 1 + EPH_PK_LEN + NONCE_LEN
    // Number of retiring keys kept alongside the current one.
    private const val MAX_PREV_KEYS = 3

    /**
     * Changing these bytes changes every KEK, and already-sealed envelopes stop opening.
     */
    private val HKDF_INFO =
        "shipbox-mail/offline-buffer/v1".toByteArray(Charsets.US_ASCII)

    data class KeyPairBytes(val publicKey: ByteArray, val privateKey: ByteArray)

    /**
     * Returns the public key, creating and storing a fresh keypair if the local
     * private half is missing or unreadable.
     */
    fun publicKeyB64Url(filesDir: File, accountId: String): String {
        // This can generate and persist a new keypair, replacing an unreadable current key.
        return loadOrCreate(filesDir, accountId).publicKey.let { B64Url.encode(it) }
    }

    /**
     * Open a sealed envelope. Tries the current key then retiring keys so a
     * rotation doesn't strand in-flight v1 mail sealed to the prior pk.
     */
    fun open(filesDir: File, accountId: String, sealed: ByteArray): ByteArray {
        val keys = loadAllPrivateKeys(filesDir, accountId)
        if (keys.isEmpty()) throw IllegalArgumentException("no offline sealing keys")
        var last: Exception? = null
        // Keys are tried in order: current, prev.0 to prev.2, then legacy prev. A wrong key fails
        // its tag check. Only the last failure is rethrown, so header errors also come back after
        // the final try.
        for (priv in keys) {
            try {
                return openWith(priv, sealed)
            } catch (e: Exception) {
                last = e
            }
        }
        throw last ?: IllegalStateException("decrypt failed with all keys")
    }

    fun openWith(privateKey: ByteArray, sealed: ByteArray): ByteArray {
        // At least 57 + 16 = 73 bytes are needed. An empty plaintext seals to the header plus a
        // 16-byte tag.
        if (sealed.size < HEADER + 16) throw IllegalArgumentException("sealed too short")
        if (sealed[0] != VERSION) throw IllegalArgumentException("bad sealed version ${sealed[0]}")
        val ephPublicKey = sealed.copyOfRange(1, 1 + EPH_PK_LEN)
        val nonce24 = sealed.copyOfRange(1 + EPH_PK_LEN, HEADER)
        val ciphertext = sealed.copyOfRange(HEADER, sealed.size)

        val priv = X25519PrivateKeyParameters(privateKey, 0)
        val pub = X25519PublicKeyParameters(ephPublicKey, 0)
        val agreement = X25519Agreement().apply { init(priv) }
        val shared = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(pub, shared, 0)

        // The salt needs the recipient key in bytes 32–63, the same as the sealer used. A
        // different key or byte order yields a different KEK, and the tag check fails.
        val recipientPublicKey = priv.generatePublicKey().encoded
        val salt = ByteArray(EPH_PK_LEN * 2)
        System.arraycopy(ephPublicKey, 0, salt, 0, EPH_PK_LEN)
        System.arraycopy(recipientPublicKey, 0, salt, EPH_PK_LEN, EPH_PK_LEN)
        val kek = hkdf(shared, salt)
        // Shared secrets and keys are zeroed once they have been used.
        shared.fill(0)

        val out = xchacha20Poly1305(false, kek, nonce24, ciphertext)
        kek.fill(0)
        return out
    }

    /** Test/diagnostic helper: seal plaintext to a recipient public key. */
    fun sealForTest(publicKey: ByteArray, plaintext: ByteArray): ByteArray {
        val kpg = org.bouncycastle.crypto.generators.X25519KeyPairGenerator()
        kpg.init(org.bouncycastle.crypto.params.X25519KeyGenerationParameters(SecureRandom()))
        val eph = kpg.generateKeyPair()
        val ephPriv = eph.private as X25519PrivateKeyParameters
        val ephPub = (eph.public as X25519PublicKeyParameters).encoded

        val recipientPub = X25519PublicKeyParameters(publicKey, 0)
        val agreement = X25519Agreement().apply { init(ephPriv) }
        val shared = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(recipientPub, shared, 0)

        val salt = ByteArray(EPH_PK_LEN * 2)
        System.arraycopy(ephPub, 0, salt, 0, EPH_PK_LEN)
        System.arraycopy(publicKey, 0, salt, EPH_PK_LEN, EPH_PK_LEN)
        val kek = hkdf(shared, salt)
        shared.fill(0)

        val nonce = ByteArray(NONCE_LEN)
        SecureRandom().nextBytes(nonce)
        val sealedBody = xchacha20Poly1305(true, kek, nonce, plaintext)
        kek.fill(0)

        val out = ByteArray(HEADER + sealedBody.size)
        out[0] = VERSION
        System.arraycopy(ephPub, 0, out, 1, EPH_PK_LEN)
        System.arraycopy(nonce, 0, out, 1 + EPH_PK_LEN, NONCE_LEN)
        System.arraycopy(sealedBody, 0, out, HEADER, sealedBody.size)
        return out
    }

    /**
     * Deterministic seal for interop tests: fixed ephemeral private key +
     * fixed nonce, so the same inputs always give byte-identical output.
     */
    fun sealDeterministicForTest(
        publicKey: ByteArray,
        plaintext: ByteArray,
        ephSkBytes: ByteArray,
        nonce24: ByteArray,
    ): ByteArray {
        // Reusing the same ephemeral key and nonce for different plaintexts under one recipient
        // key repeats the keystream. Keep this to fixed test vectors.
        require(ephSkBytes.size == 32) { "eph sk 32" }
        require(nonce24.size == NONCE_LEN) { "nonce 24" }
        val ephPriv = X25519PrivateKeyParameters(ephSkBytes, 0)
        val ephPub = ephPriv.generatePublicKey().encoded

        val recipientPub = X25519PublicKeyParameters(publicKey, 0)
        val agreement = X25519Agreement().apply { init(ephPriv) }
        val shared = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(recipientPub, shared, 0)

        val salt = ByteArray(EPH_PK_LEN * 2)
        System.arraycopy(ephPub, 0, salt, 0, EPH_PK_LEN)
        System.arraycopy(publicKey, 0, salt, EPH_PK_LEN, EPH_PK_LEN)
        val kek = hkdf(shared, salt)
        shared.fill(0)

        val sealedBody = xchacha20Poly1305(true, kek, nonce24, plaintext)
        kek.fill(0)

        val out = ByteArray(HEADER + sealedBody.size)
        out[0] = VERSION
        System.arraycopy(ephPub, 0, out, 1, EPH_PK_LEN)
        System.arraycopy(nonce24, 0, out, 1 + EPH_PK_LEN, NONCE_LEN)
        System.arraycopy(sealedBody, 0, out, HEADER, sealedBody.size)
        return out
    }

    /** Fresh keypair, no storage. */
    fun generateKeyPair(): KeyPairBytes {
        val kpg = org.bouncycastle.crypto.generators.X25519KeyPairGenerator()
        kpg.init(org.bouncycastle.crypto.params.X25519KeyGenerationParameters(SecureRandom()))
        val kp = kpg.generateKeyPair()
        val pub = (kp.public as X25519PublicKeyParameters).encoded
        val priv = (kp.private as X25519PrivateKeyParameters).encoded
        return KeyPairBytes(pub, priv)
    }

    /**
     * Rotate to a new keypair, keeping the old private key as a retiring key
     * (prev.0, older ones shifted down) so previously-sealed in-flight mail
     * still opens.
     */
    @Throws(IOException::class)
    fun rotateKeyPair(filesDir: File, accountId: String): KeyPairBytes {
        val dir = keyDir(filesDir)
        val cur = File(dir, "$accountId.sk.wrap")
        if (cur.exists()) {
            // Demote current -> prev.0, shifting prev.0 -> prev.1, etc.; the
            // oldest slot is overwritten.
            for (i in (MAX_PREV_KEYS - 1) downTo 1) {
                val from = File(dir, "$accountId.sk.prev.${i - 1}.wrap")
                val to = File(dir, "$accountId.sk.prev.$i.wrap")
                if (from.exists()) from.copyTo(to, overwrite = true)
            }
            val legacy = File(dir, "$accountId.sk.prev.wrap")
            if (legacy.exists()) {
                legacy.copyTo(File(dir, "$accountId.sk.prev.1.wrap"), overwrite = true)
            }
            // Cur takes prev.0, right before the legacy key in prev.1. The legacy file is deleted
            // only after this copy.
            cur.copyTo(File(dir, "$accountId.sk.prev.0.wrap"), overwrite = true)
            if (legacy.exists()) legacy.delete()
        }
        val fresh = generateKeyPair()
        // Demotion copies and never moves files, so a failure before this write leaves the old
        // current key file in place.
        File(dir, "$accountId.sk.wrap").writeBytes(
            DeviceCrypto.encrypt(B64Url.encode(fresh.privateKey)),
        )
        return fresh
    }

    // ---- HKDF-SHA256 (RFC 5869, 32-byte output) -------------------------

    private fun hkdf(ikm: ByteArray, salt: ByteArray): ByteArray {
        val gen = HKDFBytesGenerator(SHA256Digest())
        gen.init(HKDFParameters(ikm, salt, HKDF_INFO))
        val out = ByteArray(32)
        gen.generateBytes(out, 0, 32)
        return out
    }

    // ---- XChaCha20-Poly1305 ---------------------------------------------

    private fun xchacha20Poly1305(
        forEncryption: Boolean,
        key: ByteArray,
        nonce24: ByteArray,
        input: ByteArray,
    ): ByteArray {
        require(nonce24.size == NONCE_LEN) { "XChaCha nonce must be 24 bytes" }
        val subkey = hchacha20(key, nonce24.copyOfRange(0, 16))
        val chachaNonce = ByteArray(12) // 4 zero bytes || nonce24[16:24]
        // The 12-byte ChaCha nonce is bytes 0–3 set to zero, then bytes 4–11 taken from nonce24
        // bytes 16–23. Nonce24 bytes 0–15 go only into HChaCha20.
        System.arraycopy(nonce24, 16, chachaNonce, 4, 8)

        val cipher = ChaCha20Poly1305()
        cipher.init(forEncryption, ParametersWithIV(KeyParameter(subkey), chachaNonce))
        subkey.fill(0)

        val out = ByteArray(cipher.getOutputSize(input.size))
        val n = cipher.processBytes(input, 0, input.size, out, 0)
        // doFinal checks the Poly1305 tag when decrypting and throws on mismatch, so no plaintext
        // is returned for a wrong key or altered bytes. The output buffer is sized from the input,
        // at 16 bytes more when encrypting and 16 fewer when decrypting, and is cut to the bytes
        // actually written.
        return out.copyOf(n + cipher.doFinal(out, n))
    }

    /** HChaCha20: 32-byte subkey from a 32-byte key and the 16-byte high nonce. */
    internal fun hchacha20(key: ByteArray, nonce16: ByteArray): ByteArray {
        require(key.size == 32 && nonce16.size == 16)
        val s = IntArray(16)
        // These are the standard ChaCha20 constant words. Changing them breaks interop with every
        // other XChaCha20 implementation.
        s[0] = 0x61707865
        s[1] = 0x3320646e
        s[2] = 0x79622d32
        s[3] = 0x6b206574
        for (i in 0 until 8) s[4 + i] = leInt(key, i * 4)
        for (i in 0 until 4) s[12 + i] = leInt(nonce16, i * 4)

        val x = s.copyOf()
        // Ten passes of four column rounds and four diagonal rounds give the 20 ChaCha rounds.
        repeat(10) {
            quarterRound(x, 0, 4, 8, 12)
            quarterRound(x, 1, 5, 9, 13)
            quarterRound(x, 2, 6, 10, 14)
            quarterRound(x, 3, 7, 11, 15)
            quarterRound(x, 0, 5, 10, 15)
            quarterRound(x, 1, 6, 11, 12)
            quarterRound(x, 2, 7, 8, 13)
            quarterRound(x, 3, 4, 9, 14)
        }
        val subkey = ByteArray(32)
        // Unlike a ChaCha20 block, the input state is not added back. The subkey is words 0–3 and
        // 12–15 of the permuted state.
        putLeInt(subkey, 0, x[0])
        putLeInt(subkey, 4, x[1])
        putLeInt(subkey, 8, x[2])
        putLeInt(subkey, 12, x[3])
        putLeInt(subkey, 16, x[12])
        putLeInt(subkey, 20, x[13])
        putLeInt(subkey, 24, x[14])
        putLeInt(subkey, 28, x[15])
        return subkey
    }

    private fun quarterRound(s: IntArray, a: Int, b: Int, c: Int, d: Int) {
        s[a] += s[b]; s[d] = (s[d] xor s[a]).rotateLeft(16)
        s[c] += s[d]; s[b] = (s[b] xor s[c]).rotateLeft(12)
        s[a] += s[b]; s[d] = (s[d] xor s[a]).rotateLeft(8)
        s[c] += s[d]; s[b] = (s[b] xor s[c]).rotateLeft(7)
    }

    private fun leInt(b: ByteArray, off: Int): Int =
        (b[off].toInt() and 0xff) or
            ((b[off + 1].toInt() and 0xff) shl 8) or
            ((b[off + 2].toInt() and 0xff) shl 16) or
            ((b[off + 3].toInt() and 0xff) shl 24)

    private fun putLeInt(b: ByteArray, off: Int, v: Int) {
        // toByte keeps the low 8 bits, so each shift places one little-endian byte.
        b[off] = v.toByte()
        b[off + 1] = (v ushr 8).toByte()
        b[off + 2] = (v ushr 16).toByte()
        b[off + 3] = (v ushr 24).toByte()
    }

    // ---- at-rest keystore -----------------------------------------------

    private fun keyDir(filesDir: File): File =
        File(filesDir, "offline_keys").apply { mkdirs() }

    private fun unwrapFile(file: File): ByteArray? {
        if (!file.exists()) return null
        val stored = file.readBytes()
        val plain = DeviceCrypto.decrypt(stored) ?: return null
        val raw = B64Url.decode(plain)
        // A blob that fails to unwrap or decode, or that is not 32 bytes, counts as absent.
        // Callers can then pass the result straight to X25519PrivateKeyParameters.
        return if (raw != null && raw.size == 32) raw else null
    }

    /**
     * All retiring + current private keys, current first. Used to open a
     * sealed envelope across a rotation window. Empty (rare) falls back to a
     * fresh key via loadOrCreate so callers always have >=1.
     */
    private fun loadAllPrivateKeys(filesDir: File, accountId: String): List<ByteArray> {
        val dir = keyDir(filesDir)
        val keys = ArrayList<ByteArray>(MAX_PREV_KEYS + 1)
        unwrapFile(File(dir, "$accountId.sk.wrap"))?.let { keys.add(it) }
        for (i in 0 until MAX_PREV_KEYS) {
            unwrapFile(File(dir, "$accountId.sk.prev.$i.wrap"))?.let { keys.add(it) }
        }
        // Legacy single prev.
        unwrapFile(File(dir, "$accountId.sk.prev.wrap"))?.let { keys.add(it) }
        // If no slot is readable, a new current key is created and stored here. Open then tries it
        // and reports the decrypt failure.
        if (keys.isEmpty()) {
            // loadOrCreate wraps + persists the fresh key and returns it.
            keys.add(loadOrCreate(filesDir, accountId).privateKey)
        }
        return keys
    }

    private fun loadOrCreate(filesDir: File, accountId: String): KeyPairBytes {
        val dir = keyDir(filesDir)
        val file = File(dir, "$accountId.sk.wrap")
        val unwrapped = unwrapFile(file)
        if (unwrapped != null) {
            val pub = X25519PrivateKeyParameters(unwrapped, 0)
                .generatePublicKey().encoded
            return KeyPairBytes(pub, unwrapped)
        }
        // Present but unreadable: rotate, so the wrapped blob becomes prev.0 and the retiring
        // keys shift down before a fresh key replaces it.
        if (file.exists()) {
            try {
                return rotateKeyPair(filesDir, accountId)
            } catch (e: Exception) {
            }
        }
        val fresh = generateKeyPair()
        file.writeBytes(DeviceCrypto.encrypt(B64Url.encode(fresh.privateKey)))
        return fresh
    }
}
