/*
 * TransferLocation for a block of count structures of one RaStructure class at a fixed address,
 * using the Internal source by default. The constructor measures one structure by creating an
 * instance, so the class needs an accessible no-argument constructor.
 */
package com.dradelio.raapi;

import com.dradelio.raapi.structures.RaStructure;

/**
 * A memory block holding count structures of the data class; the length is that of one structure.
 */
public class EEPROMloc implements TransferLocation {

    private final int address;
    private final String description;
    private final Class dataClass;
    private final int count;
    private final int length;
    private EEPROMSource source = EEPROMSource.Internal;

    public EEPROMloc(int address, String description, Class dataClass, int count) {
        this.address = address;
        this.description = description;
        this.dataClass = dataClass;
        this.count = count;
        try {
            // A class that is not an RaStructure fails here with ClassCastException, which the
            // catch below does not convert.
            this.length = ((RaStructure) dataClass.getDeclaredConstructor().newInstance()).getData().length;
        } catch (ReflectiveOperationException ex) {
            // Reflection failures, such as a missing no-argument constructor or a constructor that
            // throws, become IllegalArgumentException naming the class.
            throw new IllegalArgumentException(dataClass.getName(), ex);
        }
    }

    @Override
    public int getAddress() {
        return address;
    }

    @Override
    public Integer getLength() {
        return length;
    }

    @Override
    public Integer getCount() {
        return count;
    }

    @Override
    public EEPROMSource getSource() {
        return source;
    }

    /**
     * Source is the only mutable field; address, class, count and length are fixed at
     * construction.
     */
    public void setSource(EEPROMSource source) {
        this.source = source;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Class getDataClass() {
        return dataClass;
    }

    public boolean isDownloadRequired() {
        return true;
    }
}
