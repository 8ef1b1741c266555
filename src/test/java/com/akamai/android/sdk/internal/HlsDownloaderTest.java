/*
 * Runs HlsDownloader end to end against a local StubServer that serves files under stubs/data.
 * Wi-Fi, a charging battery and an all-day window leave only the stream to decide the outcome. The
 * download helper sets up preferences and device state, starts the downloader on a master playlist
 * and waits until it finishes or ten seconds pass. The tests then read the rewritten local
 * playlist and the segment files in the temporary media folder. They check the variant chosen, the
 * segment naming and the byte count, and that an EXT-X-KEY tag declaring METHOD=NONE is copied
 * into the local playlist.
 */
package com.akamai.android.sdk.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.VocNetworkPreference;
import com.akamai.android.sdk.model.AnaFeedItem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HlsDownloaderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The path is resolved against the working directory, so the tests must run from the directory
     * that holds stubs/.
     */
    private final Path data = Paths.get("stubs/data").toAbsolutePath();
    private StubServer server;

    @After
    public void stopServer() {
        // Each test assigns server itself; stopping it after each test frees the port even when an
        // assertion failed.
        server.stop();
    }

    @Test
    public void storesTheSegmentsOfTheVariantNearestTheBitrateAndALocalManifest() throws Exception {
        int port;
        // Port 0 makes the system pick a free port. The socket is closed before the server binds,
        // so the port is only likely to be free, not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = StubServer.start(port, data);
        String media = folder.getRoot().getPath() + "/";
        HlsDownloader downloader = download("feed-1", "clip.m3u8", "http://127.0.0.1:" + port + "/hls/master.m3u8");

        assertTrue(downloader.isSuccess());
        List<String> segments = Files.readAllLines(Paths.get(media + "clip.m3u8")).stream()
                .filter(line -> !line.startsWith("#")).collect(Collectors.toList());
        // The local playlist names each segment after the video file name plus two numbers. The
        // three pairs 0–3, 4–7 and 8–9 follow on from each other with no gap.
        assertEquals(List.of("clip.m3u8_0_3", "clip.m3u8_4_7", "clip.m3u8_8_9"), segments);
        // The second local segment must equal hls/high/1.ts byte for byte, which shows that the
        // high variant was the one fetched.
        assertArrayEquals(Files.readAllBytes(data.resolve("hls/high/1.ts")), Files.readAllBytes(new File(media, segments.get(1)).toPath()));
        // The expected total is 3 × 188 = 564 bytes.
        assertEquals(3 * 188, downloader.getBytesWritten());
    }

    @Test
    public void aKeyTagWithoutEncryptionNeedsNoKey() throws Exception {
        // Port 0 is read back with server.port(). The route serves each hls/ file under /clear/,
        // where substring(7) drops the seven characters of "/clear/". It inserts a METHOD=NONE key
        // tag after the media-sequence line. ISO-8859-1 maps each byte to one char and back, so
        // binary segments pass through unchanged.
        server = StubServer.start(0, data);
        // the stand-in's stream, its variants' playlists with a key tag that declares no encryption
        server.route("/clear/", ex -> StubServer.send(ex, 200, "application/octet-stream",
                new String(Files.readAllBytes(data.resolve("hls/" + ex.getRequestURI().getPath().substring(7))), "ISO-8859-1")
                        .replace("#EXT-X-MEDIA-SEQUENCE:0\n", "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-KEY:METHOD=NONE\n")
                        .getBytes("ISO-8859-1")));
        String media = folder.getRoot().getPath() + "/";
        HlsDownloader downloader = download("feed-2", "clear.m3u8", "http://127.0.0.1:" + server.port() + "/clear/master.m3u8");

        assertTrue(downloader.isSuccess());
        // The tag must appear in the local playlist exactly as served.
        assertTrue(Files.readAllLines(Paths.get(media + "clear.m3u8")).contains("#EXT-X-KEY:METHOD=NONE"));
    }

    /** Downloads the stream at url as feed id into the media folder, on Wi-Fi and a charging battery, waiting up to 10 s. */
    private HlsDownloader download(String id, String fileName, String url) throws InterruptedException {
        // The trailing slash matches how the tests build file paths by plain string concatenation.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("media_path", folder.getRoot().getPath() + "/").putString("tod_policy", "0-24").commit();
        new VocConfigBuilder(context).networkPreference(VocNetworkPreference.WIFI);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AnaFeedItem item = new AnaFeedItem();
        item.setId(id);
        item.setVideoFileName(fileName);

        HlsDownloader downloader = new HlsDownloader(context, item, 0, null);
        downloader.start(url, 0, 0, 0, new TreeMap(), false);
        // wait needs the downloader's monitor. wait(200) wakes at least every 200 ms, so
        // isFinished is rechecked whether or not the downloader notifies. After 10 s the loop
        // gives up, and the caller's isSuccess assertion reports the failure.
        synchronized (downloader) {
            long end = System.currentTimeMillis() + 10000;
            while (!downloader.isFinished() && System.currentTimeMillis() < end) downloader.wait(200);
        }
        return downloader;
    }
}
