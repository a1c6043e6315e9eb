package com.dradelio.raapi;

/**
 * Shared state of the communications module.
 */
public class Racom {

    /**
     * Bytes transferred so far in the current operation, for progress display.
     */
    public static int currentProgress = 0;
}
