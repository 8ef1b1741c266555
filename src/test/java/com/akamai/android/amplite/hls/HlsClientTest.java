/*
 * Runs the HLS client end to end against a local stub HTTP server. Each test puts playlist, key
 * and segment bytes into the files map, loads a main playlist and starts the client. It then polls
 * until the recording processor holds the expected segments or error. The /t/ route serves from
 * that map, honours a single byte range, records each request's Cookie header and sets a cookie on
 * every answer. This lets the tests check decryption, byte-range cutting, a live start position
 * and cookie forwarding. The client and then the server are stopped after each test.
 */
package com.akamai.android.amplite.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HlsClientTest {
    /**
     * The 16-byte AES-128 key, served as aes.key and used by encrypt to make the segment bodies.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    /** A VOD media playlist of two segments under one AES-128 key URI, each key line with its own IV. */
    private static final String MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
            + "#EXT-X-KEY:METHOD=AES-128,URI=\"aes.key\",IV=" + String.format("0x%032x", 1) + "\n#EXTINF:4,\n0.ts\n"
            + "#EXT-X-KEY:METHOD=AES-128,URI=\"aes.key\",IV=" + String.format("0x%032x", 2) + "\n#EXTINF:4,\n1.ts\n#EXT-X-ENDLIST\n";

    private final RecordingBufferProcessor processor = new RecordingBufferProcessor();
    /**
     * Built over the same processor, so tests read what the client delivered and reported.
     */
    private final HlsClient client = new HlsClient(processor);
    /** What the stand-in server answers under /t/; any other name there answers 404. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The Cookie header of the last request for each name under /t/, every answer setting token=abc. */
    private final Map<String, String> cookiesSent = new ConcurrentHashMap<>();
    private StubServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        int port;
        // Binding port 0 lets the operating system pick a free port; the socket is closed at once
        // so the stub server can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = StubServer.start(port, Paths.get("stubs/data").toAbsolutePath());
        server.route("/t/", exchange -> {
            // substring(3) drops the leading "/t/", so "/t/media.m3u8" looks up "media.m3u8".
            String name = exchange.getRequestURI().getPath().substring(3);
            byte[] body = files.get(name);
            // String.valueOf turns a missing Cookie header into the string "null", since a
            // ConcurrentHashMap does not accept null values.
            cookiesSent.put(name, String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            exchange.getResponseHeaders().add("Set-Cookie", "token=abc");
            // A byte range, "bytes=first-last", is answered with just those bytes.
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (body != null && range != null) {
                // substring(6) drops "bytes=": "bytes=2-6" gives {"2","6"}. copyOfRange's end is
                // exclusive, so the +1 answers bytes 2 to 6, five bytes in all.
                String[] ends = range.substring(6).split("-");
                body = Arrays.copyOfRange(body, Integer.parseInt(ends[0]), Integer.parseInt(ends[1]) + 1);
            }
            // A name not in files answers 404 with an empty body.
            StubServer.send(exchange, body == null ? 404 : 200, "application/octet-stream", body == null ? new byte[0] : body);
        });
        base = "http://127.0.0.1:" + port + "/";
    }

    @After
    public void stopClientAndServer() {
        client.stop(true);
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for at most 30 s and returns quietly on timeout, leaving the failure
        // to the assertion that follows.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
    }

    private static byte[] encrypt(String text, int iv) throws Exception {
        // The IV is fifteen zero bytes and then the low byte of iv, matching the IV written on
        // each key line of MEDIA.
        byte[] ivBytes = new byte[16];
        ivBytes[15] = (byte) iv;
        // With PKCS5 padding, a text longer than one block gives two or more 16-byte cipher
        // blocks, so a wrong IV garbles only part of it.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(ivBytes));
        return cipher.doFinal(text.getBytes());
    }

    @Test
    public void reportsAMissingPlaylistWithItsHttpStatus() {
        assertNull(client.loadMainPlaylist(base + "hls/missing.m3u8"));
        // The error is recorded as category 0 with sub-code 404, the HTTP status.
        assertEquals("0 404", processor.lastError);
    }

    @Test
    public void eachSegmentIsDecryptedWithTheIvOfItsOwnKeyLine() throws Exception {
        files.put("media.m3u8", MEDIA.getBytes());
        files.put("aes.key", KEY);
        files.put("0.ts", encrypt("segment zero, more than a block", 1));
        files.put("1.ts", encrypt("segment one, more than a block", 2));
        // The player's kind of processor: segments reach it decrypted.
        processor.type = MemoryBufferProcessor.TYPE_HLS_PLAYER;

        // A media playlist loads as one variant, and start asks for bitrate 1, which is the
        // bitrate such a variant reports.
        assertEquals(1, client.loadMainPlaylist(base + "t/media.m3u8").length);
        client.start(1, -1, -1, -1, true);
        waitFor(() -> processor.buffers.size() == 2);
        // In CBC mode the IV feeds the first block. Decrypting 1.ts with the first key line's IV
        // would change its first sixteen characters, so the match shows the per-line IV is used.
        assertEquals(List.of("segment zero, more than a block", "segment one, more than a block"), processor.buffers);
    }

    @Test
    public void aVariantWhoseKeyIsMissingIsReportedAsItsParseFailure() throws Exception {
        files.put("master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=400000\nmedia.m3u8\n".getBytes());
        // The variant's key file, aes.key, is not served.
        files.put("media.m3u8", MEDIA.getBytes());

        // The master's only variant takes its bitrate from BANDWIDTH.
        assertEquals(400000, client.loadMainPlaylist(base + "t/master.m3u8")[0].getBitrate());
        client.start(400000, -1, -1, -1, true);
        waitFor(() -> processor.lastError != null);
        // The key's 404 is reported with category -1, not the 0 used for a missing main playlist.
        assertEquals("-1 404", processor.lastError);
    }

    @Test
    public void segmentsWithACommaInTheirTitleAreCutAtTheirByteRanges() throws Exception {
        // The titles after the comma contain a comma of their own, which must not disturb the byte
        // ranges.
        files.put("media.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,News, part one\n#EXT-X-BYTERANGE:5@2\nall.ts\n"
                + "#EXTINF:4,News, part two\n#EXT-X-BYTERANGE:6\nall.ts\n#EXT-X-ENDLIST\n").getBytes());
        files.put("all.ts", "..0123456789abcdef".getBytes());

        assertEquals(1, client.loadMainPlaylist(base + "t/media.m3u8").length);
        client.start(1, -1, -1, -1, true);
        waitFor(() -> processor.buffers.size() == 2);
        // 5@2 takes five bytes from offset 2 of "..0123456789abcdef", giving "01234". The second
        // range, 6 with no offset, starts right after the first at 7 and takes "56789a".
        assertEquals(List.of("01234", "56789a"), processor.buffers);
    }

    @Test
    public void aShortLiveStreamStartedAtAPositionPlaysFromItsFirstSegment() throws Exception {
        // No #EXT-X-ENDLIST, so this playlist is live.
        files.put("live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\n0.ts\n#EXTINF:4,\n1.ts\n".getBytes());
        files.put("0.ts", "segment zero".getBytes());
        files.put("1.ts", "segment one".getBytes());

        assertEquals(1, client.loadMainPlaylist(base + "t/live.m3u8").length);
        // The fourth argument asks for a start position. With only two segments, the expected
        // output still begins at 0.ts.
        client.start(1, -1, -1, 2, true);
        waitFor(() -> processor.buffers.size() == 2);
        assertEquals(List.of("segment zero", "segment one"), processor.buffers);
    }

    @Test
    public void theCookieSetWithTheMasterPlaylistGoesWithTheVariantRequests() throws Exception {
        files.put("master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=400000\nmedia.m3u8\n".getBytes());
        files.put("media.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\n0.ts\n#EXT-X-ENDLIST\n".getBytes());
        files.put("0.ts", "segment zero".getBytes());

        client.loadMainPlaylist(base + "t/master.m3u8");
        client.start(400000, -1, -1, -1, true);
        waitFor(() -> processor.buffers.size() == 1);
        // The cookie set on the master playlist's answer comes back on the variant playlist
        // request.
        assertEquals("token=abc", cookiesSent.get("media.m3u8"));
    }
}
