/*
 * Keeps one AES key per app install in the default SharedPreferences under "skey", stored
 * XOR-masked with 16 bytes derived from the Android ID and package name, and hands out AES/CBC
 * ciphers built from it. getCipher reads the key through readKey and, when encrypting with no key
 * yet, first creates one with storeKey. An older form of the stored value, wrapped by an RSA key
 * under the keystore alias and flagged by "ks_in_use", is decrypted once, written back in
 * unwrapped form, and the keystore entry is deleted. If that entry is gone or decryption fails,
 * clearKeys drops the stored key and purges cached HTTPS content. The static lock serializes key
 * creation with the keystore branch of readKey.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.akamai.android.sdk.internal.AnaFeedController;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class SecureKeyManager {
		
	/**
	 * Sets the AES key size (16 * 8 = 128 bits in generateAesKey), the IV length and the number of
	 * seed characters used.
	 */
	private static final int keyLength = 16;	// must be 16 for 128 bit encryption
	private final Context context;
	
	/**
	 * Static, so every instance shares it, whatever Context it holds.
	 */
	private static final Object lock = new Object();

	SecureKeyManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns null if the alias is absent or loading fails; the caller's cipher.init then throws
	 * and ends in clearKeys.
	 */
	private PrivateKey loadPrivateKey(){
		PrivateKey privateKey = null;
		try{
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			
			// Verify the key exists
			if (ks.containsAlias("aK@mA!")) {
				final KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry("aK@mA!", 
						null);
				privateKey = entry.getPrivateKey();
			}
		}
		catch (Exception e) {
			Log.e("AKC", "Unable to get private key.");
			e.printStackTrace();
		}
		return privateKey;
	}
	
	/**
	 * Always clears "ks_in_use" and deletes the keystore entry; with clearAlsoEnc it also removes
	 * "skey" and purges cached HTTPS content on a separate thread.
	 */
	private void clearKeys(boolean clearAlsoEnc) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		
		// Don't use KS
		editor.putBoolean("ks_in_use", false);
		
		if (clearAlsoEnc){
			// Remove stored key
			editor.remove("skey");
			// Remove all existing app cache
			final Thread clearCache = new Thread(new Runnable() {
				@Override
				public void run() {
					// purge cached data
					AnaFeedController.clearHttpsWebContent(context);
				}
			});
			clearCache.start();
		}

		// The commit is synchronous, so the preference changes are written before the keystore
		// entry is deleted.
		editor.commit();

		try{
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			ks.deleteEntry("aK@mA!");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the given bytes (the RSA-decrypted value) as the new "skey", clears the flag and
	 * deletes the keystore entry, so later reads take the plain preference path.
	 */
	private void storeEncryptedKey(byte[] key){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		// commit built key
		editor.putString("skey", Base64.encodeToString(key, Base64.NO_WRAP));
		editor.putBoolean("ks_in_use", false);
		editor.commit();
		
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			keyStore.deleteEntry("aK@mA!");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The result is always keyLength bytes, or null if either input is null, for example after
	 * generateAesKey fails. XOR with the same mask twice restores the input: 0x0F ^ 0xF0 = 0xFF,
	 * and 0xFF ^ 0xF0 = 0x0F. This is why buildIv's value both masks and unmasks the key.
	 */
	private byte[] xorBytes(byte[] a, byte[] b) {
		byte[] c;
		if (a == null || b == null){
			c = null;
		}
		else {
			c = new byte[keyLength];
			for (int i = 0; i < a.length; i++) {
				c[i] = (byte) (a[i] ^ b[i]);
			}
		}
		return c;
	}

	/**
	 * Consults the keystore only when "ks_in_use" is set. If the flag is set but the alias is
	 * gone, everything including "skey" is cleared and false is returned.
	 */
	private boolean hasValidKeyStoreKey() {
		final SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(context);
		boolean result = false;
		if (prefs.getBoolean("ks_in_use", false)) {
			try {
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				result = keyStore.containsAlias("aK@mA!");
				if (!result){
					Log.e("AKC", "KS purged...clear existing keys");
					clearKeys(true);
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private byte[] readKey() {
		byte[] result = null;
		
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(context);
		final String keyStr = prefs.getString("skey", null);

		if (!TextUtils.isEmpty(keyStr)) {
			// synchronize access and save for blocking writes
			synchronized (lock) {
				// use KS to read encrypted key
				if (hasValidKeyStoreKey()) {
					final byte[] enc = Base64.decode(keyStr.getBytes(), Base64.NO_WRAP);
					final PrivateKey privateKey = loadPrivateKey();
					try {
						final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
						cipher.init(Cipher.DECRYPT_MODE, privateKey);
						final byte[] aesKey = cipher.doFinal(enc);
						// store AES key instead of encrypted version
						storeEncryptedKey(aesKey);
						// The decrypted bytes are the masked form, now also stored as "skey", so
						// XOR with the mask yields the usable AES key.
						result = xorBytes(aesKey, buildIv());
						return result;
					}
					catch (Exception e) {
						e.printStackTrace();
						Log.e("AKC", "Clear existing keys");
						clearKeys(true);
						return result;
					}
				}
			}

			// read the stored key again, it may have been written meanwhile
			final String key = prefs.getString("skey", null);
			// Empty if the keystore branch above cleared the keys, so null is returned.
			if (!TextUtils.isEmpty(key)) {
				final byte[] enc = Base64.decode(key.getBytes(), Base64.NO_WRAP);
				result = xorBytes(enc, buildIv());
			}
		}
		return result;
	}
	
	/**
	 * Returns null if AES key generation is unavailable or fails.
	 */
	private byte[] generateAesKey() {
		byte[] keyBytes = null;
		try {
			SecureRandom sr = new SecureRandom();
			KeyGenerator kg = KeyGenerator.getInstance("AES");
			// generate cipher key for 128 bit encryption
			kg.init(keyLength * 8, sr);
			SecretKey sk = kg.generateKey();
			keyBytes = sk.getEncoded();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return keyBytes;
	}
	
	/**
	 * Copies at most 16 bytes of the seed, zero-padding if shorter. Swapped characters can encode
	 * to more than one byte, so truncation matters.
	 */
	private byte[] buildIv() {
		final byte[] Iv = buildSeedString().getBytes();
		final byte[] buff = new byte[keyLength];
		System.arraycopy(Iv, 0, buff, 0, Iv.length < keyLength ? Iv.length: keyLength);
		
		return buff;
	}
	
	/* Build seed based on Android ID and package name */
	private String buildSeedString() {
		String seedStr = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) +
				context.getPackageName() + "SEED_SUFFIX_PLACEHOLDER";
		final char[] buff = new char[keyLength];
		
		// Only the first 16 characters are used. At odd indexes the two bytes of the char are
		// swapped, for example 'b' (0x0062) becomes 0x6200.
		for (int i = 0; i < buff.length; ++i) {
			// replace character by a reversed byte of itself, except for character at even index
			buff[i] = (i & 1) == 0? seedStr.charAt(i) : Character.reverseBytes(seedStr.charAt(i));
		}
		
		return new String(buff);
	}

	/* Returns an AES cipher for the given mode, or null if no key is available */
	protected Cipher getCipher(int mode) {
		if (mode != Cipher.ENCRYPT_MODE && mode != Cipher.DECRYPT_MODE) {
			throw new UnsupportedOperationException("Only mode ENCRYPT and DECRYPT supported");
		}
		
		Cipher result = null;
		byte[] keyBytes = readKey();
		//init encryption by writing encrypted key
		if (keyBytes == null && mode == Cipher.ENCRYPT_MODE) {
			storeKey();
			keyBytes = readKey();
		}

		if (keyBytes != null) {
			final SecretKeySpec skSpec = new SecretKeySpec(keyBytes, "AES");
			try {
				result = Cipher.getInstance("AES/CBC/PKCS5PADDING");
				// The IV is derived the same way each time, so a decrypt cipher gets the same IV
				// as the encrypt cipher.
				final byte[] iv = buildIv();
				result.init(mode, skSpec, new IvParameterSpec(iv));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Creates and masks a new key when none is stored; otherwise converts a keystore-wrapped value
	 * to the unwrapped form.
	 */
	protected void storeKey() {
		// synchronize on lock for read/write
		synchronized(lock) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			// check existing key, if not available create it
			String key = prefs.getString("skey", null);

			if (TextUtils.isEmpty(key)) {
				final byte[] keyBytes = xorBytes(generateAesKey(), buildIv());

				// commit built key
				if (keyBytes != null) {
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putString("skey", Base64.encodeToString(keyBytes, Base64.NO_WRAP));
					editor.commit();
				}
			} else {
				// use KS to read encrypted key
				if (hasValidKeyStoreKey()) {
					final byte[] enc = Base64.decode(key.getBytes(), Base64.NO_WRAP);
					final PrivateKey privateKey = loadPrivateKey();
					try {
						final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
						cipher.init(Cipher.DECRYPT_MODE, privateKey);
						final byte[] aesKey = cipher.doFinal(enc);

						// store AES key instead of encrypted version
						storeEncryptedKey(aesKey);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("AKC", "Clear existing keys");
						clearKeys(true);
					}
				}
			}
		}
	}
}
