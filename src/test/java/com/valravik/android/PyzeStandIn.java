package com.valravik.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.valravik.android.db.PyzeStorageEntity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The stand-in server for one test, with the app's PyzeHost setting pointed at it, and the SDK's
 * process-wide state (kept across tests in one sandbox) set back to a fresh start.
 */
public class PyzeStandIn extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private String collector;

    @Override
    protected void before() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = StubServer.start(port, Paths.get("stubs/data").toAbsolutePath());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("PyzeHost", "http://127.0.0.1:" + port + "/pyze/");
        collector = "http://127.0.0.1:" + port + "/pyze/collector.analytics.example/";
        // The battery state that a device always has at hand as a sticky broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        PyzeManager.getPyzePreferences(app).edit().clear().commit();
        PyzeManager.sIsPyzeInitialized = false;
        PyzeStorageEntity.resetSyncStatus();
    }

    @Override
    protected void after() {
        idle(300);
        server.stop();
    }

    /** The bodies the collector has kept of the given kind ("i", "t", "s", "e", "n"), in order. */
    public List<JSONObject> posts(String kind) {
        try (InputStream in = new URL(collector).openStream()) {
            JSONArray all = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<JSONObject> bodies = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("t").equals(kind)) {
                    bodies.add(all.getJSONObject(i).getJSONObject("body"));
                }
            }
            return bodies;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The first kept body of the kind whose key holds the value, or null. */
    public JSONObject post(String kind, String key, String value) {
        for (JSONObject body : posts(kind)) {
            if (value.equals(body.optString(key))) {
                return body;
            }
        }
        return null;
    }

    /** Runs the main looper, with the background tasks' results, until the condition holds. */
    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle(20);
        }
    }

    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
