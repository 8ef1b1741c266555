// Stand-in for Google Play services' InstanceID (play-services-iid, not served): registration tokens are made
// on the device, one per sender and scope, and kept for the run.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InstanceID {

    private static final InstanceID INSTANCE = new InstanceID();

    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return tokens.computeIfAbsent(authorizedEntity + "/" + scope, key -> UUID.randomUUID().toString());
    }
}
