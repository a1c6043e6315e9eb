/*
 * getIO returns a window's writers, runOutputWindow attaches the callback for typed lines, and
 * setStatusLineText shows one status line.
 */
package com.dradelio.raapi;

/**
 * The host's output windows.
 */
public interface RAIOProvider {

    RaInputOutput getIO(String name, boolean newIO);

    void openIfClosed(String name, RaInputOutput io);

    void runOutputWindow(RaInputOutput io, RaOutWindowCallback callback);

    void setStatusLineText(String text);
}
