package com.belratro.util;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /**
     * The folder uniqueName in the app's cache, made if missing.
     */
    public static File getDiskCacheDir(Context ctx, String uniqueName) {
        File dir = new File(ctx.getCacheDir(), uniqueName);
        dir.mkdirs();
        return dir;
    }

    /**
     * The file extension with its dot ("http://h/v/101.mp4?x=1" gives ".mp4"), or "" when there
     * is none.
     */
    public static String getExtension(String path) {
        String name = path.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }
}
