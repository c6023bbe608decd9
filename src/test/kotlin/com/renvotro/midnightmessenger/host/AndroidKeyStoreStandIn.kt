/*
 * Stand-in for the phone's "AndroidKeyStore" JCA provider, which Robolectric (the tests' host) does
 * not have: AES keys made by KeyGenerator from a KeyGenParameterSpec, kept in memory by alias for
 * the life of the test JVM. Their material never leaves this process, as on a phone it never leaves
 * the keystore; user-authentication requirements are not enforced.
 */
package com.renvotro.midnightmessenger.host

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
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

/**
 * `install` registers a provider whose classes `Store` and `Generator` share the one `keys` map.
 * Keys made by `Generator` with a spec can therefore be read back through
 * `KeyStore.getInstance("AndroidKeyStore")`.
 */
object AndroidKeyStoreStandIn {
    /**
     * The map is concurrent because keystore and generator instances may be used from several
     * threads at once.
     */
    private val keys: MutableMap<String, SecretKey> = ConcurrentHashMap()

    @Synchronized
    fun install() {
        // Synchronized and returns early, so repeated starts by each test class's runner add the
        // provider only once.
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "stand-in for the phone's keystore") {
            init {
                // JCA builds these classes by name with no-argument constructors. That is why they
                // are nested classes, not inner ones.
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored; any alias in the map is returned.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Creation times are not kept: a present alias reports the moment of the call.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // Only secret keys can be stored; any other key fails the cast with
            // `ClassCastException`.
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded keys are not imported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificates are not kept")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Enumerates a copy of the aliases, so later changes to the map do not affect a walk in
         * progress.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Storing and loading do nothing, so `KeyStore.load(null)` succeeds and keys live only in
         * memory.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Reads the alias and size from android.security.keystore.KeyGenParameterSpec (by reflection:
     *  it is loaded by Robolectric's sandbox, this provider is not). */
    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        /**
         * The size used when none is given; `engineInit(keysize, ...)` replaces it.
         */
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) { random?.let { this.random = it } }
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize; engineInit(random) }
        /**
         * A size that is not positive keeps the current one, 256 unless changed.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 }?.let { bits = it }
            engineInit(random)
        }
        override fun engineGenerateKey(): SecretKey {
            // `bits / 8` random bytes, so 256 bits gives a 32-byte AES key.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            // Saved only when a spec gave an alias. The alias stays set, so a second generate
            // replaces the key under it.
            alias?.let { keys[it] = key }
            return key
        }
    }
}
