/*
 * Extracts the picture width and height from an H.264 sequence parameter set by walking its fields
 * bit by bit. parse clears the results, puts the shared bitPosition cursor at byte 5, and reads
 * each field in stream order through readBits, which moves that cursor forward by the bits it
 * returns; one-bit flags that are not needed are stepped over by moving the cursor directly.
 * Variable-length fields are Exp-Golomb codes: count zero bits up to a 1, then read that many more
 * bits. readScalingList consumes the optional scaling lists only so that the cursor stays aligned.
 * Callers run parse and then read getWidth and getHeight.
 */
package com.akamai.android.amplite.decoder;

@SuppressWarnings("unused")
class SpsParser {
    /**
     * Single read cursor, in bits from the start of the buffer. Callers pass it to readBits as
     * bitPos and readBits moves it forward, so fields must be read strictly in stream order.
     */
    private int bitPosition = 0;
    /**
     * Set from bytes 5 and 7 by parse. profileIdc decides whether the chroma, bit depth and
     * scaling list fields are present.
     */
    private int profileIdc;
    private int levelIdc;
    private int width;
    private int height;

    /**
     * Returns numBits bits read MSB first, starting at bit bitPos. For example, bitPos 42 with
     * numBits 3 starts in byte 5 at its third-highest bit. A count outside 1..32, or a range that
     * runs past bufferSize bytes, yields 0 and leaves bitPosition unchanged. That makes a 0-bit
     * read after a code with no leading zeros a no-op.
     */
    private int readBits (byte[] byteBuffer, int bitPos, int numBits, int bufferSize)
    {
        int value = 0;
        int byteRemainder;
        long workingBits;
        int workingPos;

        if (numBits == 0 || numBits < 0 || numBits > 32)
        {
            return value;
        }
        // Past the end of the data every read returns 0 without moving the cursor, so the
        // zero-counting loops in parse stop at their cap rather than at a 1 bit.
        if (bitPos > bufferSize << 3 || bitPos + numBits > bufferSize << 3)
        {
            return value;
        }

        workingPos = bitPos >>> 3;
        byteRemainder = bitPos % 8;
        // Shifting the current byte left by the bit offset lines the first wanted bit up with
        // 0x80. Only that bit is tested, so sign extension from the signed byte has no effect.
        workingBits = (byteBuffer[workingPos] << byteRemainder);
        byteRemainder = 8 - byteRemainder;

        for (int i = 0; i < numBits; i++)
        {
            value = value << 1;
            value |= ((workingBits & 0x80) != 0) ? 0x1 : 0;
            workingBits <<= 1;
            byteRemainder--;

            // The next byte is loaded only when this one is used up and more bits are still
            // wanted, so a read that ends exactly on a byte boundary never indexes the following
            // byte.
            if (byteRemainder == 0 && i + 1 < numBits)
            {
                workingPos++;
                workingBits = byteBuffer[workingPos];
                byteRemainder = 8;
            }

        }
        bitPos += numBits;
        //Every read advances the shared bit position
        this.bitPosition += numBits;


        return value;
    }

    /**
     * Consumes one scaling list of size entries (16 or 64) only to advance bitPosition; no values
     * are kept. Each delta is a signed Exp-Golomb code: code 3 gives +2 and code 4 gives -2. Once
     * newScale reaches 0, no further deltas are read and the remaining entries reuse lastScale.
     */
    private void readScalingList(int size, byte[] data, int bitPos, int bufferSize)
    {
        int signedOffset;
        int lastScale = 8;
        int newScale = 8;

        for(int j = 0; j < size; j++)
        {
            if(newScale != 0)
            {
                int leadingZeros = 0;
                while(readBits(data, bitPosition, 1, bufferSize) == 0 && leadingZeros < 32)
                {
                    leadingZeros++;
                }

                int secondPart = readBits(data, bitPosition, leadingZeros, bufferSize) ;
                // Adds the 2^n - 1 base of the Exp-Golomb code. For example, 2 leading zeros with
                // suffix 01 gives 3 + 1 = 4.
                secondPart += (1 << leadingZeros) - 1;
                signedOffset = ((secondPart % 2) == 0) ? -1 * (secondPart >> 1) : 1 * ((secondPart / 2) + 1);
                // Adding 256 keeps the sum positive before the modulo, so the result wraps into
                // 0..255: 8 + (-10) + 256 = 254.
                newScale = (lastScale + signedOffset + 256) % 256;
            }

            lastScale = (newScale == 0) ? lastScale : newScale;
        }
    }


