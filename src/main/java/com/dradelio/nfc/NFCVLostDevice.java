package com.dradelio.nfc;

/**
 * Published when the tag has left the reader's field.
 */
public class NFCVLostDevice {
}
