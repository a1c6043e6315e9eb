package com.dradelio.raapi;

/**
 * A block of a device's memory.
 */
public interface TransferLocation {

    int getAddress();

    /**
     * Length of one structure, and count of structures, as EEPROMloc builds them.
     */
    Integer getLength();

    Integer getCount();

    EEPROMSource getSource();

    String getDescription();

    Class getDataClass();
}
