/*
 * Gathers device, app and environment facts for analytics through static helpers. Most helpers
 * read one Android system service or the package manager per call. When a permission, API level or
 * entry is missing, they fall back to a marker value such as -1, 0, "NA", "" or null. Some values
 * are computed once and then kept in a static field and in the preferences from
 * PyzeManager.getPyzePreferences, so later calls and later processes reuse them: the location
 * object, the two instance ids with their install files, and the device UUID. Throttling uses
 * timestamps stored under a key plus "-msSince1970"; getLocation writes them, and
 * minutesSinceCalled and daysSinceCalled read them.
 */
package com.valravik.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.valravik.android.collections.DeviceLocation;
import com.valravik.android.db.PyzeStorageEntity;
import com.valravik.android.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PyzeMetrics {

    /**
     * Shared by every caller. getLocation creates it on first use and showMyAddress fills it in,
     * so it keeps the last fix found even when a later refresh finds none.
     */
    private static DeviceLocation dl;  // location
    /**
     * sID and sID2 hold the raw text of the INSTALLATION and INSTALLATION2 files once read, so
     * each file is read at most once per process.
     */
    private static String sID = null;
    private static String sID2 = null;
    /**
     * Device UUID cached by getDeviceUuid; null means it has not yet been loaded from preferences
     * or derived.
     */
    private static UUID uuid = null;
    /**
     * "xxx" and "xxxx" mean not computed yet. The two instance-id methods also pass them as
     * preference defaults, so reading back the marker itself counts as no stored id.
     */
    private static String uuid1 = "xxx";
    private static String uuid2 = "xxxx";
    /**
     * File names under the storage path from PyzeStorageEntity; each file holds the UUID text
     * behind one instance id.
     */
    private static final String INSTALLATION = "INSTALLATION";
    private static final String INSTALLATION2 = "INSTALLATION2";
    // Get Pyze Key from main AndroidManifest.xml
    public static String getPyzeAppKey(Context context) {
    	// A null context returns a fixed placeholder string instead of throwing.
    	if(context == null){
    		return "UNKOWN";
    	}
        String pyzeAppKey = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Only a String value is accepted. A missing entry, or one of another type such as a
            // number, leaves the result null.
            Object old_value = ai.metaData.get("PyzeAppKey");
            if( old_value instanceof String ){
            	pyzeAppKey =(String) old_value;
            }
        } catch( PackageManager.NameNotFoundException ex ) {
            // A failed lookup of the app's own package is rethrown unchecked rather than returned
            // as null.
            throw new RuntimeException(ex);
        }
        return pyzeAppKey;
    }

    // Get Dev Mode value from main AndroidManifest.xml.
    public static boolean getDevModeMetaValue(Context context) {
        ApplicationInfo ai;
        boolean devMode = false; // default to false
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing key gives false. A present value is cast to Boolean, so an entry of
            // another type throws ClassCastException.
            devMode = ai.metaData.get("devmode") != null ? (Boolean) ai.metaData.get("devmode") : false;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore if not found.
        }
        return devMode;
    }

    // Get Market Name for the app
    public static String getMarket(Context context){
    	boolean googleMarket = false;	
    	boolean amazonMarket = false;
		// Get Market Type
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// Finds the installed activities that can handle a store search URI. Labels are checked in
		// list order, and the first label containing either fixed name decides the result.
		intent.setData(Uri.parse("market://search?q=foo"));
		final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
		for(int i=0; i < activities.size(); i++){
			googleMarket = (activities.get(i).loadLabel(context.getPackageManager()).toString().contains("Google"));
			if (googleMarket) 
				return "Google";			
			else if(amazonMarket =(activities.get(i).loadLabel(context.getPackageManager()).toString().contains("Amazon")))
        	return "Amazon";
		}
		// With no matching label, including an empty list, the first store name is the default.
		return "Google";
    }


    // get mac address for device
    public static String getWifiMac(Context mContext){
        WifiManager wifiManager;
        String mac = null;
        // The permission is checked first. Without it the Wi-Fi service is never queried and the
        // result is null.
        int hasPermission = mContext.getPackageManager().checkPermission(Manifest.permission.ACCESS_WIFI_STATE, mContext.getPackageName());
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                mac = wifiInfo.getMacAddress();
            }
        }
        if(mac == null){
            return null;
        }
        return mac;
    }

    public static String getFBAttribution(Context context){
        String attributionId = null;
        ContentResolver contentResolver = context.getContentResolver();
        // Queries another app's content provider for the single "aid" column. If that provider is
        // absent or the query throws, the result is null.
        Uri uri = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
        String columnName = "aid";
        String[] projection = { columnName };
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(columnName);
                // Only the first row is read; any further rows are ignored.
                attributionId = cursor.getString(columnIndex);
            }
        } catch(Exception e){
            // Some error occurred.
            attributionId = null;
        }finally {
            // Runs on every path, including after an exception, so the cursor is always released.
            if (cursor!=null)
                cursor.close();
        }
        return attributionId;
    }

    // get the current time on the device.
    public static String getLocalDeviceTime(){
        Date date = new Date();
        // Gives local time with a numeric zone offset such as -0800. The fixed English locale
        // keeps digits and layout the same whatever the user's locale.
        SimpleDateFormat simpleDate = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss Z", new Locale("en"));
        return simpleDate.format(date);
    }

    // Get current battery state
    public static int getBatteryState(Context pContext){
        // Result codes: 3 for AC charging, 2 for USB charging, 0 for discharging or any other plug
        // type, and -1 below ECLAIR.
        int currentBatteryState = 0;
        int osSDK = -1;
        try{
        	osSDK= getOSVersionSDK();
        }catch(NumberFormatException E){
        	osSDK = -1;
        }
        //Battery Metrics - battery charging state
        if(osSDK>=Build.VERSION_CODES.ECLAIR) {
        	// Registering a null receiver for the sticky battery intent returns its last broadcast
        	// without subscribing, so nothing has to be unregistered.
        	Intent batteryStatus = pContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        	int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        	// A full battery counts as charging, so a full battery that is plugged in still
        	// reports its plug type.
        	boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||status == BatteryManager.BATTERY_STATUS_FULL;

        	if (isCharging) {
        		int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        		boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        		boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        		if (acCharge)  //charging via cable
        		{
        		currentBatteryState = 3; }
        		else if (usbCharge)  //charging via USB
        		{
        		currentBatteryState = 2;  }
        		else
        		{ currentBatteryState = 0; } //This case is for Wireless charging since there is no BatteryManager feature yet
        	}
        	else // neither full nor charging : discharging
        	{ currentBatteryState = 0;   }
        }else{
        	currentBatteryState = -1; 
        }
        

        return currentBatteryState;
    }

    public static float getBatteryLevel(Context pContext) {
    	
        int osSDK = -1;
        try{
        	osSDK= getOSVersionSDK();
        }catch(NumberFormatException E){
        	osSDK = -1;
        }
        
        float batteryPct= -1.0f;
        if(osSDK>=Build.VERSION_CODES.ECLAIR){
        	Intent batteryIntent = pContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            
            // Level divided by scale gives a fraction, not a percent: level 45 with scale 100
            // returns 0.45.
            batteryPct = (float) level / (float) scale;
            
        }else{
        	batteryPct= -1.0f;
        }
        
        return batteryPct;
    }

    // get orientation
    public static int getOrientation(Context mContext){
        // Returns the raw Configuration constant, so an undefined orientation comes back as 0.
        int orientation = mContext.getResources().getConfiguration().orientation;
        // Portrait = 1, Landscape = 2
        return orientation;
    }

    // get app version code
    public static int getAppBuildVersionCode(Context mContext){
        int versionCode;
        try {
            versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("unable to find version code", e);
            // -1 marks a failed lookup, so callers can tell it apart from a real version code.
            versionCode = -1;
        }
        return versionCode;
    }

    // get app version name
    public static String getAppBuildVersionName(Context mContext){
        String versionName;
        try {
            PackageInfo info = mContext.getPackageManager()
                    .getPackageInfo(
                            mContext.getPackageName(), 0 );
            versionName = info.versionName;
            versionName = versionName == null ? "" : versionName.toString();
        }
        catch( PackageManager.NameNotFoundException e ) {
            Log.e("unable to find version name", e);
            // An empty string marks a failed lookup.
            versionName = "";
        }
        return versionName;
    }

    // get the current brightness set in device
    public static String getBrightness(Context mContext){
        String brightness;
        try {
            // The system brightness is an integer on a 0–255 scale. It is turned into a fraction
            // and formatted with two decimals: 128 gives 128/255.0 = 0.50196, returned as "0.50".
            brightness = concatDigits(android.provider.Settings.System.getInt(mContext.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS)/255.0,2);
        } catch (Settings.SettingNotFoundException e) {
            Log.e("unable to get brightness", e);
            // A missing setting is reported as "0", the same as the lowest brightness.
            brightness = "0";
        }
        return brightness;
    }

    /**
     * Formats with a fixed number of decimals in US locale, so the separator is always a dot:
     * (0.456, 2) gives "0.46".
     */
    public static String concatDigits(double value, int digits) {
        String fmt = "%." + digits + "f";
        return String.format(Locale.US,fmt,value);
    }
    /**
     * Float variant with the same format and locale rules.
     */
    public static String concatDigits(float value, int digits) {
        String fmt = "%." + digits + "f";
        return String.format(Locale.US,fmt,value);
    }
    // get current total memory
    public static long getTotalMemory(){
        // Current heap size of this process's Java runtime in bytes, not the device's physical
        // memory.
        return Runtime.getRuntime().totalMemory();
    }


    // get current free memory
    public static long getFreeMem(){
        // Free bytes inside that current heap, not free memory across the whole device.
        return Runtime.getRuntime().freeMemory();
    }

    // get current SSID
    public static String getCurrentWiFiSSID(Context context){
        WifiManager wifiManager;
        String ssid;
        // Three outcomes: "NA" without the permission, null when there is no connection info, and
        // otherwise the SSID exactly as the platform returns it.
        int hasPermission = context.getPackageManager().checkPermission(Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName());
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                ssid = wifiInfo.getSSID();
            } else {
                ssid = null;
            }
        }else {
            ssid="NA";
        }
        return ssid;
    }

    // get current BSSID
    public static String getCurrentWiFiBSSID(Context context){
        WifiManager wifiManager;
        String bssid;
        // Same permission and null rules as the SSID lookup above.
        int hasPermission = context.getPackageManager().checkPermission(Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName());
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                bssid = wifiInfo.getBSSID();
            } else {
                bssid = null;
            }
        } else {
            bssid="NA";
        }
        return bssid;

    }

    // get location
    public static DeviceLocation getLocation(Context mContext){
        // Created only once, so every caller gets back the same object.
        if (dl==null){
            dl = new DeviceLocation();
        }
        // Refreshes at most once per minute using the "l" timestamp. It also retries on every call
        // while the latitude is still -1, meaning no fix has been stored yet.
        if (minutesSinceCalled(1, "l", mContext) || (dl.getLatitude()==-1)) {
	        LocationManager lm = (LocationManager) mContext.getSystemService(
	                Context.LOCATION_SERVICE);
	        Location location;
	        
	        // get location when using fine grained location
	        int hasPermission = mContext.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, mContext.getPackageName());
	        // With fine permission, the GPS provider's last fix is preferred and the network
	        // provider's is the fallback. Only cached fixes are read; no new location request is
	        // made.
	        if(hasPermission == PackageManager.PERMISSION_GRANTED){
		        location = lm
		                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
		        if (location != null) {
		            PyzeMetrics.showMyAddress(location, mContext);
		        } else {
		            location = lm
		                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		            if (location != null) {
		                PyzeMetrics.showMyAddress(location, mContext);
		            }
		        }
	        // if no fine grained permission, then use coarse grained
	        }else{
	            // Coarse permission alone can only use the network provider.
	            hasPermission = mContext.getPackageManager().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, mContext.getPackageName());
	            if(hasPermission == PackageManager.PERMISSION_GRANTED){
			        location = lm
			                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);			   
			        if (location != null) {
			            PyzeMetrics.showMyAddress(location, mContext);
			        } 
	            }
	        }
	        // The timestamp is written even when no fix was found, which restarts the one-minute
	        // throttle. The -1 latitude check still forces another try on the next call.
	        PyzeManager.getPyzePreferences(mContext).edit().putLong("l" + "-msSince1970",
	                System.currentTimeMillis()).commit();
        }
        // Returns the shared instance, so its values may come from an earlier call.
        return dl;
    }

    /**
     * Copies latitude, longitude and altitude into the shared dl object, so dl must already exist
     * before this runs.
     */
    private static void showMyAddress(Location location, Context pContext) {    	
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        double altitude = location.getAltitude();
        dl.setLatitude(latitude);
        dl.setLongitude(longitude);
        dl.setAltitude(altitude);
    }
    

    // get app name from apk
    public static String getAppName(Context pContext){
        String  appName;
        int osSDK=-1;
        try{
        	osSDK= getOSVersionSDK();
        }catch(NumberFormatException E){
        	osSDK = -1;
        }
        // Turns the application label into text; below ECLAIR "NA" is returned.
        if(osSDK>=Build.VERSION_CODES.ECLAIR)
        {   appName = pContext.getApplicationInfo().loadLabel(pContext.getPackageManager()).toString();         }
        else
        { appName="NA";}
        
        return  appName;
    }

    // get package name from apk
    public static String getAppPackage(Context pContext){
        String  appPackage= "";
        try {
            PackageInfo info = pContext.getPackageManager()
                    .getPackageInfo(
                            pContext.getPackageName(), 0 );
            // On a failed lookup the initial empty string is returned.
            appPackage= info.packageName;
            appPackage=appPackage.toString();
        }
        catch( PackageManager.NameNotFoundException e ) {
        }
        return  appPackage;
    }

    // get screenLayoutSize
    public static int getscreenLayoutSize(Context pContext){
        int screenLayoutSize;
        int osSDK = -1;
        try{
        	osSDK= getOSVersionSDK();
        }catch(NumberFormatException E){
        	osSDK = -1;
        }
        if(osSDK>=Build.VERSION_CODES.ECLAIR)
        {
            // Masks out the size bits of screenLayout and maps them to 1 small, 2 normal, 3 large
            // and 4 xlarge. Undefined or any other value gives 0, and below ECLAIR the result is
            // always 0.
            if((pContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_SMALL)
                screenLayoutSize =1;
            else      if((pContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_NORMAL)
                screenLayoutSize =2;
            else      if((pContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_LARGE)
                screenLayoutSize =3;
            else     if((pContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                screenLayoutSize =4;
            else     if((pContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_UNDEFINED)
                screenLayoutSize =0;
            else screenLayoutSize =0;

            return screenLayoutSize;

        }else{
        	return 0;
        }
    }

    // Get Screen Height in Inches
    public static String getScreenHeightInInches(Context pContext) {
        DisplayMetrics dm = pContext.getResources().getDisplayMetrics();
        // Pixel count divided by the vertical physical dpi gives inches, formatted to one decimal:
        // 1920 pixels at 480 dpi returns "4.0".
        double heightInches = dm.heightPixels / dm.ydpi;
        return  concatDigits(heightInches,1);
    }

    // Get Screen Width in Inches
    public static String getScreenWidthInInches(Context pContext) {
        DisplayMetrics dm = pContext.getResources().getDisplayMetrics();
        // Same calculation for width with the horizontal dpi: 1080 / 420 = 2.571, returned as
        // "2.6".
        double WidthInches = dm.widthPixels / dm.xdpi;
        return  concatDigits(WidthInches,1);
    }

    // Check if days has passed
    public static Boolean daysSinceCalled(int days, String key,Context mContext) {
        // Reads the timestamp stored under key plus "-msSince1970"; 0 means it was never stored.
        // This method only reads, so the caller must write a new timestamp under the same key, as
        // getLocation does.
        long lastCall = PyzeManager.getPyzePreferences(mContext).getLong(key + "-msSince1970", 0);
        // Returns true when days is zero or negative or no timestamp exists. Otherwise it checks
        // whether whole 24-hour periods have passed: days 2 needs 172,800,000 ms. The 1000L keeps
        // the product in long arithmetic, so large day counts cannot overflow int.
        if((days > 0) && (lastCall != 0)) {
            long msSince = System.currentTimeMillis() - lastCall;
            return msSince >= (1000L * 60 * 60 * 24 * days);
        }
        return true;
    }

    // check if minutes has passed
    public static Boolean minutesSinceCalled(int minutes, String key,Context mContext) {
    	long lastCall = PyzeManager.getPyzePreferences(mContext).getLong(key + "-msSince1970", 0);    	
        // Same rules counted in minutes: minutes 1 needs 60,000 ms since the stored time.
        if((minutes > 0) && (lastCall != 0)) {
            long msSince = System.currentTimeMillis() - lastCall;
            return msSince >= (1000L * 60 * minutes);
        }
        return true;
    }

    public static String getSerialNumber() {
        String serialNumber = "NOT_AVAILABLE";
        try {
            // Build.SERIAL is read by reflection, so a missing field or an access failure leaves
            // "NOT_AVAILABLE" instead of throwing.
            serialNumber = (String) Build.class.getField("SERIAL").get(null);
        } catch (Exception ignored) {
        }
        return serialNumber;
    }

    /**
     * Synchronized so that concurrent first calls cannot create and store two different ids.
     * Lookup order is the in-memory value, then the "uuid64" preference, then the INSTALLATION
     * file, which is created with a random UUID if it is missing.
     */
    public static synchronized String getPyzeAppInstanceId(Context mContext) {
        if (!uuid1.equals("xxx")) {
            return uuid1;
        } else{
            if(mContext == null){
                return "UNKOWN";
            }
            uuid1 = PyzeManager.getPyzePreferences(mContext).getString("uuid64", "xxx");
            if (!uuid1.equals("xxx")) {
                return uuid1;
            } else {
                if (sID == null) {
                    File installationFile = new File(PyzeStorageEntity
                            .getPyzeStoragePath(mContext), INSTALLATION);
                    try {
                        if (!installationFile.exists())
                            writeInstallationFile(installationFile);
                        sID = readInstallationFile(installationFile);
                    } catch (Exception e) {
                        // File errors are rethrown unchecked, so a storage failure reaches the
                        // caller.
                        throw new RuntimeException(e);
                    }
                }
                // 16 UUID bytes encode to 24 Base64 characters ending in "==", and Base64.DEFAULT
                // adds a trailing line break. Cutting at the last "==" leaves a 22-character id
                // with no padding or newline.
                String base64UUID = uuidToBase64(sID);
                uuid1 = base64UUID.substring(0, base64UUID.lastIndexOf("=="));
                // Saved so later processes return it from preferences without reading the file.
                PyzeManager.getPyzePreferences(mContext).edit().putString("uuid64", uuid1).commit
                        ();
                return uuid1;
            }
        }
    }

    /**
     * Same steps as getPyzeAppInstanceId but with its own marker, the preference key "uuid2_64"
     * and the INSTALLATION2 file, so it produces a second, independent id.
     */
    public static synchronized String getPyzeAppInstanceId2(Context mContext) {
        if (!uuid2.equals("xxxx")) {
            return uuid2;
        } else{
            if(mContext == null){
                return "UNKOWN";
            }
            uuid2 = PyzeManager.getPyzePreferences(mContext).getString("uuid2_64", "xxxx");
            if (!uuid2.equals("xxxx")) {
                return uuid2;
            } else {
                if (sID2 == null) {
                    File installationFile = new File(PyzeStorageEntity
                            .getPyzeStoragePath(mContext), INSTALLATION2);
                    try {
                        if (!installationFile.exists())
                            writeInstallationFile(installationFile);
                        sID2 = readInstallationFile(installationFile);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                String base64UUID = uuidToBase64(sID2);
                uuid2 = base64UUID.substring(0, base64UUID.lastIndexOf("=="));
                PyzeManager.getPyzePreferences(mContext).edit().putString("uuid2_64", uuid2).commit
                        ();
                return uuid2;
            }
        }
    }

    private static String uuidToBase64(String str) {
        UUID uuid;
        // Text not in canonical UUID form is replaced by a random UUID, so such input still yields
        // an id instead of an exception.
        if(isValid(str)){
            uuid = UUID.fromString (str);
        }else{
            uuid = UUID.randomUUID();
        }
        // Writes the two 64-bit halves big-endian into 16 bytes, most significant half first.
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return Base64.encodeToString(bb.array(), Base64.DEFAULT);
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file into one array and decodes it with the platform default charset.
        // The text written by writeInstallationFile is ASCII.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        // Writes the 36-character canonical UUID text with no newline, which isValid then accepts
        // unchanged when it is read back.
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    public static String getJSONObject(String s){
        // Maps null to an empty string so the value becomes an empty field and the key is not
        // dropped.
        return s == null ? "" : s;
    }

    public static Object getJSONObjectBool(Boolean s){
        // Same null mapping for Boolean. It returns Object so that a real value stays a boolean.
        return s == null ? "" : s;
    }

    // getDeviceUUID :  UUID for that device
    public static UUID getDeviceUuid(Context pContext) {
        // A null context falls back to PyzeManager.getContext().
        if (pContext==null){
        	pContext= PyzeManager.getContext();
        }if (uuid == null) {
        	// Lookup order is the cached field, then the stored "device_id" preference, then a
        	// UUID derived from ANDROID_ID, then the telephony device id, and finally a random
        	// one.
        	String tempUUID=PyzeManager.getPyzePreferences(pContext).getString("device_id",null);
         if (!TextUtils.isEmpty(tempUUID)) {        	
        	uuid = UUID.fromString(tempUUID);
    	}else {        			
            // android device id is what we'll look for first
            String androidId = Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
             try {
                 if (!TextUtils.isEmpty(androidId) ) {
                     // One fixed ANDROID_ID value is never used to derive the UUID.
                     if(!("9774d56d682e549c".equals(androidId))){
	                     // nameUUIDFromBytes builds a name-based UUID, so the same id always maps
	                     // to the same UUID.
	                     UUID androidUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
	                     uuid = androidUuid;
                     } else {
                         uuid = UUID.randomUUID();
                     }
                 } else {
                         TelephonyManager tMgr =(TelephonyManager)pContext.getSystemService(Context.TELEPHONY_SERVICE);
                         String telId = tMgr.getDeviceId();
                         if(!TextUtils.isEmpty(telId)){
                             String telUuid = UUID.nameUUIDFromBytes(telId.getBytes("utf8")).toString();
                             if(isValid(telUuid)){
                                 uuid = UUID.nameUUIDFromBytes(telId.getBytes("utf8"));
                             }else{
                                     uuid = UUID.randomUUID();
                             }                
                         }else{
                                 uuid = UUID.randomUUID();
                         }
                 }
             } catch (UnsupportedEncodingException e) {
                 throw new RuntimeException(e);
             }
    	 // Saving the chosen UUID keeps it stable across processes, even when it was random.
    	 PyzeManager.getPyzePreferences(pContext).edit().putString("device_id",uuid.toString()).commit();
	        }
	        
    		}
        
        return uuid;
    }
    public static boolean isValid(String str) {
        // Accepts only the full 8-4-4-4-12 hex layout, in either letter case, with no braces or
        // whitespace. Null gives false.
        return str != null && Pattern.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}", str);
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int  getOSVersionSDK() {
        int sdkV ;
        try{
            sdkV= Build.VERSION.SDK_INT;
        }catch (NoSuchMethodError e){
            sdkV=-1;
        }
        return sdkV;
    }

    // checks if there is a network connection
    public static boolean haveNetworkConnection(Context context) {
        // Defaults to true, so without the network-state permission callers treat the device as
        // online.
        boolean isConnected = true;
        final int hasNetworkPermission = context.getPackageManager().checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName());
        if (hasNetworkPermission == PackageManager.PERMISSION_GRANTED) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            isConnected = (activeNetInfo != null && activeNetInfo.isConnected());
        }
        return isConnected;
    }
    /*
      Uses densityDpi on API 14 and above, otherwise derives the DPI
      from the display density.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static int getDPI(DisplayMetrics mDisplayMetrics){
        int dpi;
        int osSDK = PyzeMetrics.getOSVersionSDK();
        // Below API 14, density times 160 stands in for the dpi: density 1.5 gives 240.
        if(osSDK<14)
            dpi = (int)(mDisplayMetrics.density*160f);
        else
            dpi = mDisplayMetrics.densityDpi;

        return dpi;
    }
    public static boolean isDeviceRooted(Context pContext) {
        // Decides only by whether an su binary exists in one of the fixed folders searched by
        // findBinary.
        return findBinary("su");
    }

    public static boolean findBinary(String binaryName) {
        boolean found = false;
        String[] places = {  "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                "/data/local/bin/", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/" };
        // Stops at the first folder that contains the name. The name is appended directly to each
        // folder, so it must not start with a slash.
        for (String where : places) {
            if (new File( where + binaryName ).exists()) {
                found = true;
                break;
            }
        }
        return found;
    }
    public static String getAppPermissions(Context pContext) {
        StringBuffer sb = new StringBuffer();
        String appPermissions = null;
        PackageManager pm = pContext.getPackageManager();

        try {
            // The result joins the requested permissions with commas and keeps a trailing comma,
            // as in "A,B,". It is null when no permission is requested or the lookup fails.
            PackageInfo packageInfo = pm.getPackageInfo(getAppPackage(pContext), PackageManager.GET_PERMISSIONS);
            sb.append(packageInfo.packageName + "*:\n");
            String[] requestedPermissions = packageInfo.requestedPermissions;
            if (requestedPermissions != null) {
                for (int i = 0; i < requestedPermissions.length; i++) {
                    if (i == 0) {
                        appPermissions = requestedPermissions[i] + ",";
                    } else {
                        appPermissions += requestedPermissions[i] + ",";
                    }
                    sb.append(requestedPermissions[i] + "\n");
                }
                sb.append("\n");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appPermissions;

    }
    public static String hashString(String string)   {
        byte[] hashBytes;

        if (string == null) {
            throw new IllegalArgumentException("string is null");
        }

        try {
            // SHA-256 over the UTF-8 bytes of the input, returned as 64 lowercase hex characters.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(string.getBytes("UTF-8"));
            hashBytes = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        // hex-encode the digest
        StringBuilder hex = new StringBuilder();
        for (byte b : hashBytes) {
            // %02x prints a byte as its unsigned value padded to two digits, so -1 becomes "ff".
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }
    public static int getPyzeNotificationId(Context pContext) {
        int notificationId = 0;

        if (pContext != null) {
            // Above API 21 the transparent icon drawable is looked up by name; otherwise the plain
            // one. Both lookups use the app's own package, and 0 means not found or a null
            // context.
            if (PyzeMetrics.getOSVersionSDK() > 21) {
                notificationId = pContext.getResources().getIdentifier("pyze_notification_icon_transperent", "drawable", pContext.getPackageName());
            } else {
                notificationId = pContext.getResources().getIdentifier("pyze_notification_icon", "drawable", pContext.getPackageName());
            }
        }
        return notificationId;
    }
    public static String getPyzeVersionHeader() {
        return "9".toString()+"-a-2.6.0";
    }
    public static double getTimerReference(){
    	// The result is current epoch seconds minus this fixed offset, as a double with
    	// millisecond precision.
    	double mbbTimerRef = 4.75574E8;
        return System.currentTimeMillis() /1000.0 - mbbTimerRef;
    }

    public static JSONObject getJsonFromInputStream(InputStream inputStream) {
        JSONObject json = null;
        StringBuilder sb = null;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream, "UTF-8"));
            sb = new StringBuilder();

            String line = null;
            // Lines are joined without their line breaks. In JSON those breaks are only whitespace
            // between tokens.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            json = new JSONObject(sb.toString());

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns null on a read or parse error. The stream is not closed here; the caller still
        // owns it.
        return json;
    }
    public static String getInAppStoragePath(Context pContex, String inAppId){

        // Creates files/InApp/<inAppId> in internal storage if it is missing, and returns the path
        // of an "inAppData" file inside it without creating that file.
        String folderPath = pContex.getFilesDir().getAbsolutePath()
                + File.separator + "InApp" + File.separator + inAppId;

        File file = new File(folderPath);

        if (!file.exists()) {
            file.mkdirs();
        }
        String path = file.getAbsolutePath()
                + File.separator + "inAppData";
        return path;
    }

    @TargetApi(21)
    public static String getLanguage(Context context){
        int osSDK=-1;
        try{
            osSDK= getOSVersionSDK();
        }catch(NumberFormatException E){
            osSDK = -1;
        }
        String language;
        // On API 21 and above a non-empty script subtag is appended, so language "zh" with script
        // "Hant" gives "zh-Hant". Otherwise only the language code is returned, such as "en".
        if(osSDK>20 && context.getResources().getConfiguration().locale.getScript().length() > 0){
            language = context.getResources().getConfiguration().locale.getLanguage() + '-' + context.getResources().getConfiguration().locale.getScript();
        }
        else
            language = context.getResources().getConfiguration().locale.getLanguage();
        return language;
    }

}
