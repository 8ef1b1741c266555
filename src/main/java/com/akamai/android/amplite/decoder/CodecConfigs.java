/*
 * Extracts H.264 parameter sets from an Annex B byte stream and builds the two-byte AAC
 * configuration, both as codec-specific data. findSpsPps walks the stream with findStartCode,
 * which tests each offset with matchesStartCode; buildAacConfig looks the sample rate up in
 * SAMPLE_RATES.
 */
package com.akamai.android.amplite.decoder;

import android.util.Pair;

/**
  Helper functions to support building of codec specific configuration data.
*/
class CodecConfigs {
  private static final byte[] START_CODE = {0, 0, 0, 1};
  /**
   * Ordered so that a rate's position is its AAC sampling-frequency index, for example 44100 at
   * index 4.
   */
  private static final int[] SAMPLE_RATES = {
    96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000,
    11025, 8000, 7350
  };

  public static int findStartCode(byte[] data, int offset) {
    // The last offset tried is the length minus 4, so the whole code fits; an array shorter than 4
    // bytes returns -1 at once.
    for (int i = offset, n = data.length - START_CODE.length; i <= n; i++) {
      if (matchesStartCode(data, i)) {
        return i;
      }
    }
    return -1;
  }

  /**
    A NAL stream has the following format:

      startcode sps startcode pps startcode IDR...

    This function extracts the SPS and PPS from a NAL.
  */
  public static Pair<byte[], byte[]> findSpsPps(byte[] bytes) {
    byte[] sps = null;
    byte[] pps = null;
    int i = findStartCode(bytes, 0);
    int spsFrom = -1;
    int ppsFrom = -1;

    while (i != -1) {
      if (spsFrom >= 0) {
        sps = new byte[i - spsFrom];
        System.arraycopy(bytes, spsFrom, sps, 0, sps.length);
        spsFrom = -1;
      } else if (ppsFrom >= 0) {
        pps = new byte[i - ppsFrom];
        System.arraycopy(bytes, ppsFrom, pps, 0, pps.length);
        ppsFrom = -1;
      }

      if (sps != null && pps != null) {
        break;
      }
      if (i + START_CODE.length >= bytes.length) {
        break;
      }
      // The low five bits of the byte after the start code are the NAL unit type: 7 is an SPS, 8 a
      // PPS. Each copy starts at its own start code and runs to the next one, so the start code is
      // kept.
      if ((bytes[i + START_CODE.length] & 31) == 7) {
        spsFrom = i;
      } else if ((bytes[i + START_CODE.length] & 31) == 8) {
        ppsFrom = i;
      }
      i = findStartCode(bytes, i + START_CODE.length);
    }

    // A parameter set still open when the scan ends runs to the end of the array.
    if (spsFrom >= 0) {
      sps = new byte[bytes.length - spsFrom];
      System.arraycopy(bytes, spsFrom, sps, 0, sps.length);
    } else if (ppsFrom >= 0) {
      pps = new byte[bytes.length - ppsFrom];
      System.arraycopy(bytes, ppsFrom, pps, 0, pps.length);
    }
    return Pair.create(sps, pps);
  }

  /**
    Builds the two-byte AAC audio-specific configuration from the sample rate
    index and the channel count.
  */
  public static byte[] buildAacConfig(int sampleRate, int channelCount) {
    int sampleRateIndex = -1;
    for (int i = 0; i < SAMPLE_RATES.length; i++) {
      if (sampleRate == SAMPLE_RATES[i]) {
        sampleRateIndex = i;
      }
    }

    // The top five bits hold object type 2 (0x10), then four bits of index and four of channel
    // count; 44100 Hz stereo gives index 4, so the bytes are 0x12 and 0x10.
    return new byte[] {
      (byte) (0x10 | sampleRateIndex >> 1),
      (byte) ((sampleRateIndex & 0x1) << 7 | channelCount << 3),
    };
  }

  private static boolean matchesStartCode(byte[] data, int offset) {
    for (int i = 0; i < START_CODE.length; i++) {
      if (data[offset+i] != START_CODE[i]) {
        return false;
      }
    }
    return true;
  }
}
