package com.akamai.android.sdk.webserver;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WebServerTest {

    @Rule
    public TemporaryFolder mediaDir = new TemporaryFolder();

    @Test
    public void servesAFileOfTheMediaFolderAnd404sAMissingOne() throws Exception {
        Files.write(new File(mediaDir.getRoot(), "clip.m3u8").toPath(), "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
        WebServer server = new WebServer(null, 0, mediaDir.getRoot(), true);
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getListeningPort() + "/";
            HttpURLConnection ok = (HttpURLConnection) new URL(base + "clip.m3u8").openConnection();
            assertEquals(200, ok.getResponseCode());
            assertEquals("application/vnd.apple.mpegurl", ok.getContentType());
            try (InputStream in = ok.getInputStream()) {
                assertEquals("#EXTM3U\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            HttpURLConnection missing = (HttpURLConnection) new URL(base + "gone.ts").openConnection();
            assertEquals(404, missing.getResponseCode());
        } finally {
            server.stop();
        }
    }
}
