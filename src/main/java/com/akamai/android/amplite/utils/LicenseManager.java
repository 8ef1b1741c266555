/*
 * Decides whether the host app may use the player, through two checkLicense overloads. The
 * no-argument one accepts two fixed package names outright; for any other app it reads a boolean
 * flag by reflection from a class looked up by name, and gives false on any failure. The string
 * overload decrypts a Base64 license with the embedded RSA public key and splits it into package
 * name, expiry in epoch milliseconds, and type. It accepts the license when the package matches
 * and the expiry has not passed, and keeps the parsed values for the two getters.
 */
package com.akamai.android.amplite.utils;

import android.content.Context;

import net.iharder.Base64;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LicenseManager {

	private final String publicKey = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMSq0_b7hGrpyHdA7wvRfI1jSo_Lwbc5X4FqqMg_fr-oYxh7Hn5kV43Pu-twZdzjHLmpd2qV0y9rD_32gWujwFMCAwEAAQ==";
	private Context context;
	/**
	 * Stays null until a license string decrypts and splits into three fields.
	 */
	private Date licenseExpirationDate;
	private String licensePackageName;
	
	public LicenseManager(Context context) {
		this.context = context;
	}
	
    /**
     * Reflection keeps the looked-up class optional at runtime: if it is absent,
     * ClassNotFoundException lands in the catch and result stays false.
     */
    public boolean checkLicense() {
        final String packageName = context.getApplicationContext().getPackageName();
        if (!(packageName.equals("com.akamai.anaina")|| packageName.equals("example.com.vocclient"))) {
            boolean result = false;
            try {
                Class<?> vocclz = Class
                        .forName("com.akamai.android.sdk.net.VocAccelerator");
                Method vocmeth = vocclz.getDeclaredMethod("getInstance");
                vocmeth.setAccessible(true);
                // getInstance is invoked with a null receiver, so it must be a static method.
                Object vocinstance = vocmeth.invoke(null);
                if(vocinstance != null) {
	                Method voclic = vocclz
	                        .getDeclaredMethod("getSecurePreferenceBoolean",
	                                new Class[]{String.class,
	                                        Boolean.TYPE});
	                voclic.setAccessible(true);
	                // The flag is read with false as its default, and the cast unboxes the Boolean
	                // that invoke returns.
	                result = (boolean) voclic.invoke(vocinstance,
	                        new Object[]{"use_built_in_hls_player", false});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        return true;
    }
    
    public boolean checkLicense(String license) {
        boolean result = false;
        final String packageName = context.getPackageName();
        try {

        	Cipher cipher = Cipher.getInstance("RSA");
        	         	
        	//  CREO LA CHIAVE PUBBLICA
        	byte[] decodedKey = Base64.decode(publicKey, 16);
        	X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedKey);
        	KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        	PublicKey pk = keyFactory.generatePublic(keySpec);
        	         	
        	cipher.init(Cipher.DECRYPT_MODE, pk);
        	byte[] requestedSignedDataDec = Base64.decode(license, 16);
        	// Decrypting with the public key only recovers readable fields from data encrypted
        	// with the matching private key. Crypto failures here end in the catch blocks below
        	// with result false.
        	byte[] msgOut = cipher.doFinal(requestedSignedDataDec);
        	String decLicString = new String(msgOut);
        	 
        	//  SEPARO I CAMPI DELLA LICENZA: PACKAGENAME-EXPIRATIONDATE-TYPE
        	String[] licenseFields = decLicString.split("-"); 

            // Exactly three fields are required; the third is split off but never checked.
            if (licenseFields.length!=3) {
                return false;
            }
            
            // Both fields are stored before the comparison, so the getters report the license's
            // package and expiry even when it is rejected for a package mismatch or expiry.
            licensePackageName = licenseFields[0];
            licenseExpirationDate = new Date(Long.parseLong(licenseFields[1]));            
            Date currentDate = new Date();
            
            // Testing with !after keeps a license valid up to and including its exact expiry
            // millisecond.
            if(packageName.equals(licensePackageName) && !currentDate.after(licenseExpirationDate)) {
            	result = true;
            }
            
        } catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}       
        
        return result;
    }
    
    public Date getLicenseExpirationDate() {
    	return this.licenseExpirationDate;
    }
    
    public String getLicensePackageName() {
    	return this.licensePackageName;
    }
    
}
