/*
 * Checks how the HLS client parses main playlists read from temporary files, and how
 * BitrateSelector picks a starting bitrate. The selector works from the variants, a maximum
 * bitrate, an algorithm number and a value. The parsing tests read video codec, profile and audio
 * codec from the CODECS attribute. The starting-bitrate cases share a fixed three-variant list
 * built afresh by start.
 */
package com.akamai.android.amplite.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.akamai.android.amplite.hls.HlsClient;
import com.akamai.android.amplite.hls.RecordingBufferProcessor;
import com.akamai.android.amplite.hls.VariantItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BitrateSelectorTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final RecordingBufferProcessor processor = new RecordingBufferProcessor();
    private final HlsClient client = new HlsClient(processor);

    private String playlist(String text) throws Exception {
        // Writes the text to a new file and returns its path, which loadMainPlaylist takes in
        // place of a URL.
        File file = folder.newFile();
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    @Test
    public void loadsTheMasterPlaylistAndStartsAtTheVariantNearestTheTarget() throws Exception {
        VariantItem[] items = client.loadMainPlaylist(playlist("#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1200000,RESOLUTION=640x360,CODECS=\"avc1.4d001e,mp4a.40.2\"\n"
                + "http://127.0.0.1/high.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=320x180,CODECS=\"avc1.42001e,mp4a.40.5\"\n"
                + "http://127.0.0.1/low.m3u8\n"));

        assertEquals(2, items.length);
        // "avc1.4d001e" is read as AVC-H.264 Main and "mp4a.40.2" as AAC-LC.
        assertEquals("AVC-H.264 Main AAC-LC", items[0].getVideoCodec() + " " + items[0].getVideoProfile() + " " + items[0].getAudioCodec());
        // "avc1.42001e" is read as Baseline and "mp4a.40.5" as HE-AAC.
        assertEquals("Baseline HE-AAC", items[1].getVideoProfile() + " " + items[1].getAudioCodec());

        BitrateSelector selector = new BitrateSelector(client, items, 8000000, 2, 1048576);
        assertEquals(1200000, selector.getStartingBitrate());
        // items[0] held the 1200000 variant before the selector was built and reports 400000
        // afterwards, so building the selector rearranges the array it is given.
        assertEquals(400000, items[0].getBitrate());
    }

    @Test
    public void aMediaPlaylistIsOneVariantAndAnInvalidOneIsReported() throws Exception {
        VariantItem[] items = client.loadMainPlaylist(playlist("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\nhttp://127.0.0.1/0.ts\n#EXT-X-ENDLIST\n"));
        assertEquals(1, items.length);
        // A media playlist becomes one variant with bitrate 1 and an empty codec.
        assertEquals(1, items[0].getBitrate());
        assertEquals("", items[0].getVideoCodec());

        // A byte order mark before #EXTM3U makes the playlist invalid; null is returned and "-1 0"
        // is recorded.
        assertNull(client.loadMainPlaylist(playlist("\uFEFF#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nhttp://127.0.0.1/a.m3u8\n")));
        assertEquals("-1 0", processor.lastError);
    }

    @Test
    public void startingBitrateStaysUnderTheMaximum() {
        // Algorithm 2 under a 1000000 maximum gives 400000, the highest variant at or below it;
        // under 50000 no variant fits and -1 comes back.
        assertEquals(400000, start(1000000, 2, 1048576));
        assertEquals(-1, start(50000, 2, 1048576));
        // With algorithm 0, value 5000000 gives 1200000, while value 1200000 gives only 400000.
        assertEquals(1200000, start(8000000, 0, 5000000));
        assertEquals(400000, start(8000000, 0, 1200000));
        // Below every variant, algorithm 0 keeps the first listed one.
        assertEquals(64000, start(8000000, 0, 100));
        // Algorithm 2 passes over the audio-only variant even when it is nearest.
        assertEquals(400000, start(8000000, 2, 70000));
    }

    private int start(int maxBitrate, int algorithm, int value) {
        // Deliberately unsorted, with the audio-only variant listed first.
        VariantItem[] items = {
                new VariantItem(64000, 0, 0, "", "", "AAC-LC"),
                new VariantItem(1200000, 640, 360, "AVC-H.264", "Main", "AAC-LC"),
                new VariantItem(400000, 320, 180, "AVC-H.264", "Baseline", "AAC-LC")};
        return new BitrateSelector(client, items, maxBitrate, algorithm, value).getStartingBitrate();
    }
}
