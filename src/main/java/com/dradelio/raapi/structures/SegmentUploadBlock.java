package com.dradelio.raapi.structures;

/**
 * One map of a segment upload: a control byte (bit 7 buffer to map, bit 6 erase map, bits 0-5 the
 * map index) followed by the map's data.
 */
public class SegmentUploadBlock extends RaStructure {

    public void setMapIndex(int index) {
        // The two flag bits are kept. Only six bits fit, so index 65 becomes 1.
        data[0] = (byte) ((data[0] & 0xC0) | (index & 0x3F));
    }

    public void setBufferToMap(boolean buffer) {
        setFlag(0x80, buffer);
    }

    public void setEraseMap(boolean erase) {
        setFlag(0x40, erase);
    }

    private void setFlag(int mask, boolean set) {
        data[0] = (byte) (set ? data[0] | mask : data[0] & ~mask);
    }

    public void setMapData(byte[] mapData) {
        // Map data past the block's room is dropped; a shorter array leaves the remaining bytes
        // unchanged.
        System.arraycopy(mapData, 0, data, 1, Math.min(mapData.length, data.length - 1));
    }

    public byte getMapData(int index) {
        // Index 0 is the first map byte, which sits after the control byte.
        return data[index + 1];
    }

    public byte[] getMapData() {
        byte[] mapData = new byte[data.length - 1];
        System.arraycopy(data, 1, mapData, 0, mapData.length);
        return mapData;
    }

    public byte getControlByte() {
        return data[0];
    }
}