    public int getWidth ()
    {
        return this.width;

    }

    /**
     * Returns true on every path. Bits are read from the buffer whether or not they exist, and
     * reads past bufferSize come back as 0.
     */
    public boolean parse (byte[] ppsBuffer, int bufferSize)
    {
        int leadingZeros = 0;
        int offset = 0;
        int arraySize = 0;
        int scalingMatrices = 0;

        // Results are cleared first, so reusing the parser never reports an earlier stream's size.
        // With the cursor at byte 5, profile comes from byte 5, the constraint byte 6 is skipped,
        // and level comes from byte 7.
        this.profileIdc = 0;
        this.levelIdc = 0;
        this.width = 0;
        this.height = 0;

        //Parsing starts after the first 5 bytes
        bitPosition = 5 << 3;

        //Profile idc - Profile of the stream
        this.profileIdc = (short) readBits(ppsBuffer, bitPosition, 8, bufferSize);
        //Skip the constraint flags
        bitPosition += 8;
        //Level idc - Indicates level of stream
        this.levelIdc = (short) readBits(ppsBuffer, bitPosition, 8, bufferSize);

        //Sequence parameter set id
        while(readBits(ppsBuffer, bitPosition, 1, bufferSize) == 0 && leadingZeros < 32)
        {
            leadingZeros++;
        }
        // Reads the seq_parameter_set_id suffix only to move past it; the value is discarded.
        readBits(ppsBuffer, bitPosition, leadingZeros, bufferSize);

        // Only these four profile values carry the chroma, bit depth and scaling list fields. For
        // any other profile, parsing continues directly at log2_max_frame_num_minus4.
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 144)
        {
            //chroma_format_idc
            leadingZeros = 0;

            while(readBits(ppsBuffer, bitPosition, 1, bufferSize) == 0 && leadingZeros < 32)
            {
                leadingZeros++;
            }
            offset = (1 << leadingZeros) - 1;

            offset += readBits(ppsBuffer, bitPosition, leadingZeros, bufferSize);

            // chroma_format_idc 3 is the only value followed by the one-bit
            // separate_colour_plane_flag.
            if (offset == 3)
            {
                //separate_color_plane_flag
                bitPosition++;
            }

            //bit_depth_luma_minus8
            leadingZeros = 0;
            while(readBits(ppsBuffer, bitPosition, 1, bufferSize) == 0 && leadingZeros < 32)
            {
                leadingZeros++;
            }

            readBits(ppsBuffer, bitPosition, leadingZeros, bufferSize);

            //bit_depth_chroma_minus8
            leadingZeros = 0;
            while(readBits(ppsBuffer, bitPosition, 1, bufferSize) == 0 && leadingZeros < 32)
            {
                leadingZeros++;
            }

            readBits(ppsBuffer, bitPosition, leadingZeros, bufferSize);

            //qpprime_y_zero_transform_bypass_flag
            bitPosition += 1;

            //seq_scaling_matrix_present_flag
            scalingMatrices = readBits(ppsBuffer, bitPosition, 1, bufferSize);

            if(scalingMatrices != 0)
            {
                // Eight list-present flags follow. Lists 0 to 5 have 16 entries and lists 6 and 7
                // have 64.
                arraySize = 8;
                boolean seqMatrixPresent;
                for(int i = 0; i < arraySize; i++)
                {
                    seqMatrixPresent = (readBits(ppsBuffer, bitPosition, 1, bufferSize) != 0);

                    if(seqMatrixPresent)
                    {
                        readScalingList((i<6)?16:64, ppsBuffer, bitPosition, bufferSize);
                    }
                }
            }

        }

        //log2_max_frame_num_minus4
        leadingZeros = 0;
        while(readBits(ppsBuffer, bitPosition, 1, bufferSize) == 0 && leadingZeros < 32)
        {
            leadingZeros++;
        }

        readBits(ppsBuffer, bitPosition, leadingZeros, bufferSize);

        //pic_order_cnt_type
        leadingZeros = 0;
        while(readBits(ppsBuffer, bitPosition, 1, bufferSize) == 0 && leadingZeros < 32)
        {
            leadingZeros++;
        }
        offset = (1 << leadingZeros) - 1;
        // A code with no zeros is the single bit 1, giving type 0. The code 010 gives offset 1
        // plus suffix 0, so type 1.
        int pocType = readBits(ppsBuffer, bitPosition, leadingZeros, bufferSize) + offset;

