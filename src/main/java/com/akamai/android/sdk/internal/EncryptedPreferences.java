/*
 * Stores string and boolean settings in the app's default shared preferences, passing both key and
 * value through CipherHelper and wrapping each value in random numbers before encryption; entries
 * can also be removed by key.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Random;

class EncryptedPreferences {

    private SharedPreferences prefs;

    private Context context;
    private CipherHelper cipher;

    EncryptedPreferences(Context context) {
        this.context = context;

        this.prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        cipher = new CipherHelper(context);
    }

    /**
     * Wraps the value as left&value&right with two random non-negative ints, e.g. "true" becomes
     * "812&true&37", so repeated writes of one value never encrypt the same text.
     */
    private String addSalt(String value) {
        Random inRandomGenerator = new Random();

        // nextInt(Integer.MAX_VALUE) gives 0 to MAX_VALUE-1, so adding one keeps bound between 1
        // and Integer.MAX_VALUE, positive as nextInt(bound) requires.
        int bound = inRandomGenerator.nextInt(Integer.MAX_VALUE) + 1;
        int leftBound = inRandomGenerator.nextInt(bound);
        int rightBound = inRandomGenerator.nextInt(bound);

        String out = leftBound + "&" + value + "&" + rightBound;
        return out;
    }

    /**
     * Failures are swallowed here, unlike putString which throws; the key is encrypted unsalted,
     * exactly as putString encrypts it.
     */
    protected void remove(String key) {
        try {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.remove(cipher.encryptBytes(key.getBytes()));
            editor.commit();

        } catch (Exception e) {
            // Ignore
        }
    }

    protected void putString(String key, String value) throws Exception {
        final SharedPreferences.Editor editor = prefs.edit();
        value = addSalt(value);
        editor.putString(cipher.encryptBytes(key.getBytes()), cipher.encryptBytes(value.getBytes()));
        editor.commit();
    }

    protected void putBoolean(String key, boolean value) throws Exception {
        putString(key, Boolean.toString(value));
    }
}
