/*
 * Stores string and boolean preferences in the app's default SharedPreferences, with both key and
 * value passed through a cipher from SecureKeyManager and Base64-encoded. Writes wrap the value
 * between two random numbers before encrypting, and reads decrypt the value and strip the numbers
 * off. Lookups and removal re-encrypt the plain key, so they find an entry only if the same key
 * encrypts to the same string each time.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.util.Random;

import javax.crypto.Cipher;

/**
 * Preference values stored under an encrypted key, encrypted with a random number on each side
 * ("left&value&right") and decrypted on read.
 */
public class EncryptedPreferences {

    private SecureKeyManager cipher;
    private SharedPreferences prefs;

    public EncryptedPreferences(Context c) {
        prefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
        cipher = new SecureKeyManager(c.getApplicationContext());
    }

    /**
     * Stored plaintext is expected as "first&second&third"; everything between the first and
     * last "&" is returned. A value with fewer than two "&" throws
     * StringIndexOutOfBoundsException.
     */
    private String parseSecondField(String input) {
        // Example: "17&a&b&42" gives "a&b", so a value that itself contains "&" comes back whole.
        return input.substring(input.indexOf('&') + 1, input.lastIndexOf('&'));
    }

    private String encrypt(byte[] data) throws Exception {
        byte[] encrypted = cipher.getCipher(Cipher.ENCRYPT_MODE).doFinal(data);
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    private String decrypt(String input) throws Exception {
        byte[] inputBytes = Base64.decode(input.getBytes(), Base64.NO_WRAP);
        byte[] result = cipher.getCipher(Cipher.DECRYPT_MODE).doFinal(inputBytes);
        return new String(result);
    }

    protected String getSecureString(String key, String defaultValue) throws Exception {
        String resultString = prefs.getString(encrypt(key.getBytes()), defaultValue);
        // An absent key yields defaultValue, which is returned as is without decrypting; a stored
        // entry is decrypted and then unwrapped.
        return (resultString.equals(defaultValue)) ? resultString
                                                   : parseSecondField(decrypt(resultString));
    }

    protected boolean getSecureBoolean(String key, boolean defaultValue) throws Exception {
        String resultString = getSecureString(key, Boolean.toString(defaultValue));
        // parseBoolean gives true only for "true" in any letter case; any other text gives false.
        return Boolean.parseBoolean(resultString);
    }

    public void putString(String key, String value) throws Exception {
        Random random = new Random();
        // nextInt(Integer.MAX_VALUE) is at most MAX_VALUE - 1, so bound lies in 1..MAX_VALUE and
        // the two nextInt(bound) calls below never get a zero bound.
        int bound = random.nextInt(Integer.MAX_VALUE) + 1;
        String salted = random.nextInt(bound) + "&" + value + "&" + random.nextInt(bound);
        prefs.edit().putString(encrypt(key.getBytes()), encrypt(salted.getBytes())).commit();
    }

    public void putBoolean(String key, boolean value) throws Exception {
        putString(key, Boolean.toString(value));
    }

    public void remove(String key) {
        try {
            // Cipher and other failures are swallowed, so the caller gets no signal when the entry
            // is not removed.
            prefs.edit().remove(encrypt(key.getBytes())).commit();
        } catch (Exception ignored) {
        }
    }
}
