package com.dradelio.racom;

/**
 * Thrown whenever an IO problem occurs during a transfer
 */
public final class RacomIoException extends Exception {
    /**
     * Wraps transport failures so that callers of transceive can tell them apart from other
     * errors.
     */
    RacomIoException(String string) {
        super(string);
    }

    RacomIoException(Exception ex) {
        super(ex);
    }
}
