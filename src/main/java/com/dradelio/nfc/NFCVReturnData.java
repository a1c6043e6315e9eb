/*
 * Holds one NFC reader reply and classifies it from its first byte and its framing. isOkay, and
 * subclasses such as the inventory and block readers, work on the same array.
 */
package com.dradelio.nfc;

/**
 * A reader's reply: result code, length, the tag's response (flags first), two CRC bytes and an
 * error-flags byte.
 */
public class NFCVReturnData {

    protected byte[] data = new byte[0];

    public void setData(byte[] data) {
        // Null becomes an empty array, so getStatus and getLength never meet null.
        this.data = data == null ? new byte[0] : data;
    }

    public byte[] getData() {
        return data;
    }

    public NFCVErrorCode getStatus() {
        if (data.length < 2) {
            return NFCVErrorCode.ERROR_NOTAGTIMEOUT;
        }
        switch (data[0] & 0xff) {
            case 0x80:
                // Example: {0x80,0x04,0x00,0xAA,0xBB,0x00} is ANSWER_OK, while a nonzero flags
                // byte at index 2 or a nonzero last byte gives ERROR_NOTAGTIMEOUT.
                if (data.length < 6 || data[2] != 0 || data[data.length - 1] != 0) {
                    return NFCVErrorCode.ERROR_NOTAGTIMEOUT;
                }
                return NFCVErrorCode.ANSWER_OK;
            case 0x87:
                return NFCVErrorCode.ERROR_NOTAGORWAIT;
            case 0x88:
                return NFCVErrorCode.ERROR_FRAMESTART;
            case 0x83:
                return NFCVErrorCode.ERROR_PROTOCOL;
            default:
                return NFCVErrorCode.ERROR_NOTAGTIMEOUT;
        }
    }

    public boolean isOkay() {
        return getStatus() == NFCVErrorCode.ANSWER_OK;
    }

    public int getLength() {
        return data.length;
    }
}
