/*
 * A window's output and error writers; ConsoleIOProvider wraps the terminal's streams.
 */
package com.dradelio.raapi;

import java.io.PrintWriter;

public interface RaInputOutput {

    PrintWriter getOut();

    PrintWriter getErr();
}