        // pic_order_cnt_type 2 has no extra fields, so neither branch runs for it.
        if(pocType == 0)
        {
            //log2_max_pic_order_cnt_lsb_minus4
            leadingZeros = 0;
            while(readBits(ppsBuffer, bitPosition, 1, bufferSize) == 0 && leadingZeros < 32)
            {
                leadingZeros++;
            }

            readBits(ppsBuffer, bitPosition, leadingZeros, bufferSize);
        }
        else if (pocType == 1)
        {
            //delta_pic_order_always_zero_flag
            bitPosition++;

            //offset_for_non_ref_pic
            leadingZeros = 0;
            while(readBits(ppsBuffer, bitPosition, 1, bufferSize) == 0 && leadingZeros < 32)
            {
                leadingZeros++;
            }

            readBits(ppsBuffer, bitPosition, leadingZeros, bufferSize);

            //offset_for_top_to_bottom_field
            leadingZeros = 0;
            while(readBits(ppsBuffer, bitPosition, 1, bufferSize) == 0 && leadingZeros < 32)
            {
                leadingZeros++;
            }

            readBits(ppsBuffer, bitPosition, leadingZeros, bufferSize);

            //num_ref_frames_in_pic_order_cnt_cycle
            leadingZeros = 0;
            while(readBits(ppsBuffer, bitPosition, 1, bufferSize) == 0 && leadingZeros < 32)
            {
                leadingZeros++;
            }

            offset = (1 << leadingZeros) - 1;

            // leadingZeros is reused to hold the suffix, so offset ends as the count of
            // offset_for_ref_frame codes that follow.
            leadingZeros = readBits(ppsBuffer, bitPosition, leadingZeros, bufferSize);
            offset = leadingZeros + offset;

            for(int i = 0; i < offset; i++)
            {
                //offset_for_ref_frame[i]
                leadingZeros = 0;
                while(readBits(ppsBuffer, bitPosition, 1, bufferSize) == 0 && leadingZeros < 32)
                {
                    leadingZeros++;
                }

                readBits(ppsBuffer, bitPosition, leadingZeros, bufferSize);
            }
        }
        //num_ref_frames
        leadingZeros = 0;
        while(readBits(ppsBuffer, bitPosition, 1, bufferSize) == 0 && leadingZeros < 32)
        {
            leadingZeros++;
        }

        readBits(ppsBuffer, bitPosition, leadingZeros, bufferSize);

        //gaps_in_frame_num_value_allowed_flag - ignored
        bitPosition++;



        // Calculating dimension values
        //pic_width_in_mbs_minus1
        leadingZeros = 0;
        // The two size fields allow up to 128 leading zeros, compared with 32 elsewhere.
        while(readBits(ppsBuffer, bitPosition, 1, bufferSize) == 0 && leadingZeros < 128)
        {
            leadingZeros++;
        }
        offset = (int)(((1L << leadingZeros) & 0xffffffff)) - 1 ;
        offset += readBits(ppsBuffer, bitPosition, leadingZeros, bufferSize);
        // Width is macroblocks times 16: pic_width_in_mbs_minus1 of 79 gives (79 + 1) << 4 = 1280.
        // The short cast keeps the low 16 bits.
        width = (short) ((offset + 1) << 4);

        //pic_height_in_map_units_minus1
        leadingZeros = 0;
        while(readBits(ppsBuffer, bitPosition, 1, bufferSize) == 0 && leadingZeros < 128)
        {
            leadingZeros++;
        }

        offset = (int)(((1L << leadingZeros) & 0xffffffff))- 1;
        offset += readBits(ppsBuffer, bitPosition, leadingZeros, bufferSize);

        // leadingZeros is reused here to hold frame_mbs_only_flag, 0 or 1.
        leadingZeros = 0;
        //frame_mbs_only_flag
        if(readBits(ppsBuffer, bitPosition, 1, bufferSize) != 0)
        {
            leadingZeros++;
        }
        height = offset;
        height++;
        height <<= 4;
        // Height doubles when frame_mbs_only_flag is 0. Minus1 of 44 with the flag set gives 45 *
        // 16 * 1 = 720; minus1 of 33 with the flag clear gives 34 * 16 * 2 = 1088.
        height = height * (2 - leadingZeros);
        // A computed height of 128 is reported as 120.
        if(height == 128)
        {
            height = 120;
        }

        return true;
    }

    public int getHeight()
    {
        return this.height;
    }
}
