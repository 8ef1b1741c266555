/*
 * Drives the media player over Robolectric's shadow MediaPlayer, recording listener callbacks into
 * events. Because the public setDataSource is refused by the licence check, the first test reaches
 * the player's backend by reflection and gives it the clip. It then walks through prepare, start,
 * a Bluetooth audio disconnect that pauses, playback to completion, and a restart from zero. The
 * second test shows errors retried three times before the listener hears one. Idling the main
 * looper runs the posted callbacks.
 */
package com.akamai.android.amplite.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnaMediaPlayerTest {
    /**
     * Never fetched: the first test registers shadow media info under this source, so the shadow
     * player treats it as a 2000 ms clip.
     */
    private static final String CLIP = "http://127.0.0.1:8089/clip.mp4";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final AnaPlayerEventListener listener = new AnaPlayerEventListener() {
        @Override public void onBufferingUpdate(int percent) { }
        @Override public void onCompletion() { events.add("completion"); }
        @Override public void onError(boolean isDrmError) { events.add("error " + isDrmError); }
        @Override public boolean onNetworkStateChange(int oldState, int newState) { return true; }
        @Override public void onPrepared() { events.add("prepared"); }
        @Override public void onVideoSizeChanged(int width, int height) { }
        @Override public boolean downloadNextSegment() { return true; }
    };
    private final AnaMediaPlayer player = new AnaMediaPlayer(AnaMediaPlayer.MEDIA_FORMAT.NON_HLS, context, null,
            listener, AnaMediaPlayer.DRM_TYPE.DRM_NONE);

    @After
    public void releaseBluetoothMonitor() {
        player.onDestroy();
    }

    private boolean has(int flag) {
        // The state is a bit mask, so a flag counts only when all its bits are set, whatever other
        // flags are also set.
        return (player.getCurrentState() & flag) == flag;
    }

    private MediaPlayer platformPlayer(PlayerBackend backend) throws Exception {
        // Reads the backend's private platform MediaPlayer, so tests can check that the platform
        // player itself plays or pauses.
        Field field = DefaultPlayerBackend.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(backend);
    }

    @Test
    public void followsThePlatformPlayerFromPreparedToCompletedBehindTheLicence() throws Exception {
        assertEquals("Invalid license", assertThrows(Exception.class, () -> player.setDataSource(CLIP)).getMessage());
        // After the refused source, prepareAsync throws IllegalStateException.
        assertThrows(IllegalStateException.class, player::prepareAsync);

        // Behind the licence check: the backend that the player built is given the source directly.
        Field field = AnaMediaPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        PlayerBackend backend = (PlayerBackend) field.get(player);
        // MediaInfo(2000, 0) is a 2000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(2000, 0));
        backend.setDataSource(CLIP);
        backend.prepareAsync(0);
        // Runs the posted prepared callback so the state and events reflect it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(has(AnaMediaPlayer.MEDIA_STATE_PREPARED));
        assertEquals(List.of("prepared"), events);

        player.start();
        assertTrue(player.isPlaying() && platformPlayer(backend).isPlaying());

        // A Bluetooth audio device going away pauses playback.
        context.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(has(AnaMediaPlayer.MEDIA_STATE_PAUSE));
        assertFalse(player.isPlaying() || platformPlayer(backend).isPlaying());

        player.start();
        // Advancing the shadow clock 3 s passes the 2000 ms clip's end, so completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(has(AnaMediaPlayer.MEDIA_STATE_COMPLETED));
        assertFalse(player.isPlaying());
        assertEquals(List.of("prepared", "completion"), events);

        // Starting a completed clip plays it again from the beginning.
        player.start();
        assertFalse(has(AnaMediaPlayer.MEDIA_STATE_COMPLETED));
        assertTrue(player.isPlaying() && platformPlayer(backend).isPlaying());
        // The restart begins at position 0.
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void retriesAnErrorThreeTimesBeforeReportingIt() {
        for (int i = 0; i < 3; i++) {
            // onError is called directly with no MediaPlayer; each of these first three calls is
            // absorbed without a listener event.
            player.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(), events);
        player.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The fourth error reaches the listener with isDrmError true.
        assertEquals(List.of("error true"), events);
    }
}
