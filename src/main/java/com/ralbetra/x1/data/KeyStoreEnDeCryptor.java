/*
 * Encrypts and decrypts strings with AES in GCM mode under one key kept in the Android key store
 * under a fixed alias. Both directions fetch the key through getSecretKey, which creates it when
 * the alias is missing, so the first call also generates the key and later calls reuse it. Each
 * encryption lets the cipher choose its IV and puts it in front of the cipher text; decryptData
 * splits at the first ':' and feeds that IV back.
 */
package com.ralbetra.x1.data;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.ralbetra.x1.MainWebView;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts strings with AES/GCM under a secret key kept in the Android key store; the text it
 * gives is the Base64 IV and cipher text, separated by ':'.
 */
public class KeyStoreEnDeCryptor {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "SecureStringsKey";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int TAG_LENGTH_BITS = 128;

    /**
     * The key lives in the key store, so the web view that KeyStoreProvider hands in is not kept.
     */
    public KeyStoreEnDeCryptor(MainWebView webView) {
    }

    private SecretKey getSecretKey() throws GeneralSecurityException, java.io.IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // The Android key store takes no stream or password; load(null) only readies it for
        // lookups.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        // The key is limited to encryption and decryption with GCM and no padding, which matches
        // TRANSFORMATION; the key store refuses other modes for it.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    public String encrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed in, so the cipher generates one; getIV below reads it back for storage.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public String decryptData(String encrypted) throws Exception {
        // Base64 output never contains ':', so the first ':' always separates the IV from the
        // cipher text.
        String[] parts = encrypted.split(":", 2);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The tag length must match the 128 bits that encryption appended; doFinal throws if the
        // IV or the cipher text has changed since.
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(),
                new GCMParameterSpec(TAG_LENGTH_BITS, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
