/*
 * Device of the host's house, addressed by room and channel, with ability and type checks, its
 * memory blocks, structured data per block, an optional parent device and two status callbacks.
 */
package com.dradelio.raapi;

import com.dradelio.raapi.structures.RaStructure;
import java.util.List;

/**
 * A device of the host's house.
 */
public interface Device extends RoomChannel {

    boolean isCapable(Ability ability);

    /**
     * CAN.getType passes each CanType name here and takes the first match.
     */
    boolean isType(String type);

    String getDisplayType();

    List<TransferLocation> getEPROMlocs();

    TransferLocation getEPROMloc(String description);

    RaStructure getData(TransferLocation location, int index, boolean create);

    void setData(TransferLocation location, byte[] data);

    void processDataImport(TransferLocation location);

    Device getParentDevice();

    void statusUpdated(DeviceStatus status);

    void updateDeviceStatus(DeviceStatus status);
}
