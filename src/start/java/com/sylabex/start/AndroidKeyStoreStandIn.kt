/*
 * Registers a JCA provider named AndroidKeyStore with a KeyStore and an AES KeyGenerator that
 * share one in-memory map. Code asking for either by that provider name then runs under
 * Robolectric. Generating a key files it under the alias read from the init spec. The store lists,
 * reads and deletes keys by that alias.
 */
package com.sylabex.start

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
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Stands in for the device's "AndroidKeyStore" (Robolectric has none): AES keys generated under the
 * alias a KeyGenParameterSpec names, kept in memory and read back by alias. install() gives each
 * run an empty store, as a new device has.
 */
class AndroidKeyStoreStandIn private constructor() : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in") {
    /**
     * Generator and Store are inner classes, so every instance of one provider shares this map. It
     * is concurrent, so a key generated on one thread is seen on others.
     */
    private val stored = ConcurrentHashMap<String, SecretKey>()

    init {
        // newInstance is overridden because the inner classes have no no-argument constructor for
        // the default reflective creation. The class name is still passed because Service requires
        // one.
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(parameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
            override fun newInstance(parameter: Any?): Any = Generator()
        })
    }

    private inner class Generator : KeyGeneratorSpi() {
        private var alias: String? = null

        /**
         * getKeystoreAlias is found by reflection, so any spec with that method works. A spec
         * without it throws NoSuchMethodException.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }

        /**
         * Only the spec form of init is supported, because without a spec there is no alias to
         * store under.
         */
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * The key material comes from SunJCE's 256-bit AES generator. The key is stored before it
         * is returned and replaces any earlier key under the same alias. checkNotNull throws if
         * init never received a spec.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey().also { stored[checkNotNull(alias)] = it }
    }

    private inner class Store : KeyStoreSpi() {
        /**
         * No stream backs the store, so keys last only as long as this provider instance.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        /**
         * The keys are copied, so the enumeration is a snapshot that later generation or deletion
         * does not change.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(stored.keys.toList())
        override fun engineContainsAlias(alias: String) = stored.containsKey(alias)
        override fun engineSize() = stored.size
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]
        override fun engineIsKeyEntry(alias: String) = stored.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        /**
         * Only secret keys are kept, with no certificates or creation dates.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Keys enter only through the generator, and saving the store is not supported.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    companion object {
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
