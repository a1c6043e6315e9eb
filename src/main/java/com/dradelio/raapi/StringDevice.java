/*
 * Something that can send a text string, reporting success as a boolean.
 */
package com.dradelio.raapi;

import java.io.IOException;

public interface StringDevice {

    boolean sendString(String s) throws IOException;
}
