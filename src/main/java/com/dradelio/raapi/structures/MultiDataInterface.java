package com.dradelio.raapi.structures;

/**
 * A structure of which only one byte counts while it is inactive.
 */
public interface MultiDataInterface {

    boolean isActive();

    int getActiveByte();
}
