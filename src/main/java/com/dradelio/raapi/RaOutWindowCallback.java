package com.dradelio.raapi;

/**
 * Receives the lines typed in an output window.
 */
public abstract class RaOutWindowCallback {

    /**
     * Called once per typed line, without the line end, since ConsoleHost passes readLine results.
     */
    public abstract void userEnteredText(String text);
}
