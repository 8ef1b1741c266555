package com.akamai.android.amplite.decoder;

class TsPacketBuffer {
    private byte[] buffer = null;
    public int position = 0;

    public TsPacketBuffer(int size) {
        buffer = new byte[size];
    }

    private static int readUnsigned(byte[] data, int offset, int count) {
        int output = data[offset] & 0xff;
        for (int i = offset + 1; i < offset + count; i++) {
            output = (output << 8) | (data[i] & 0xff);
        }
        return output;
    }

    public void write(byte[] data, int offset, int length) {
        System.arraycopy(data, offset, buffer, position, length);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getSize() {
        return buffer.length;
    }

    public int readByte() {
        int value = readUnsigned(buffer, position, 1);
        position += 1;
        return value;
    }

    public int readShort() {
        int value = readUnsigned(buffer, position, 2);
        position += 2;
        return value;
    }

    public void reset() {
        position = 0;
    }
}
