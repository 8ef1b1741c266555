/*
 * Encrypts input streams and byte arrays with a Cipher obtained by reflectively constructing a
 * SecureKeyManager from the stored Context and invoking its getCipher method in encrypt mode. Each
 * encryption call builds a new cipher this way. Any reflection failure prints a stack trace and
 * yields null, which encryptStream turns into an exception.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Helper class that obtains the encryption cipher from 'com.akamai.android.sdk.net.SecureKeyManager' via reflection.
 */
public class CipherHelper {
    private Context context;

    public CipherHelper(Context context) {
        this.context = context;
    }

    private Cipher createCipher(Context context) {
        Cipher enCipher = null;
        try {
            Class<?> cipherHelper = Class.forName("com.akamai.android.sdk.net.SecureKeyManager");
            Constructor<?> constructor = cipherHelper.getDeclaredConstructor(Context.class);
            // setAccessible allows a non-public constructor to be called; the same is done for the
            // method below.
            constructor.setAccessible(true);
            Object instance = constructor.newInstance(context);
            Method enCypher = cipherHelper.getDeclaredMethod("getCipher", int.class);
            enCypher.setAccessible(true);
            enCipher = (Cipher) enCypher.invoke(instance, Cipher.ENCRYPT_MODE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return enCipher;
    }

    protected InputStream encryptStream(InputStream inputStream) throws Exception {
        InputStream encryptedStream;
        Cipher enCipher = createCipher(context);

        if (enCipher != null) {
            // Encryption happens lazily as the caller reads, and closing the returned stream also
            // closes the wrapped input.
            encryptedStream = new CipherInputStream(inputStream, enCipher);
        } else throw new Exception("No cipher to encrypt...Skip");

        return encryptedStream;
    }

    public String encryptBytes(byte[] bytes) throws Exception {
        Cipher encrypt = createCipher(context);
        // doFinal encrypts the whole array in one step; NO_WRAP keeps the Base64 text free of line
        // breaks.
        byte[] encoded = encrypt.doFinal(bytes);
        // Convert to Base64 text
        return Base64.encodeToString(encoded, Base64.NO_WRAP);
    }

}
