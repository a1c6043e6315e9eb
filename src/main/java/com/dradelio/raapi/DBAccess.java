package com.dradelio.raapi;

/**
 * The host's database.
 */
public interface DBAccess {

    /**
     * The current house, which carries the house id and the extended house id.
     */
    House getHouse();
}
