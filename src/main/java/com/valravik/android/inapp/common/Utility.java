/*
 * Static helpers. One opens a URI in whatever activity can handle it and reports failure with a
 * toast. The other turns an app id and API key into a scrambled string with marker text at both
 * ends.
 */
package com.valravik.android.inapp.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.List;

public class Utility {

    public static boolean openDeepLink(Context context, String deepLink) {
        boolean result = true;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(deepLink));
        // MATCH_ALL counts every matching activity, not only default ones, so the intent is
        // started only when a handler exists; otherwise the caller gets false.
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
        if (activities == null || activities.isEmpty()) {
            Toast.makeText(context, "Cannot resolve the given URL", Toast.LENGTH_LONG).show();
            result = false;
        } else {
            context.startActivity(intent);
        }
        return result;
    }

    public static String getObfuscatedString(String appId, String apiKey) {
        String reverseAppId = new StringBuilder(appId).reverse().toString();
        String reverseApiKey = new StringBuilder(apiKey).reverse().toString();
        String chars = "[]{}@%$#^!";
        StringBuilder sb = new StringBuilder(reverseAppId.length() +
                reverseApiKey.length() +
                ((reverseAppId.length()) +
                        ("ASCII-85".length() * 2)));
        sb.append(reverseAppId);
        sb.append(reverseApiKey);

        // Adds one random character from chars per app id character, each at position
        // nextInt(sb.length()), so none lands after the last character. Example: app id "ab" and
        // key "xyz" give "bazyx", then two insertions, then a 23-character result once both
        // markers are added.
        for (int i=1; i<=reverseAppId.length(); i++) {
            SecureRandom rnd = new SecureRandom();
            char randomChar = chars.charAt(rnd.nextInt(chars.length()));
            sb = sb.insert(rnd.nextInt(sb.length()), randomChar);
        }
        return "ASCII-85"+sb.toString()+"ASCII-85";
    }
}
