/*
 * Immutable triple naming the device addressed, the control device that carries a transfer and the
 * link option chosen, as returned by RacomTransfer.getTransferDetails.
 */
package com.dradelio.raapi;

/**
 * The device, the link and the control device of one transfer.
 */
public class RacomTransferDetails {

    private final RoomChannel roomChannel;
    private final ControlDevice currentDevice;
    private final TransferOption transferOption;

    /**
     * Stores the references as given, without checking any argument.
     */
    public RacomTransferDetails(RoomChannel roomChannel, ControlDevice currentDevice, TransferOption transferOption) {
        this.roomChannel = roomChannel;
        this.currentDevice = currentDevice;
        this.transferOption = transferOption;
    }

    public RoomChannel getRoomChannel() {
        return roomChannel;
    }

    public ControlDevice getCurrentDevice() {
        return currentDevice;
    }

    public TransferOption getTransferOption() {
        return transferOption;
    }
}
