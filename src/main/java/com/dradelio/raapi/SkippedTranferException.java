/*
 * Checked exception for a transfer that was skipped rather than failed.
 */
package com.dradelio.raapi;

public class SkippedTranferException extends Exception {

    public SkippedTranferException(String message) {
        super(message);
    }
}
