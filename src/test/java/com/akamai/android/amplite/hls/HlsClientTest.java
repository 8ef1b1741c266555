package com.akamai.android.amplite.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HlsClientTest {
    private final Path data = Paths.get("stubs/data").toAbsolutePath();
    private StubServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = StubServer.start(port, data);
        base = "http://127.0.0.1:" + port + "/hls/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void downloadsEverySegmentOfTheChosenVariantInOrder() throws Exception {
        RecordingBufferProcessor processor = new RecordingBufferProcessor();
        HlsClient client = new HlsClient(processor);
        VariantItem[] variants = client.loadMainPlaylist(base + "master.m3u8");
        assertEquals(2, variants.length);

        assertTrue(client.start(400000, -1, -1, 0, true));
        synchronized (processor) {
            long end = System.currentTimeMillis() + 10000;
            while (processor.segments.size() < 3 && System.currentTimeMillis() < end) processor.wait(200);
        }
        client.stop(true);

        assertEquals(List.of(base + "low/0.ts", base + "low/1.ts", base + "low/2.ts"), processor.segmentUrls);
        assertEquals(List.of(false, false, true), processor.lastFlags);
        assertArrayEquals(Files.readAllBytes(data.resolve("hls/low/1.ts")), processor.segments.get(1));
    }

    @Test
    public void reportsAMissingPlaylistWithItsHttpStatus() {
        RecordingBufferProcessor processor = new RecordingBufferProcessor();
        assertEquals(null, new HlsClient(processor).loadMainPlaylist(base + "missing.m3u8"));
        assertEquals("0 404", processor.lastError);
    }
}
