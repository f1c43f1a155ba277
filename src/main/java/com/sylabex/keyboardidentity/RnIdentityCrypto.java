/*
 * Defines the keystore-backed sealing contract and the AES-GCM byte layout it uses. encrypt lets
 * the cipher pick a random IV and outputs version byte 1, the 12-byte IV, then the ciphertext with
 * its tag. decrypt checks the version byte and the total size, then reverses that layout with a
 * 128-bit tag. The aad given to seal and open must match, or the tag check fails.
 */
package com.sylabex.keyboardidentity;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

interface RnIdentityCrypto {
    boolean hasKey() throws Exception;

    boolean matchesInitialAnchor(String anchorSha256) throws Exception;

    void createKey(String anchorSha256) throws Exception;

    byte[] seal(byte[] plaintext, byte[] aad) throws Exception;

    byte[] open(byte[] sealedData, byte[] aad) throws Exception;

    static byte[] encrypt(SecretKey key, byte[] plaintext, byte[] aad) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(aad);
        byte[] iv = cipher.getIV();
        // decrypt always reads exactly bytes 1 to 12 as the IV, so any other IV length would
        // produce sealed data that cannot be opened.
        if (iv.length != 12) throw new IllegalStateException("RN_IDENTITY_IV");
        byte[] ciphertext = cipher.doFinal(plaintext);
        // Layout: version byte, 12-byte IV, ciphertext with tag.
        byte[] sealed = new byte[1 + iv.length + ciphertext.length];
        sealed[0] = 1;
        System.arraycopy(iv, 0, sealed, 1, iv.length);
        System.arraycopy(ciphertext, 0, sealed, 13, ciphertext.length);
        return sealed;
    }

    static byte[] decrypt(SecretKey key, byte[] sealedData, byte[] aad) throws Exception {
        // 30 is 1 version byte, 12 IV bytes and a 16-byte tag, plus at least one ciphertext byte;
        // 4,194,304 bytes is 4 MiB.
        if (sealedData.length < 30 || sealedData.length > 4_194_304 || sealedData[0] != 1) {
            throw new IllegalStateException("RN_IDENTITY_CIPHERTEXT");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(128, Arrays.copyOfRange(sealedData, 1, 13)));
        cipher.updateAAD(aad);
        // Decrypts everything after byte 13 and throws if the tag or the aad does not match.
        return cipher.doFinal(sealedData, 13, sealedData.length - 13);
    }
}
