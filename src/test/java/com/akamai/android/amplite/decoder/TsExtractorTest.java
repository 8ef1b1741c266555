/*
 * Robolectric tests for TsExtractor, each feeding it a transport stream or raw ADTS bytes built by
 * hand in memory. The helpers compose bytes from the bottom up: bit strings and Exp-Golomb codes
 * become SPS bytes, nal and adts build sample payloads, pes wraps a payload with a PTS, and packet
 * cuts it into 188-byte packets appended to the shared ts buffer. Each test reads the format of
 * track 1 (video) or track 2 (audio), drains samples with assertSamples, and compares the bytes
 * and the microsecond times collected in sampleTimes. JUnit creates a new instance for each test,
 * so ts, continuity and sampleTimes start empty.
 */
package com.akamai.android.amplite.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TsExtractorTest {
    /**
     * PIDs written into the tables and into every packet header; tables() names PMT_PID and the
     * two stream PIDs.
     */
    private static final int PMT_PID = 0x1000, VIDEO_PID = 0x100, AUDIO_PID = 0x101;

    private final ByteArrayOutputStream ts = new ByteArrayOutputStream();
    /**
     * One 4-bit continuity counter per possible 13-bit PID, advanced by packet() for every packet
     * on that PID.
     */
    private final int[] continuity = new int[0x2000];
    /**
     * Filled by assertSamples with getSampleTime for each sample, in read order.
     */
    private final List<Long> sampleTimes = new ArrayList<>();

    // A 320x240 baseline SPS: ids and log2 sizes 0, one reference frame, 20x15 macroblocks, frame only.
    private static final byte[] SPS = concat(new byte[] {0, 0, 0, 1, 0x67, 66, (byte) 0xC0, 30},
            bits(ue(0) + ue(0) + ue(0) + ue(0) + ue(1) + "0" + ue(19) + ue(14) + "1" + "1" + "0" + "0" + "1"));
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x38, (byte) 0x80};
    /**
     * One access unit made of the SPS, the PPS and a 300-byte NAL filled with 1, so the first
     * expected video sample is all three joined.
     */
    private static final byte[] KEY_FRAME = concat(SPS, PPS, nal(0x65, 300, 1));
    private static final byte[] FRAME_2 = nal(0x41, 40, 2);
    private static final byte[] FRAME_3 = nal(0x41, 40, 3);
    /**
     * Two ADTS frames sharing a rate index and channel value, with payloads of 100 and 120 bytes
     * and fill bytes 4 and 5 so the samples differ.
     */
    private static final byte[] AAC_1 = adts(4, 2, 100, 4);
    private static final byte[] AAC_2 = adts(4, 2, 120, 5);

    private byte[] stream() {
        return stream(KEY_FRAME, 90000);
    }

    /**
     * Interleaves video and audio PES packets after the tables; at 90 kHz the video offset of 3060
     * ticks is 34 ms and the audio offset of 2070 is 23 ms, which is where the expected times
     * 34000 and 23000 microseconds come from.
     */
    private byte[] stream(byte[] keyFrame, long pts) {
        tables();
        pes(VIDEO_PID, 0xE0, pts, keyFrame);
        pes(AUDIO_PID, 0xC0, pts, AAC_1);
        pes(VIDEO_PID, 0xE0, pts + 3060, FRAME_2);
        pes(AUDIO_PID, 0xC0, pts + 2070, AAC_2);
        pes(VIDEO_PID, 0xE0, pts + 6120, FRAME_3);
        return ts.toByteArray();
    }

    /**
     * Writes the two tables, each as one packet that starts a unit: the first points at PMT_PID
     * and the second names VIDEO_PID and AUDIO_PID.
     */
    private void tables() {
        packet(0, true, new byte[] {0, 0x00, (byte) 0xB0, 13, 0, 1, (byte) 0xC1, 0, 0, 0, 1,
                (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID, 0, 0, 0, 0});
        packet(PMT_PID, true, new byte[] {0, 0x02, (byte) 0xB0, 23, 0, 1, (byte) 0xC1, 0, 0,
                (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0,
                0x1B, (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0,
                0x0F, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0, 0, 0, 0, 0});
    }

    @Test
    public void demuxesVideoAccessUnitsAtPesBoundariesAcrossPackets() {
        TsExtractor extractor = new TsExtractor();
        extractor.setInput(stream());
        MediaFormat format = extractor.getFormat(1);

        assertEquals("video/avc", format.getString(MediaFormat.KEY_MIME));
        assertEquals(320, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(240, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertArrayEquals(SPS, format.getByteBuffer("csd-0").array());
        assertArrayEquals(PPS, format.getByteBuffer("csd-1").array());
        // The last access unit waits for the next PES start, which comes with the next segment.
        assertSamples(extractor, KEY_FRAME, FRAME_2);
        // The first PTS, 90000, becomes time 0, and FRAME_2 follows 34000 microseconds later.
        assertEquals(Arrays.asList(0L, 34000L), sampleTimes);
    }

    @Test
    public void demuxesAdtsFramesWithTheirAacConfigAndTimes() {
        TsExtractor extractor = new TsExtractor();
        extractor.setInput(stream());
        MediaFormat format = extractor.getFormat(2);

        // The sample rate and channel count come from the ADTS headers, rate index 4 and channel
        // value 2 written by adts().
        assertEquals("audio/mp4a-latm", format.getString(MediaFormat.KEY_MIME));
        assertEquals(44100, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(2, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertEquals(1, format.getInteger("is-adts"));
        assertArrayEquals(new byte[] {0x12, 0x10}, format.getByteBuffer("csd-0").array());
        assertSamples(extractor, AAC_1, AAC_2);
        // The segment's last frame, flushed at its end, keeps its own time.
        assertEquals(Arrays.asList(0L, 23000L), sampleTimes);
    }

    @Test
    public void readsAllThreeChannelConfigBitsOfRawAdts() {
        TsExtractor extractor = new TsExtractor();
        // Channel value 6 needs the high bit that adts() puts in header byte 2, so a reader taking
        // only the two bits in byte 3 would see a wrong count.
        extractor.setInput(concat(adts(3, 6, 50, 6), adts(3, 6, 50, 7)));
        MediaFormat format = extractor.getFormat(2);

        assertEquals(48000, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(6, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertArrayEquals(new byte[] {0x11, (byte) 0xB0}, format.getByteBuffer("csd-0").array());
    }

    @Test
    public void keepsTimesContinuousWhereThe33BitPtsWraps() {
        TsExtractor extractor = new TsExtractor();
        // Starts 3060 ticks below 2^33, so FRAME_2's PTS is exactly 2^33, which pes() cuts down to
        // 0 in 33 bits; the time must still advance by 34000 instead of jumping back.
        extractor.setInput(stream(KEY_FRAME, (1L << 33) - 3060));
        extractor.getFormat(1);

        assertSamples(extractor, KEY_FRAME, FRAME_2);
        assertEquals(Arrays.asList(0L, 34000L), sampleTimes);
    }

    @Test
    public void readsDimensionsOfHighProfileSpsWithScalingLists() {
        // High profile, 4:2:0, 8 bit; the first 4x4 list has deltas +1 and -9, which reach 0 and end it.
        byte[] sps = concat(new byte[] {0, 0, 0, 1, 0x67, 100, 0, 30},
                bits(ue(0) + ue(1) + ue(0) + ue(0) + "0" + "1" + "1" + se(1) + se(-9) + "0000000"
                        + ue(0) + ue(0) + ue(0) + ue(1) + "0" + ue(39) + ue(29) + "1" + "1" + "0" + "0" + "1"));
        assertFrameSize(sps, 640, 480);
    }

    @Test
    public void readsTheFrameHeightOfAnInterlacedSps() {
        // Main profile 720x576 in fields: 45 macroblocks wide, 18 map units of two fields each.
        byte[] sps = concat(new byte[] {0, 0, 0, 1, 0x67, 77, 0x40, 30},
                bits(ue(0) + ue(0) + ue(0) + ue(0) + ue(1) + "0" + ue(44) + ue(17) + "0" + "1" + "1" + "0" + "0" + "1"));
        assertFrameSize(sps, 720, 576);
    }

    /** The video format that the extractor reads from a stream opening with this SPS has this size. */
    private void assertFrameSize(byte[] sps, int width, int height) {
        TsExtractor extractor = new TsExtractor();
        extractor.setInput(stream(concat(sps, PPS, nal(0x65, 300, 1)), 90000));
        MediaFormat format = extractor.getFormat(1);

        assertEquals(width, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(height, format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    @Test
    public void splitsRawAdtsFramesWithCrcAtTheirLength() {
        byte[] first = adts(4, 2, 100, 4), second = adts(4, 2, 120, 5);
        // The frames' length fields are unchanged, so each sample is still a whole frame including
        // the bytes after the header.
        first[1] = second[1] = (byte) 0xF0; // protection_absent 0: a CRC follows the header
        TsExtractor extractor = new TsExtractor();
        extractor.setInput(concat(first, second));
        extractor.getFormat(2);

        assertSamples(extractor, first, second);
    }

    @Test
    public void endsTheSegmentWithTheAacFrameSplitAcrossItsLastPes() {
        tables();
        // The first PES carries AAC_1 and the first 60 bytes of AAC_2, and the rest of AAC_2
        // arrives in the next PES, so the extractor has to join the pieces into one sample.
        pes(AUDIO_PID, 0xC0, 90000, concat(AAC_1, Arrays.copyOf(AAC_2, 60)));
        pes(AUDIO_PID, 0xC0, 92070, Arrays.copyOfRange(AAC_2, 60, AAC_2.length));
        TsExtractor extractor = new TsExtractor();
        extractor.setInput(ts.toByteArray());
        extractor.getFormat(2);

        assertSamples(extractor, AAC_1, AAC_2);
    }

    @Test
    public void findsNoFormatInASegmentWithoutTsOrAdts() throws Exception {
        TsExtractor extractor = new TsExtractor();
        extractor.setInput("<html><body>not found</body></html>".getBytes());
        // getFormat runs on a daemon thread so that a scan that never ends fails the test after 10
        // seconds instead of hanging it; being a daemon, the thread does not keep the JVM alive.
        FutureTask<MediaFormat> format = new FutureTask<>(() -> extractor.getFormat(1));
        Thread thread = new Thread(format);
        thread.setDaemon(true);
        thread.start();

        assertNull(format.get(10, TimeUnit.SECONDS));
    }

    private void assertSamples(TsExtractor extractor, byte[]... expected) {
        List<byte[]> samples = new ArrayList<>();
        // 64 KiB is far larger than any sample built here, so the read is never cut short.
        ByteBuffer out = ByteBuffer.allocate(64 << 10);
        int length;
        // A negative length marks the end of the samples; each sample's time is read before
        // advance moves to the next one.
        while ((length = extractor.readSampleData(out, 0)) >= 0) {
            samples.add(Arrays.copyOf(out.array(), length));
            sampleTimes.add(extractor.getSampleTime());
            out.clear();
            extractor.advance();
        }
        assertEquals(expected.length, samples.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals("sample " + i, expected[i], samples.get(i));
        }
    }

    private void pes(int pid, int streamId, long pts, byte[] payload) {
        // The PES packet length is 0 and the header data length is 5, holding only the PTS: bits
        // 32-30 go in byte 9, bits 29-15 in bytes 10-11 and bits 14-0 in bytes 12-13, each group
        // followed by a marker bit set to 1.
        byte[] header = {0, 0, 1, (byte) streamId, 0, 0, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | (pts >> 29) & 0x0E), (byte) (pts >> 22), (byte) ((pts >> 14) | 1),
                (byte) (pts >> 7), (byte) ((pts << 1) | 1)};
        byte[] pes = concat(header, payload);
        // Cuts the PES into 184-byte payloads and flags only the first packet as a unit start; for
        // example a 314-byte PES becomes payloads of 184 and 130 bytes.
        for (int offset = 0; offset < pes.length; offset += 184) {
            packet(pid, offset == 0, Arrays.copyOfRange(pes, offset, Math.min(pes.length, offset + 184)));
        }
    }

    /** One 188-byte packet; a short payload is padded by an adaptation field, as muxers do. */
    private void packet(int pid, boolean unitStart, byte[] payload) {
        // Masked to 4 bits, so the counter on a PID runs 0 to 15 and wraps.
        int cc = continuity[pid]++ & 0xF;
        ts.write(0x47);
        ts.write((unitStart ? 0x40 : 0) | pid >> 8);
        ts.write(pid & 0xFF);
        // 4 header bytes plus 184 payload bytes make 188; a shorter payload is topped up by
        // stuffing bytes of adaptation field.
        int stuffing = 184 - payload.length;
        // 0x30 marks an adaptation field followed by payload, and 0x10 marks payload only.
        ts.write((stuffing > 0 ? 0x30 : 0x10) | cc);
        if (stuffing > 0) {
            ts.write(stuffing - 1);
            // The length byte counts stuffing-1, followed by a flags byte of 0 and 0xFF padding;
            // for a 180-byte payload that is 3, 0, FF, FF. With stuffing 1 only the zero length
            // byte is written.
            for (int i = 1; i < stuffing; i++) ts.write(i == 1 ? 0 : 0xFF);
        }
        ts.write(payload, 0, payload.length);
    }

    private static byte[] adts(int rateIndex, int channels, int payloadLength, int fill) {
        // The frame length includes the 7-byte header, so a 100-byte payload gives 107.
        int length = 7 + payloadLength;
        byte[] frame = new byte[length];
        Arrays.fill(frame, (byte) fill);
        // The 13-bit length is split over bytes 3 to 5 (top 2 bits, middle 8, low 3), and the
        // 3-bit channel value is split between byte 2 (its high bit) and byte 3 (its low two
        // bits).
        byte[] header = {(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | rateIndex << 2 | channels >> 2),
                (byte) ((channels & 3) << 6 | length >> 11), (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC};
        System.arraycopy(header, 0, frame, 0, 7);
        return frame;
    }

    private static byte[] nal(int header, int length, int fill) {
        // The length includes the 4-byte start code, so the NAL body after the header byte is
        // length - 5 fill bytes.
        byte[] nal = new byte[length];
        Arrays.fill(nal, (byte) fill);
        nal[3] = 1;
        nal[4] = (byte) header;
        // Runs after the fill, making the first four bytes 0, 0, 0, 1 whatever the fill value is.
        Arrays.fill(nal, 0, 3, (byte) 0);
        return nal;
    }

    private static String ue(int value) {
        // Exp-Golomb code: value+1 in binary, preceded by one zero fewer than its digit count;
        // ue(19) is 20 = 10100, giving 000010100.
        String code = Integer.toBinaryString(value + 1);
        return "0".repeat(code.length() - 1) + code;
    }

    private static String se(int value) {
        // Maps positive values to odd codes and the rest to even ones: se(1) is ue(1) and se(-9)
        // is ue(18).
        return ue(value > 0 ? 2 * value - 1 : -2 * value);
    }

    private static byte[] bits(String bits) {
        // Bits are packed from the most significant end and the last byte is padded with zeros, so
        // "1" becomes 0x80.
        byte[] out = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++) {
            if (bits.charAt(i) == '1') out[i / 8] |= (byte) (0x80 >> i % 8);
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
