/*
 * Terminal RAIOProvider: every window writes to standard output and error, and the status line is
 * printed with a "Status:" prefix. runOutputWindow keeps only the latest callback, in a static
 * field that ConsoleHost reads for each typed line.
 */
package com.dradelio.example;

import com.dradelio.raapi.RAIOProvider;
import com.dradelio.raapi.RaInputOutput;
import com.dradelio.raapi.RaOutWindowCallback;
import java.io.PrintWriter;

/**
 * The host's output windows, printed to the terminal. Typed lines go to the callback of the window
 * opened last.
 */
public class ConsoleIOProvider implements RAIOProvider {

    /**
     * Volatile so that a callback stored on one thread is seen by the thread reading input; each
     * call replaces the previous callback.
     */
    static volatile RaOutWindowCallback typedLines;

    @Override
    public RaInputOutput getIO(final String name, boolean newIO) {
        return new RaInputOutput() {
            // Autoflush is on, so each println reaches the terminal at once.
            private final PrintWriter out = new PrintWriter(System.out, true);
            private final PrintWriter err = new PrintWriter(System.err, true);

            @Override
            public PrintWriter getOut() {
                return out;
            }

            @Override
            public PrintWriter getErr() {
                return err;
            }
        };
    }

    @Override
    public void openIfClosed(String name, RaInputOutput io) {
    }

    @Override
    public void runOutputWindow(RaInputOutput io, RaOutWindowCallback callback) {
        typedLines = callback;
    }

    @Override
    public void setStatusLineText(String text) {
        System.out.println("Status: " + text);
    }
}
