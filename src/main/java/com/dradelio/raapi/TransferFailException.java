package com.dradelio.raapi;

/**
 * A transfer of a memory block failed.
 */
public class TransferFailException extends Exception {

    public TransferFailException(TransferLocation location, String message) {
        super(message);
    }

    public TransferFailException(TransferLocation location, String message, Throwable cause) {
        super(message, cause);
    }
}
