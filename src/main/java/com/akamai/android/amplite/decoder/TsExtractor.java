/*
 * Splits one in-memory buffer of MPEG transport stream packets, or of raw ADTS/ID3 audio, into
 * samples for one track at a time, with times kept in milliseconds. setInput scans for a TS sync
 * byte or an ADTS/ID3 header. For TS it then reads the PAT, the PMT and the first PES timestamps,
 * and rewinds to just after the PMT packet. getFormat selects video (1) or audio (2) and calls
 * advance until an AAC or AVC format has been built from the samples; after that the caller cycles
 * through advance, readSampleData and getSampleTime. Each advance leaves at most one sample in
 * sampleData, while splitOffset and partialFrame carry leftover bytes into the next sample.
 */
package com.akamai.android.amplite.decoder;

import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
class TsExtractor {
    private String tag = "TSExtractor";

    //AAC sampling frequencies by sampling frequency index
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000,24000, 22050, 16000,
            12000, 11025, 8000, 7350};

    //Duration in ms of a 1024-sample AAC frame for each sampling frequency index
    private static final int[] FRAME_DURATIONS = {11, 12, 16, 21, 23, 32, 43, 46, 64, 85, 93, 128, 139};

    /**
     * Initial capacity, 50 KiB, of each PES collection buffer; ByteArrayOutputStream grows past it
     * when needed.
     */
    private final int bufferSize = 50 << 10;

    private final byte syncByte = 0x47;
    private final int packetSize = 0xBB; //187, TS packet without the sync byte

    /**
     * audioStreamType is set to modeAac for AAC and to the literal 2 for MP3. Its starting value,
     * modeMixed, matches neither until the PMT names an audio stream.
     */
    private final int modeAac = 0x1;
    private final int modeVideo = 0x2;
    private final int modeMixed = modeAac | modeVideo;
    private final int modeNone = 0x0;

    private final int modeAudioOnly = 0x1;
    private final int modeVideoOnly = 0x2;

    /**
     * Holds the 187 bytes that follow a packet's sync byte. parseTsPacket and readPts read it
     * through its position cursor.
     */
    private TsPacketBuffer packetBuffer = new TsPacketBuffer(packetSize);

    /**
     * The sample produced by the last advance, or null.
     */
    private byte[] sampleData = null;
    /**
     * Tail of an AAC sample that did not end on a frame boundary, prepended to the next audio
     * sample.
     */
    private byte[] partialFrame = null;
    /**
     * Index in sampleData where the unwritten tail starts after readSampleData ran out of room; -1
     * when no split is pending.
     */
    private int splitOffset = -1;

    /**
     * timestampUs is the current sample's time in ms. startTimestamp is the earlier of the first
     * audio and video PTS. endTimestamp is the first sample time seen by getSampleTime after a
     * reset, and getSampleTime measures from it.
     */
    private long timestampUs = 0L;
    private long startTimestamp = -1L;
    private long endTimestamp = -1L;

    private byte[] inputData = null;
    /**
     * inputPos is the read position in inputData. syncPos is where sample parsing resumes after
     * the table scan.
     */
    private int inputPos = 0;
    private int syncPos = 0;

    /**
     * PIDs taken from the PMT; -1 until that stream type is seen. pmtPid comes from the PAT.
     */
    private int videoPid = -1;
    private int audioPid = -1;
    private int pmtPid;

    private int audioStreamType = modeMixed; //1 = AAC, 2 = MP3
    private int syncMode = modeNone; //1 = MPEG-TS, 2 = raw ADTS

    ByteArrayOutputStream audioBuffer = null;
    ByteArrayOutputStream videoBuffer = null;

    /**
     * First PES timestamps in ms found during the table scan; -1 until found.
     */
    private long firstVideoPts = -1L;
    private long firstAudioPts = -1L;

    /**
     * In TS mode, the PTS in 90 kHz ticks of the PES being collected; in raw ADTS mode, a running
     * clock in ms.
     */
    private long lastPts = 0L;
    private boolean tablesFound = false;

    private int trackType = 0; //1 = video, 2 = audio

    MediaFormat audioFormat = null;
    MediaFormat videoFormat = null;

    private SpsParser spsParser = new SpsParser();
    private int frameDuration = 0;
    private int channelConfig;
    private int sampleRate;

    /**
     * Decodes the packet in packetBuffer. With parsingTables true, it records the PMT PID from the
     * PAT, the audio and video PIDs from the PMT, and the first PTS of each stream. With false, it
     * collects payload for the selected trackType. At each payload-unit start, the bytes collected
     * so far become sampleData, stamped with the previous PES's PTS. The buffer position moves
     * past the header, adaptation field and any PES header, so only elementary-stream bytes are
     * collected.
     */
    private void parseTsPacket (boolean parsingTables)
    {
        int skip = 0;
        int section = 0;
        int value = 0;
        short payloadStart = 0;
        int sectionLenght = 0;
        int programInfoLength = 0;
        int esInfoLength = 0;
        int section_length = 0;
        int esPid = 0;
        int adaptationByte = 0;
        final int payloadUnitStartIndicatorMask = 0x40;
        final int tsPacketPidSectionLeft = 0x1F; //PID is 13 bits: the low 5 bits of this byte and the whole next byte

        int headerByte = packetBuffer.readUnsignedByte();
        payloadStart = (short) (((headerByte & payloadUnitStartIndicatorMask) >> 6) != 0 ? 1 : 0);

        // The PID is 13 bits. Header bytes 0x41 0x00 give (0x01 << 8) | 0x00 = 256, and the 0x40
        // bit in the first byte also flags a payload start.
        int pid = (tsPacketPidSectionLeft & headerByte) << 8;
        pid |= packetBuffer.readUnsignedByte();

        final int valueMask = 0x30;
        adaptationByte = (valueMask & packetBuffer.readUnsignedByte()) >> 4; //adaptation_field_control (2 bits)
        // GO to payload
        if (adaptationByte > 1) //10 - adaptation field only, 11 - adaptation field followed by payload
        {
            // adaptation_field_length counts the bytes after itself, so skipping it lands on the
            // payload.
            skip = packetBuffer.readUnsignedByte(); //adaptation_field_length
            if (skip > 0)
                packetBuffer.position += skip;
        }

        // Control values 0 and 2 carry no payload; for 2, the adaptation field has already been
        // skipped above.
        if (!(adaptationByte == 1 || adaptationByte == 3)) //Skip packets with no payload
        {
            return;
        }

        if (pid == 0)
        {
            //PAT parsing
            if (payloadStart != 0)
            {
                // pointer_field: the number of filler bytes before the table begins.
                skip = packetBuffer.readUnsignedByte();
                packetBuffer.position += skip;
            }
            // Skips table_id; section_length is the low 10 bits of the next two bytes.
            packetBuffer.position++;
            value = packetBuffer.readUnsignedShort();
            section_length = (value & 0x3FF);
            // A one-program PAT has section_length 13: 5 header bytes, one 4-byte program entry
            // and the 4-byte CRC.
            if (section_length > 13) //more than one program is not supported
            {
                return;
            }
            // Skips transport_stream_id, version, section_number, last_section_number and
            // program_number (2+1+1+1+2 bytes) to reach the 13-bit PMT PID.
            packetBuffer.position += 7;
            value = packetBuffer.readUnsignedShort();
            pmtPid = (short) (value & 0x1FFF);

        }
        else if (pid == pmtPid)
        {
            //PMT parsing
            if (payloadStart != 0)
            {
                section = packetBuffer.readUnsignedByte() & 0xFF;
                packetBuffer.position += section;
            }

            packetBuffer.position++;
            // The 7 bytes skipped next are program_number, version, the two section numbers and
            // PCR_PID.
            sectionLenght = packetBuffer.readUnsignedShort() & 0x3ff;
            //Skip to program_info_length
            packetBuffer.position += 7;

            //Contains the program info length
            programInfoLength = packetBuffer.readUnsignedShort() & 0x3ff;

            //Skip programInfLength to go to the streams section
            packetBuffer.position += programInfoLength;
            // section counts the section bytes accounted for: 9 header bytes after section_length,
            // the 4-byte CRC and the program descriptors. Each stream entry adds 5 +
            // es_info_length. With section_length 23 and no descriptors, two entries take section
            // from 13 to 23 and the loop stops.
            section = 13 + programInfoLength;

            while (section < sectionLenght)
            {
                //8bit stream_type
                int streamType = packetBuffer.readUnsignedByte() & 0xFF;
                //Elementary PID
                esPid = packetBuffer.readUnsignedShort() & 0x1fff;

                // Stream types other than the three handled here are passed over using their
                // es_info_length.
                if (streamType == 0x0F)
                {
                    //Stream is aac encoded (as ISO14496 part 3 ADTS - see ISO13818-7 for more details)
                    audioPid = esPid;
                    audioStreamType = modeAac;

                }
                else if (streamType == 0x1B)
                {
                    //Video pid
                    videoPid = esPid;

                }
                else if (streamType == 0x03 || streamType == 0x04) //03 & 04 are Audio MP3
                {
                    //Stream is mp3 (MPEG-1 or 2 Audio)
                    audioPid = esPid;
                    audioStreamType = 2;
                }


                // 4bit	reserved
                //12bit	es_info_length - length in bytes of the ES descriptors that follow
                esInfoLength = packetBuffer.readUnsignedShort() & 0xFFF;
                packetBuffer.position += esInfoLength;
                section += esInfoLength + 5; //Step through streams inside pmt, size +5 (stream type + es pid + es info lenght)
            }
            // parseInput has already moved inputPos past this packet, so syncPos marks the packet
            // after the PMT, where sample parsing later resumes.
            tablesFound = true;
            syncPos = inputPos;
        }

        // During the table scan both PIDs are checked for a first PTS. Afterwards only packets of
        // the selected track are collected.
        if (pid == videoPid && (trackType == 1 || parsingTables))
        {
            if (parsingTables)
            {
                // Only the first PTS of each stream is kept, in ms.
                if ((payloadStart != 0) && (firstVideoPts == -1))
                {
                    //Get the first pts to move indexes
                    firstVideoPts = readPts() / 90;

                }
            }
            else
            {
                // A new PES means the previous one is complete: its bytes become sampleData with
                // the previous PTS, and then the new PTS is read. Payload before the first PES
                // start is dropped, because the collection buffer is created only here.
                if (payloadStart == 1)
                {
                    if (videoBuffer != null)
                    {
                        timestampUs = lastPts / 90;
                        sampleData = videoBuffer.toByteArray();

                        videoBuffer.reset();
                        // The AVC format is built once, from the first completed video sample that
                        // holds both SPS and PPS.
                        if (videoFormat == null)
                        {
                            parseVideoConfig();
                        }
                    }
                    else
                    {
                        videoBuffer = new ByteArrayOutputStream(bufferSize);
                    }
                    lastPts = readPts();
                }
                if (videoBuffer != null)
                {
                    // On a start packet, readPts has already moved the position past the PES
                    // header, so only payload bytes are appended.
                    videoBuffer.write(packetBuffer.getData(), packetBuffer.position, packetBuffer.getLimit() - packetBuffer.position);
                }
            }
        }
        else if (pid == audioPid && (trackType == 2 || parsingTables))
        {
            if (parsingTables)
            {
                if ((payloadStart != 0) && (firstAudioPts == -1))
                {
                    //Get the first pts to move indexes
                    firstAudioPts = readPts() / 90;
                }
            }
            else
            {
                if (payloadStart == 1)
                {
                    if (audioBuffer != null)
                    {
                        timestampUs = lastPts / 90;
                        byte[] pendingBytes;

                        // An incomplete AAC frame kept by readSampleData is placed in front of the
                        // new bytes, so that frame becomes whole again.
                        if (partialFrame != null)
                        {
                            pendingBytes = audioBuffer.toByteArray();
                            sampleData = new byte[pendingBytes.length + partialFrame.length];
                            System.arraycopy(partialFrame, 0, sampleData, 0, partialFrame.length);
                            System.arraycopy(pendingBytes, 0, sampleData, partialFrame.length, pendingBytes.length);

                            partialFrame = null;
                        }
                        else
                        {
                            sampleData = audioBuffer.toByteArray();
                        }
                        audioBuffer.reset();
                        // Only AAC streams get a format here; for MP3, audioFormat stays null.
                        if (audioStreamType == modeAac && audioFormat == null)
                        {
                            findAdtsFrame(sampleData, 0, null, true);
                        }

                    }
                    else
                    {
                        audioBuffer = new ByteArrayOutputStream(bufferSize);
                    }
                    lastPts = readPts();
                }
                if (audioBuffer != null)
                {
                    audioBuffer.write(packetBuffer.getData(), packetBuffer.position, packetBuffer.getLimit() - packetBuffer.position);
                }
            }
        }
    }

    /**
     * Scans buffer from startIndex for an ADTS header, skipping whole ID3 tags and stepping one
     * byte past anything else. On a match, returnValues gets the frame length and the header
     * index. If 7 or fewer bytes remain during the scan, it gets 0 and 0. If 7 or fewer remain at
     * the start and parameterSet is false, it gets -1 and the unchanged startIndex. With
     * parameterSet true it also builds audioFormat when none exists, or when the sample rate or
     * channel configuration has changed.
     */
    private void findAdtsFrame(byte[] buffer, int startIndex, int[] returnValues, boolean parameterSet)
    {
        /* ADTS header fields used here:
              Profile	2 bit
              Sampling frequency index	4 bit
              Private bit	1 bit
              Channel configuration	3 bit
              Frame length	13 bit
              CRC	16 bit (optional - only if protection absent is 0)
         */

        boolean hasCrc = false;
        int objectType;
        int sampleRateIndex = 0;
        int frameLength = 0;
        int channelTmp;

        if (returnValues != null)
        {
            returnValues[0] = 0; //frame length
            returnValues[1] = 0; //start index
        }

        if (parameterSet || (buffer.length - startIndex) > 7)
        {
            while (true)
            {
                if ((buffer.length - startIndex) <= 7)
                {
                    startIndex = 0;
                    frameLength = 0;
                    break;
                }
                int value = ((buffer[startIndex] & 0xFF) << 8) | (buffer[startIndex + 1] & 0xFF);
                if (value == 0x4944) //"ID"
                {
                    Log.d(tag, "TSExtractor - Possible ID3 tag found");
                    // 0x33 completes the ID3 marker.
                    if ((buffer[startIndex + 2] & 0xFF) == 0x33)
                    {
                        Log.d(tag, "TSExtractor - ID3 tag found!");
                        //ID3 tag
                        int id3Length = 0;
                        // The tag size is in bytes 6 to 9 and excludes the 10-byte header, so data
                        // resumes at startIndex + 10 + id3Length. If the size cannot be read, or
                        // the tag is not wholly in the buffer, the scan just moves on one byte.
                        if ((buffer.length - startIndex) > 10) //enough bytes to parse size
                        {
                            //The size is stored in 4 bytes of 7 bits each
                            id3Length = ((buffer[startIndex + 6] & 0xFF) << 21) | ((buffer[startIndex + 7] & 0xFF) << 14) | ((buffer[startIndex + 8] & 0xFF) << 7) | (buffer[startIndex + 9] & 0xFF);
                            Log.d(tag, "TSExtractor - ID3 - Skipping: " + id3Length + " bytes");
                            if (buffer.length - startIndex > (id3Length + 10)) //if there is enough buffer to get the ADTS tag...
                            {
                                startIndex += 10 + id3Length;
                                continue; //Continue searching for the next ADTS
                            }
                        }
                    }
                    else
                    {
                        Log.d(tag, "TSExtractor - Not an id3 tag");
                    }
                    startIndex++;
                    continue;
                }
                else if ((value & 0xFFF6) == 65520) //ADTS sync word
                {
                    // The mask 0xFFF6 checks the 12-bit sync word and the two layer bits (which
                    // must be 0), ignoring the ID and protection_absent bits. protection_absent 0
                    // means a 2-byte CRC follows the header.
                    if ((buffer[startIndex + 1] & 0x1) == 0)
                    {
                        hasCrc = true;
                    }

                    if (parameterSet)
                    {
                        // Byte 2 holds the profile (top 2 bits), the sampling frequency index
                        // (bits 5 to 2) and the top channel bit; byte 3 holds the other two
                        // channel bits. Index 4 gives 44100 Hz and 23 ms frames.
                        objectType = (((buffer[startIndex + 2]) >> 6) & 3) + 1;
                        sampleRateIndex = ((buffer[startIndex + 2]) & 0x3C) >> 2;
                        channelTmp = ((buffer[startIndex + 2]) & 0x1) << 2 | ((buffer[startIndex + 3]) & 0xC0) >> 6;

                        // An index beyond the table is used as the sample rate itself, paired with
                        // the longest frame duration.
                        int indexedRate = (sampleRateIndex < SAMPLE_RATES.length) ? SAMPLE_RATES[sampleRateIndex] : sampleRateIndex;
                        // The format is rebuilt only on a change, so repeated identical headers
                        // keep the existing format.
                        if (audioFormat == null || sampleRate != indexedRate || channelTmp != channelConfig)
                        {
                            if (sampleRateIndex < SAMPLE_RATES.length)
                            {
                                sampleRate = SAMPLE_RATES[sampleRateIndex];
                                frameDuration = FRAME_DURATIONS[sampleRateIndex];
                            }
                            else //another sample rate, not in the ISO list
                            {
                                sampleRate = sampleRateIndex;
                                frameDuration = FRAME_DURATIONS[FRAME_DURATIONS.length - 1];
                            }
                            channelConfig = channelTmp;

                            Log.d(tag, "TSExtractor - Sample Rate: " + sampleRate);
                            Log.d(tag, "TSExtractor - channelConfig: " + channelConfig);

                            List<byte[]> initData = Collections.singletonList(CodecConfigs.buildAacConfig(sampleRate, channelConfig));
                            audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", -1, channelConfig, sampleRate, initData);
                        }
                    }

                    /* AAC FRAME, here we have the frame length */
                    frameLength = ((buffer[startIndex + 3] & 3) << 11 | (buffer[startIndex + 4] & 0xFF) << 3 | ((buffer[startIndex + 5] & 0xE0) >> 5)) & 0xFFFF;
                    //frame length already counts the 2 bytes crc
                    break;
                }
                Log.d(tag, "TSExtractor - ADTS Header not found");
                // The scan continues one byte at a time until 7 or fewer bytes remain, which ends
                // it with length 0.
                if (++startIndex < 0)
                {
                    startIndex = 0;
                    frameLength = 0;
                    break;
                }
            }
        }
        else
        {
            //Not enough data
            frameLength = -1;
        }

        if (returnValues != null)
        {
            returnValues[0] = frameLength;
            returnValues[1] = startIndex;
        }
    }

    /**
     * Returns the end of the last ADTS frame lying wholly inside sampleData, walking frame lengths
     * from index 0. With 1000 bytes of 369-byte frames, frames start at 0, 369 and 738; the third
     * would end at 1107, so 738 is returned and bytes 738 to 999 form the partial frame. If no
     * header is found, the full length is returned.
     */
    private int findLastCompleteFrame(byte[] buffer)
    {
        int startSearch = 0;
        int index = buffer.length;

        while (true)
        {
            int[] result = new int[2];
            findAdtsFrame(sampleData, startSearch, result, false);

            if (result[0] == 0) //Framelength is not found, use the whole buffer
                return index;

            int framelength = result[0];
            int frameStart = result[1];

            if ((framelength == -1) || frameStart + framelength > buffer.length)
                break;
            else
                startSearch = frameStart + framelength;
        }

        index = startSearch;
        return index;
    }

    /**
     * Detects the input kind and, for TS, runs the table scan. A 0x47 byte selects TS; otherwise
     * an ID3 marker or an ADTS sync word selects raw audio. TS packets are parsed with
     * parsingTables true until the PMT and a first audio and video PTS are found, then inputPos
     * rewinds to syncPos. Raw audio rewinds to 0. If neither kind is found, syncMode stays
     * modeNone and getFormat and advance read nothing.
     */
    private void parseInput() {
        if (inputData != null)
        {
            //Search for first sync byte (it can be offset)
            while (inputPos < (inputData.length - 1))
            {
                if ((inputData[inputPos] & 0xFF) == 0x47)
                {
                    syncMode = 1;
                    break;
                }
                else if (inputData.length - inputPos >= 4)
                {
                    //Search for an ID3 tag or an ADTS sync word
                    int value = ((inputData[inputPos] & 0xFF) << 8) | (inputData[inputPos + 1] & 0xFF);

                    if (value == 0x4944 || ((value & 0xFFF6) == 65520))
                    {
                        syncMode = 2;
                        syncPos = 0;
                        break;
                    }
                }
                inputPos++;
            }

            //We found a sync byte, packet size must be 187 bytes in length
            if (syncMode != modeNone)
            {
                //Parse TS packets until the tables and the first audio and video timestamps are found
                while (inputPos < inputData.length)
                {
                    if (syncMode != 1)
                        break;

                    // Each pass consumes one byte. Only a sync byte followed by a full 187-byte
                    // packet is parsed, so stray bytes are skipped one at a time.
                    int aux1 = inputData[inputPos] & 0xFF;
                    inputPos += 1;

                    if (aux1 == syncByte && (inputData.length - inputPos) >= packetSize)
                    {
                        packetBuffer.reset();
                        packetBuffer.append(inputData, inputPos, packetSize);
                        inputPos += packetSize;
                        parseTsPacket(true); //Parse packet, passing true, this is done to parse the PAT and PMT

                        // Once set, the first PTS values carry over between inputs, so on later
                        // buffers this holds as soon as the PMT is found. If a stream lacks audio
                        // or video, it never holds and the scan reads to the end of the input.
                        if (tablesFound && (firstAudioPts != -1) && (firstVideoPts != -1))
                        {
                            if (startTimestamp == -1)
                            {
                                startTimestamp = firstAudioPts < firstVideoPts ? firstAudioPts : firstVideoPts; //Get first timestamp
                            }
                            break;
                        }
                    }
                }

                // When a TS input has no PMT, inputPos stays at the end and advance yields no
                // samples.
                if (syncMode == 1 && tablesFound)
                {
                    //come back to sync pos, to start processing packets
                    inputPos = syncPos;
                }
                else if (syncMode == 2)
                {
                    inputPos = 0;
                    if (lastPts < 0)
                    {
                        lastPts = 0L;
                    }

                    if (firstAudioPts < 0)
                    {
                        firstAudioPts = 0L;
                    }
                }
            }

        }
    }

    /**
     * Once the input is exhausted, emits whatever audio is still collected as the final sample. It
     * uses the same partial-frame prepend and format probe as a PES boundary in parseTsPacket.
     */
    private void flushAudio()
    {
        if (trackType == 1) //Nothing to flush for video
        {
            return;
        }

        if (trackType == 2)
        {
            if (audioBuffer != null && audioBuffer.size() > 0)
            {
                timestampUs = lastPts / 90;
                sampleData = audioBuffer.toByteArray();
                if (partialFrame != null)
                {
                    byte[] pendingBytes = sampleData;
                    sampleData = new byte[partialFrame.length + pendingBytes.length];
                    System.arraycopy(partialFrame, 0, sampleData, 0, partialFrame.length);
                    System.arraycopy(pendingBytes, 0, sampleData, partialFrame.length, pendingBytes.length);
                    partialFrame = null;
                }

                audioBuffer.reset();
                if (audioStreamType == modeAac && audioFormat == null)
                {
                    findAdtsFrame(sampleData, 0, null, true);
                }
            }
        }
    }

    /**
     * Builds the AVC format from the SPS and PPS in sampleData, with the picture size taken from
     * SpsParser. If either is missing, videoFormat stays null and the next completed video sample
     * is tried.
     */
    private void parseVideoConfig()
    {
        Pair<byte[],byte[]> spsPpsData = CodecConfigs.findSpsPps(sampleData);
        if(spsPpsData.first != null)
        {
            Log.d(tag,"TSExtractor - SPS Found!");
        }

        if(spsPpsData.second != null)
        {
            Log.d(tag,"TSExtractor - PPS Found!");
        }

        if(spsPpsData.first != null && spsPpsData.second != null){
            spsParser.parse(spsPpsData.first, spsPpsData.first.length);

            List<byte[]> initData = new ArrayList<byte[]>();
            initData.add(spsPpsData.first);
            initData.add(spsPpsData.second);

            videoFormat = MediaFormat.createVideoFormat("video/avc", -1, spsParser.getWidth(), spsParser.getHeight(), initData);
        }
    }

    /**
     * Reads the PTS from the PES header at the packet buffer's position and leaves the position at
     * the first payload byte. Returns 0 when the flags carry no PTS.
     */
    private long readPts()
    {
        int pesHeaderDataLength = 0;
        long pts = 0L;
        long dts = 0L;

        //Skip the start code prefix, stream id, PES packet length and the first flags byte
        packetBuffer.position += 7;

        int value = packetBuffer.readUnsignedByte();
        //PTS_DTS_flags
        value = (value & 0xC0) >> 6;
        //03 = DTS PTS
        //02 = PTS only
        //00 = No DTS / PTS

        pesHeaderDataLength = packetBuffer.readUnsignedByte();

        if (value == 3 || value == 2)
        {
            // The 33-bit PTS is spread over 5 bytes with marker bits: 3 bits from the first byte,
            // then 15 bits from each of two 16-bit words, placed at bits 32-30, 29-15 and 14-0.
            pts = (0x0EL & packetBuffer.readUnsignedByte()) << 29;
            pts |= (0xFFFEL & packetBuffer.readUnsignedShort()) << 14;
            pts |= (0xFFFEL & packetBuffer.readUnsignedShort()) >> 1;

            // Values above 2^32 - 1 have 2^33 subtracted, so they come out negative.
            if (pts > 4294967295L)
            {
                pts -= 8589934592L;
            }

            // Each timestamp takes 5 bytes; subtracting what was read leaves the optional header
            // bytes for the final skip.
            pesHeaderDataLength -= 5;

            // DTS is parsed the same way so the position moves past it; only the PTS is returned.
            if (value == 3)
            {
                dts = (0x0EL & packetBuffer.readUnsignedByte()) << 29;
                dts |= (0xFFFEL & packetBuffer.readUnsignedShort()) << 14;
                dts |= (0xFFFEL & packetBuffer.readUnsignedShort()) >> 1;

                if (dts > 4294967295L)
                {
                    dts -= 8589934592L;
                }

                pesHeaderDataLength -= 5;
            }
        }
        packetBuffer.position += pesHeaderDataLength;
        return pts;
    }

    /**
     * Copies the current sample into out and returns the byte count, or -1 when no sample is held.
     * If the sample fits, audio is cut back to the last whole ADTS frame, the rest is kept in
     * partialFrame, and sampleData is cleared. If it does not fit, remaining - 1 bytes are written
     * and splitOffset marks where the tail starts, so the next advance makes the tail the new
     * sample. For example, 5000 bytes with capacity 4096 and offset 0 writes 4095 and leaves 905.
     */
    public int readSampleData(ByteBuffer out, int offset)
    {
        int position = -1;

        if(sampleData != null)
        {
            position = sampleData.length;

            if(position > 0)
            {
                //There is currently a sampleData ready to be sent out
                int remaining = (out.capacity() - offset);

                if(position < remaining)
                {
                    if(trackType == 2)
                    {
                        //Only return complete frames for audio samples
                        int lastCompleteFrame = findLastCompleteFrame(sampleData);

                        if(lastCompleteFrame < sampleData.length) //If half-frame AAC is ready to be sent out
                        {
                            Log.d(tag, "TSExtractor - ReadSampleData Split. Partial AAC frame detected. Returning last full one and storing the rest as pending AAC frame");
                            partialFrame = new byte[sampleData.length - lastCompleteFrame];
                            Log.d(tag, "TSExtractor - ReadSampleData Split. Last complete AAC pos=" + lastCompleteFrame + ",Pending=" + partialFrame.length);
                            System.arraycopy(sampleData, lastCompleteFrame, partialFrame, 0, partialFrame.length);
                        }
                        position = lastCompleteFrame;
                    }
                    // With no whole frame present, nothing is written and 0 is returned, with the
                    // entire sample held in partialFrame.
                    if(position == 0)
                    {
                        Log.d(tag,"TSExtractor - ReadSampleDate Split - Data is 0???");
                    }
                    else
                    {
                        out.put(sampleData, offset, position);
                    }
                }
                else // if position is greater than remaining space
                {
                    position = remaining - 1;
                    out.put(sampleData, offset, position);
                    splitOffset = position;
                    return position;
                }
            }
            // Clearing here means a fully written sample is never returned twice.
            splitOffset = -1;
            sampleData = null;
        }
        return position;
    }

    /**
     * Returns endTimestamp, the base time set by getSampleTime, or -1 if none is set.
     * startTimestamp is lowered to it when larger.
     */
    public long getDuration()
    {
        if (startTimestamp > endTimestamp)
        {
            startTimestamp = endTimestamp;
        }
        return endTimestamp;
    }

    /**
     * Selects the track, clears both formats, and advances through samples until a format is built
     * in this call, then converts it with selectFormat. Returns null if the input ends first; for
     * MP3 in TS, no audio format is ever built. setInput must be called beforehand, because
     * inputData is read here. The sample whose parsing built the format is still in sampleData on
     * return.
     */
    public android.media.MediaFormat getFormat(int trackType)
    {
        this.trackType = trackType ;
        audioFormat = null;
        videoFormat = null;

        if (trackType == 1)
            endTimestamp = -1L;

        while (syncMode != modeNone && inputPos < inputData.length)
        {
            //parse tracks format
            advance();
            if (audioFormat != null || videoFormat != null)
                break;
        }

        return selectFormat(trackType);
    }

    /**
     * Starts on a new buffer by clearing per-buffer parse state; parseInput then detects the input
     * kind and places inputPos. PIDs, first PTS values, lastPts, startTimestamp, endTimestamp and
     * videoBuffer are left unchanged, so they carry across successive buffers.
     */
    public void setInput(byte[] buffer)
    {
        inputData = buffer;
        inputPos = 0;

        //Reset parser
        tablesFound = false;
        audioFormat = null;
        syncMode = modeNone;
        splitOffset = -1;
        partialFrame = null;

        if (audioBuffer != null)
        {
            audioBuffer.reset();
        }

        parseInput();
    }

    /**
     * Returns the sample time in microseconds relative to the first sample timed since the last
     * reset. The first call stores timestampUs (ms) in endTimestamp and returns 0; a later sample
     * 23 ms on returns 23000.
     */
    public long getSampleTime()
    {
        if (endTimestamp == -1L)
        {
            endTimestamp = timestampUs;
        }

        return (timestampUs - endTimestamp) * 1000;
    }

    /**
     * Converts the stored format for trackType to the framework type, marking audio with is-adts =
     * 1. Returns null for other track types or when no format was built.
     */
    public android.media.MediaFormat selectFormat(int trackType)
    {
        android.media.MediaFormat format = null;
        if (trackType == 2 && audioFormat != null)
        {
            format = audioFormat.getFrameworkMediaFormatV16();
            format.setInteger("is-adts", 1);
        }

        if (trackType == 1 && videoFormat != null)
        {
            format = videoFormat.getFrameworkMediaFormatV16();
        }
        return format;
    }

    public boolean isAdts()
    {
        return syncMode == 2;
    }

    /**
     * Raw ADTS input counts as audio even without a PMT.
     */
    public boolean hasAudioTrack()
    {
        return audioPid != -1 || syncMode == 2;
    }

    public void resetTimestamps()
    {
        lastPts = 0L;
        timestampUs = 0L;
    }

    /**
     * With the base cleared, the next getSampleTime treats its sample as time 0.
     */
    public void resetDuration()
    {
        endTimestamp = -1L;
    }

    /**
     * Moves to the next sample. A pending split tail becomes the sample and no input is read. In
     * TS mode, packets are parsed until a PES boundary completes a sample, and at end of input any
     * collected audio is flushed. In raw mode, the next ADTS frame that fits in the input is
     * copied out and the clock moves on by one frame duration. sampleData is null afterwards when
     * the input is exhausted.
     */
    public void advance()
    {
        if (sampleData != null)
        {
            if(splitOffset > 0)
            {
                int remaining = (sampleData.length - splitOffset);

                Log.d(tag,"ReadSampleData Split- Working with a splited buffer. Moving bytes: " + remaining);

                byte[] sampleArray = new byte[remaining];
                System.arraycopy(sampleData, splitOffset, sampleArray, 0, sampleArray.length);
                sampleData = sampleArray;
                splitOffset = -1;
                return;
            }
        }

        sampleData = null;
        splitOffset = -1;
        if (syncMode == 1)
        {
            //MP2-TS
            byte aux1 = 0;
            while (inputPos  < inputData.length)
            {
                aux1 = (byte)(inputData[inputPos++] & 0xFF);

                if (aux1 == syncByte && (inputData.length - inputPos) >= packetSize)
                {
                    packetBuffer.reset();
                    packetBuffer.append(inputData, inputPos, packetSize);
                    inputPos += packetSize;
                    parseTsPacket(false); //Parse packet

                    if (sampleData != null)
                        break;
                }
                if (inputPos >= inputData.length)
                    break;
            }

            if (sampleData == null && inputPos >= inputData.length) //End of input: return the buffered audio
            {
                flushAudio();
            }
        }
        else if (syncMode == 2)
        {
            //AAC / mp3
            int[] result = new int[2];

            while (inputPos < inputData.length)
            {
                findAdtsFrame(inputData, inputPos, result , true);

                int frameLength = result[0];
                int framebuffer = result[1];

                // Only a found header whose whole frame lies inside the input is accepted. A
                // partial frame at the end is stepped over one byte at a time until the input
                // ends.
                if (frameLength > 0 && framebuffer >= 0 && frameLength <= inputData.length - framebuffer)
                {
                    //valid frame, process
                    sampleData = new byte[frameLength];
                    System.arraycopy(inputData, framebuffer, sampleData, 0, frameLength);
                    inputPos = framebuffer + frameLength;
                    // findAdtsFrame sets frameDuration from this frame's sample rate index just
                    // before this line.
                    lastPts += frameDuration;
                    timestampUs = lastPts;
                    break;
                }
                else
                {
                    //no frame found
                    inputPos++;

                }

            }
        }
    }

    /**
     * Drops both collection buffers and resets the input position and the time base; inputData,
     * formats and PIDs are kept.
     */
    public void release()
    {
        if (audioBuffer != null)
        {
            audioBuffer.reset();
            audioBuffer = null;
        }

        if (videoBuffer != null)
        {
            videoBuffer.reset();
            videoBuffer = null;
        }
        inputPos = 0;
        endTimestamp = -1L;
    }
}
