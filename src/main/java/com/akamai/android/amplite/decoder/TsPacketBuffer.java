/*
 * A fixed-size byte buffer with a read cursor that parses big-endian unsigned fields, moving
 * position past each one.
 */
package com.akamai.android.amplite.decoder;

class TsPacketBuffer {
    private byte[] buffer = null;
    public int position = 0;

    public TsPacketBuffer(int size) {
        buffer = new byte[size];
    }

    /**
     * Big-endian: the bytes 0x01 0x02 give 0x0102, which is 258.
     */
    private static int readUnsigned(byte[] data, int offset, int count) {
        int output = data[offset] & 0xff;
        for (int i = offset + 1; i < offset + count; i++) {
            output = (output << 8) | (data[i] & 0xff);
        }
        return output;
    }

    public void append(byte[] data, int offset, int length) {
        // Copies at the current position but leaves position unchanged.
        System.arraycopy(data, offset, buffer, position, length);
    }

    public byte[] getData() {
        return buffer;
    }

    public int getLimit() {
        return buffer.length;
    }

    /**
     * Reading past the buffer's end throws ArrayIndexOutOfBoundsException.
     */
    public int readUnsignedByte() {
        int value = readUnsigned(buffer, position, 1);
        position += 1;
        return value;
    }

    public int readUnsignedShort() {
        int value = readUnsigned(buffer, position, 2);
        position += 2;
        return value;
    }

    public void reset() {
        position = 0;
    }
}
