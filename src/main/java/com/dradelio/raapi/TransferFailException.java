package com.dradelio.raapi;

/**
 * A transfer of a memory block failed.
 */
public class TransferFailException extends Exception {

    private final TransferLocation location;

    public TransferFailException(TransferLocation location, String message) {
        super(message);
        this.location = location;
    }

    public TransferFailException(TransferLocation location, String message, Throwable cause) {
        super(message, cause);
        this.location = location;
    }

    public TransferLocation getLocation() {
        return location;
    }
}
