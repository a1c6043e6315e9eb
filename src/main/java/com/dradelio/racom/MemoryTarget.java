package com.dradelio.racom;

/**
 * Memory target specifier
 */
public enum MemoryTarget {

    /**
     * Selects which memory region an operation is aimed at.
     */
    BOOTLOADER,
    FIRMWARE,
    EEPROM

}
