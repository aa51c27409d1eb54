/*
 * Stand-in for the device's Android keystore: a software java.security.Provider named
 * "AndroidKeyStore" with the KeyStore type of that name and the AES KeyGenerator that takes a
 * KeyGenParameterSpec, as androidx.security.crypto's MasterKey (with Tink) and data/DeviceCrypto
 * use them. Keys live in this JVM's memory only (a device keeps them in hardware).
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

@Suppress("DEPRECATION")
class AndroidKeyStoreStandIn : Provider(NAME, 1.0, "software stand-in for the Android keystore") {
    init {
        putService(object : Service(this, "KeyStore", NAME, SoftKeyStore::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = SoftKeyStore()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesKeyGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesKeyGenerator()
        })
    }

    private class Entry(val key: Key, val chain: Array<Certificate>?, val created: Date = Date())

    /** KeyStore "AndroidKeyStore": load(null) opens it, entries are read without a password. */
    class SoftKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.firstOrNull()
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            entries[alias] = Entry(key, chain)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) {
            throw UnsupportedOperationException("encoded key entries are not supported")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw UnsupportedOperationException("certificate entries are not supported")
        }
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {
            throw UnsupportedOperationException("the Android keystore cannot be exported")
        }
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw IllegalArgumentException("InputStream not supported")
        }

        // The device keystore hands its entries out without a protection parameter.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val entry = entries[alias] ?: return null
            return when (val key = entry.key) {
                is SecretKey -> KeyStore.SecretKeyEntry(key)
                is PrivateKey -> KeyStore.PrivateKeyEntry(key, entry.chain)
                else -> null
            }
        }
    }

    /** KeyGenerator "AES" of this provider: init with a KeyGenParameterSpec, the key is stored under its alias. */
    class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            throw InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
        }

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val given = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
            val size = given.keySize
            if (size != -1 && size != 128 && size != 192 && size != 256) {
                throw InvalidAlgorithmParameterException("unsupported AES key size $size")
            }
            // Only the spec's alias and key size are kept. Its purposes, block modes, paddings and
            // authentication settings are ignored, so the key works with any cipher. The Android
            // keystore refuses any use the spec did not authorize.
            spec = given
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val given = spec ?: throw IllegalStateException("KeyGenerator not initialized")
            // The device's default AES key size is 128 bits.
            val bytes = ByteArray((given.keySize.takeIf { it > 0 } ?: 128) / 8)
            random.nextBytes(bytes)
            // The key is a plain SecretKeySpec whose getEncoded returns the raw bytes. A key from
            // the Android keystore does not expose its material and gives null there.
            val key = SecretKeySpec(bytes, "AES")
            entries[given.keystoreAlias] = Entry(key, null)
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        private val entries = ConcurrentHashMap<String, Entry>()

        /**
         * Registers the provider once per class loader: a provider left by another Robolectric
         * sandbox is replaced, since its KeyGenParameterSpec class is not this one.
         */
        @JvmStatic
        @Synchronized
        fun install() {
            val present = Security.getProvider(NAME)
            if (present is AndroidKeyStoreStandIn) return
            if (present != null) Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
