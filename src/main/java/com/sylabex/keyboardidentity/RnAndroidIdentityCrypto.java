/*
 * Keeps a single AES-256 GCM key in the Android keystore, aliased as the namespace prefix followed
 * by a 64-character lowercase hex anchor, and seals or opens data with it through the shared
 * RnIdentityCrypto helpers. Every call rescans the keystore aliases rather than caching one. If
 * more than one alias starts with the prefix, or the one alias has a malformed suffix, every
 * operation throws instead of choosing a key. createKey must run before seal or open, which
 * otherwise fail with key-unavailable.
 */
package com.sylabex.keyboardidentity;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class RnAndroidIdentityCrypto implements RnIdentityCrypto {
    private final String prefix;

    RnAndroidIdentityCrypto(String namespace) {
        // The trailing dot stops namespace "a" from matching aliases that belong to namespace
        // "ab".
        prefix = namespace + ".";
    }

    private KeyStore store() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded, here with null parameters, before its aliases or
        // keys can be read.
        keyStore.load(null);
        return keyStore;
    }

    private String alias() throws Exception {
        List<String> actual = new ArrayList<>();
        Enumeration<String> entries = store().aliases();
        while (entries.hasMoreElements()) {
            String alias = entries.nextElement();
            if (alias.startsWith(prefix)) {
                actual.add(alias);
            }
        }
        // With prefix "ns.", a single alias made of "ns." plus 64 hex digits passes. Two such
        // aliases, or an alias like "ns.ABC", throw instead of returning null.
        if (actual.size() > 1 || (!actual.isEmpty()
                && !actual.get(0).substring(prefix.length()).matches("[a-f0-9]{64}"))) {
            throw new IllegalStateException("RN_IDENTITY_KEY_NAMESPACE");
        }
        return actual.isEmpty() ? null : actual.get(0);
    }

    @Override
    public boolean hasKey() throws Exception {
        return alias() != null;
    }

    @Override
    public boolean matchesInitialAnchor(String anchor) throws Exception {
        return (prefix + anchor).equals(alias());
    }

    @Override
    public void createKey(String anchor) throws Exception {
        if (!anchor.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("RN_IDENTITY_ANCHOR");
        if (hasKey()) {
            // Calling again with the same anchor does nothing; a different anchor never replaces
            // the existing key.
            if (matchesInitialAnchor(anchor)) return;
            throw new IllegalStateException("RN_IDENTITY_INITIAL_ANCHOR");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(
                new KeyGenParameterSpec.Builder(prefix + anchor,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .setUserAuthenticationRequired(false)
                        .setKeySize(256)
                        .build());
        generator.generateKey();
        // Rescans the aliases to confirm that the new key is the only one under the prefix and
        // carries the requested anchor.
        if (!matchesInitialAnchor(anchor)) throw new IllegalStateException("RN_IDENTITY_KEY_UNAVAILABLE");
    }

    private SecretKey key() throws Exception {
        String alias = alias();
        if (alias == null) throw new IllegalStateException("RN_IDENTITY_KEY_UNAVAILABLE");
        // Keystore entries here have no password, so null is passed.
        Key key = store().getKey(alias, null);
        if (!(key instanceof SecretKey)) throw new IllegalStateException("RN_IDENTITY_KEY_UNAVAILABLE");
        return (SecretKey) key;
    }

    @Override
    public byte[] seal(byte[] plaintext, byte[] aad) throws Exception {
        return RnIdentityCrypto.encrypt(key(), plaintext, aad);
    }

    @Override
    public byte[] open(byte[] ciphertext, byte[] aad) throws Exception {
        return RnIdentityCrypto.decrypt(key(), ciphertext, aad);
    }
}
