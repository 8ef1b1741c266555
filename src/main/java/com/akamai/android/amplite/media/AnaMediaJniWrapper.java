/*
 * Acts as the Java front end for a native library that is loaded once inside a singleton. Every
 * native call is guarded by libraryLoaded, so on x86 ABIs, or when loading fails, each wrapper
 * returns a failure value (1 or an empty array) without calling native code. setupVmx builds a
 * token by RSA-encrypting native strings plus the process id under a public key that the native
 * library also supplies. It then passes that token and the caller's settings to initVmx. vmxState
 * is a separate flag set by callers, and isVmxInitialized reports true only when it is 0.
 */
package com.akamai.android.amplite.media;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class AnaMediaJniWrapper {
    public static final String LOG_TAG = "AnaMediaJniWrapper";
    private static AnaMediaJniWrapper instance;
    /**
     * Starts at 1, so isVmxInitialized is false until a caller stores 0.
     */
    int vmxState = 1;
    boolean libraryLoaded = true;

    private AnaMediaJniWrapper() {
        // On an x86 ABI the load is never attempted.
        if (Build.CPU_ABI.startsWith("x86")) {
            libraryLoaded = false;
            return;
        }

        try {
            System.loadLibrary("vocjniwrapper");

        } catch (UnsatisfiedLinkError ule) {
            Log.d(LOG_TAG, "unable to load vocjniwrapper library " + ule);
            libraryLoaded = false;
        } catch (Exception ex) {

            Log.d(LOG_TAG, "unable to load vocjniwrapper library " + ex);
            libraryLoaded = false;
        }
    }

    public synchronized static AnaMediaJniWrapper getInstance() {
        if (instance == null)
            instance = new AnaMediaJniWrapper();
        return instance;
    }


    public synchronized boolean isVmxInitialized() {
        return (vmxState == 0);
    }


    public synchronized void setVmxInitialized(int new_value) {
        vmxState = new_value;
    }

    private native int storeKey(String keyManifestBytes);
    private native int initVmx(byte[] encryptedtoken, String RUA_OFFLINE_DIR, String Networkmode, String ENCODED_CONFIG_JSON);
    private native void setOfflineMode(boolean state);

    private native String getLogTagHd();
    public native String getLogTagHv();
    private native String getLogTagPd();
    public native String getLogTagPv();

    /**
     * Returns 1 when the library is not loaded or the token could not be built; otherwise it
     * returns whatever initVmx returns.
     */
    public int setupVmx(String RUA_OFFLINE_DIR, String Networkmode, String ENCODED_CONFIG_JSON) {
        int iRes = 0;
        if (libraryLoaded) {
            byte[] encryptedtoken = buildEncryptedToken();
            if (encryptedtoken != null) {
                Log.i("vocjniwrapper", "" + encryptedtoken.length);
                iRes = initVmx(encryptedtoken, RUA_OFFLINE_DIR, Networkmode, ENCODED_CONFIG_JSON);
            } else {
                iRes = 1;
            }
        } else {
            iRes = 1;
        }
        return iRes;
    }

    public void setOfflineModeJ(boolean state) {
        if (libraryLoaded)
            setOfflineMode(state);

    }

    public int storeKeyJ(String keyManifestBytes) {
        // Returns 1 without calling native code when the library is not loaded.
        return libraryLoaded ? storeKey(keyManifestBytes) : 1;
    }

    private native byte[] decrypt(byte[] callbackMap, long addr, String method, String uri, byte[] request, int TypeId);

    public byte[] decryptJ(byte[] callbackMap, long addr, String method, String uri, byte[] request, int TypeId) {
        // When the library is not loaded, the result is an empty array and not null.
        byte[] iRes = new byte[0];
        if (libraryLoaded) {
            iRes = decrypt(callbackMap, addr, method, uri, request, TypeId);
        } else {
            iRes = new byte[0];
        }
        return iRes;
    }

    // Encrypts the native tags plus the process id with the RSA public key supplied by the native library
    private byte[] buildEncryptedToken() {
        String os = Integer.toString(android.os.Process.myPid());
        String hv = getLogTagHd() + getLogTagHv();
        String dh = getLogTagPd() + getLogTagPv();
        // The plaintext is the Hd and Hv tags followed by the decimal process id.
        String token = hv + os;
        byte[] cipherText = null, nonkeybytes;

        try {
            Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding");
            // The Pd and Pv tags together form a Base64 text, decoded here into an X.509
            // SubjectPublicKeyInfo.
            nonkeybytes = Base64.decode(dh.getBytes(),android.util.Base64.DEFAULT);

            EncodedKeySpec keySpec = new X509EncodedKeySpec(nonkeybytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(keySpec);
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            // OAEP with SHA-1 caps the plaintext length; with a 2048-bit key that is 256 - 2*20 -
            // 2 = 214 bytes.
            cipherText = cipher.doFinal(token.getBytes());

        } catch (Exception e) {
            // On any failure cipherText stays null, which setupVmx reports as 1.
            Log.e("vocjniwrapper", " exception in excryption ", e);
        }
        return cipherText;
    }


}
