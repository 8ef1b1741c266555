package com.akamai.android.sdk.internal;

import android.os.Environment;

public class AnaConstants {
    // The SDK's default media folder, ending with "/".
    public static final String MEDIA_PATH = Environment.getExternalStorageDirectory()
            + "/Android/data/com.akamai.anaina/files/";
}
