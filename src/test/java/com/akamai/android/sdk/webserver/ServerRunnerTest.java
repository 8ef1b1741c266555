/*
 * Starts the ServerRunner singleton over a temporary media folder, fetches files from localhost
 * over HTTP and checks the status, content type and body, then stops the server. The server finds
 * files through the media_path preference and publishes its port as server_port; the test builds
 * its URLs from that port and checks that stopping resets it to -1.
 */
package com.akamai.android.sdk.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.akamai.android.sdk.VocServiceResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServerRunnerTest {

    @Rule
    public TemporaryFolder mediaDir = new TemporaryFolder();

    @Test
    public void servesAFileOfTheMediaFolderAnd404sAMissingOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The trailing slash matters because paths are joined by plain concatenation.
        prefs.edit().putString("media_path", mediaDir.getRoot().getPath() + "/").commit();
        Files.write(new File(mediaDir.getRoot(), "clip.m3u8").toPath(), "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
        ServerRunner runner = ServerRunner.getInstance();
        VocServiceResult started = runner.start(context);
        // it picks a random port, which another process on the machine may hold: one more try
        if (!started.isSuccess()) started = runner.start(context);
        assertTrue(started.getErrorMessage(), started.isSuccess());
        try {
            // the URL VocUtils.getResourcePath gives for a cached m3u8
            String base = "http://localhost:" + prefs.getInt("server_port", -1) + "/";
            HttpURLConnection ok = (HttpURLConnection) new URL(base + "clip.m3u8").openConnection();
            assertEquals(200, ok.getResponseCode());
            // The m3u8 file must be served with the HLS playlist MIME type.
            assertEquals("application/vnd.apple.mpegurl", ok.getContentType());
            try (InputStream in = ok.getInputStream()) {
                assertEquals("#EXTM3U\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            HttpURLConnection missing = (HttpURLConnection) new URL(base + "gone.ts").openConnection();
            // A file missing from the media folder must give 404.
            assertEquals(404, missing.getResponseCode());
        } finally {
            // Stopping in finally shuts the singleton down even after a failed assertion, so no
            // running server carries into other tests.
            runner.stop(context);
        }
        // The default of 0 makes a removed key fail this check; only an explicit -1 written by
        // stop passes.
        assertEquals(-1, prefs.getInt("server_port", 0));
    }
}
