/*
 * Tests the hardware video player by swapping in a recording MediaCodecHelper subclass as its
 * decoder and reaching its private fields by reflection. The first test starts a one-segment,
 * 4-second VOD stream from local files in the player's own HLS client. It checks that a seek to 8
 * s pauses and resumes the decoder without clearing its buffer. The second test checks that
 * release(false) ends the segment timer's executor thread.
 */
package com.akamai.android.amplite.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.SurfaceView;

import com.akamai.android.amplite.hls.HlsClient;
import com.akamai.android.amplite.media.AnaMediaPlayer;
import com.akamai.android.amplite.utils.SegmentTimer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewHardwareAdvancedTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads a private field of the player, first setting it when value is non-null; passing null
     * only reads, so no field can be set to null here.
     */
    private static Object field(Object owner, String name, Object value) throws Exception {
        Field field = VideoPlayerViewHardwareAdvanced.class.getDeclaredField(name);
        field.setAccessible(true);
        if (value != null) {
            field.set(owner, value);
        }
        return field.get(owner);
    }

    @Test
    public void aSeekPastTheEndIsRefusedAndPlaybackGoesOnWithItsBuffer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VideoPlayerViewHardwareAdvanced player = new VideoPlayerViewHardwareAdvanced(context,
                new SurfaceView(context).getHolder(), AnaMediaPlayer.DRM_TYPE.DRM_NONE, null);
        // The decoder the player drives, recording what it is told.
        List<String> calls = new CopyOnWriteArrayList<>();
        field(player, "nativePlayer", new MediaCodecHelper() {
            @Override public void clearBuffer() { calls.add("clear"); super.clearBuffer(); }
            @Override public void setPlayingPauseState(boolean resumed) { calls.add("playing " + resumed); super.setPlayingPauseState(resumed); }
        });
        // Behind the licence check: a 4-second VOD stream has started in the player's HLS client and
        // its first frame has been shown.
        File segment = folder.newFile("0.ts");
        File playlist = folder.newFile("index.m3u8");
        Files.writeString(playlist.toPath(), "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\nfile://" + segment + "\n#EXT-X-ENDLIST\n");
        HlsClient hlsClient = (HlsClient) field(player, "hlsClient", null);
        hlsClient.loadMainPlaylist(playlist.getPath());
        hlsClient.start(1, -1, -1, -1, true);
        field(player, "segmentTsOffset", 1L);
        player.resume();
        // Cleared so only the calls made by the seek are compared.
        calls.clear();

        player.seek(8, 0);
        // Waits up to 30 s for two decoder calls.
        for (long end = System.currentTimeMillis() + 30000; calls.size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // Copied before onDestroy so calls made during teardown do not enter the comparison.
        List<String> seen = List.copyOf(calls);
        player.onDestroy();
        // A pause then a resume, with no "clear" between them, means the buffer was kept.
        assertEquals(List.of("playing false", "playing true"), seen);
    }

    @Test
    public void releasingThePlayerEndsItsSegmentTimerThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VideoPlayerViewHardwareAdvanced player = new VideoPlayerViewHardwareAdvanced(context,
                new SurfaceView(context).getHolder(), AnaMediaPlayer.DRM_TYPE.DRM_NONE, null);
        Field executor = SegmentTimer.class.getDeclaredField("executor");
        executor.setAccessible(true);
        // The timer's executor is taken before release so its termination can be awaited
        // afterwards.
        ExecutorService timerThread = (ExecutorService) executor.get(field(player, "segmentTimer", null));

        // As DrmPlayerBackend does when it is released or given a new data source.
        player.release(false);
        // awaitTermination is true only if the executor was shut down and its tasks ended within 5
        // s.
        assertTrue(timerThread.awaitTermination(5, TimeUnit.SECONDS));
        player.onDestroy();
    }
}
