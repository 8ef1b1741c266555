package com.akamai.android.amplite.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.file.Paths;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HlsClientTest {
    @Test
    public void reportsAMissingPlaylistWithItsHttpStatus() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        StubServer server = StubServer.start(port, Paths.get("stubs/data").toAbsolutePath());
        try {
            RecordingBufferProcessor processor = new RecordingBufferProcessor();
            assertNull(new HlsClient(processor).loadMainPlaylist("http://127.0.0.1:" + port + "/hls/missing.m3u8"));
            assertEquals("0 404", processor.lastError);
        } finally {
            server.stop();
        }
    }
}
