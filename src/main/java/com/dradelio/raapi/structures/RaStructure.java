package com.dradelio.raapi.structures;

/**
 * A block of device memory with typed access to its bytes.
 */
public class RaStructure {

    protected byte[] data;

    public RaStructure() {
        this(0);
    }

    protected RaStructure(int size) {
        this.data = new byte[size];
    }

    public void setData(byte[] data) {
        // The array itself is kept, so later writes to it are seen here too; null is allowed.
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The unsigned byte at index, or 0 past the end.
     */
    protected int getByte(int index) {
        // A negative index still throws; only reads past the end give 0.
        return data != null && index < data.length ? data[index] & 0xff : 0;
    }
}
