/*
 * Picks the link for moving a device's data and the connected control device that serves that
 * link. getTransferDetails fills in a missing option from the device's abilities and maps the
 * option to a control device ability through optionToControlDeviceAbility. It then asks the shared
 * RacomImpl for a connected device with that ability, and returns all three together in
 * RacomTransferDetails.
 */
package com.dradelio.racom;

import com.dradelio.raapi.Ability;
import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.RacomTransfer;
import com.dradelio.raapi.RacomTransferDetails;
import com.dradelio.raapi.RoomChannel;
import com.dradelio.raapi.TransferLocation;
import com.dradelio.raapi.TransferOption;

/**
 * Chooses the link of a transfer (the given option, or the one the device's abilities call for)
 * and the connected control device that serves it.
 */
public final class RacomTransferImpl implements RacomTransfer {

    @Override
    public RacomTransferDetails getTransferDetails(boolean upload, RoomChannel roomChannel, TransferLocation location,
            TransferOption option, boolean ask) {
        // An option is inferred only for a Device that was given none. Control transfer wins over
        // every other ability. NFC is chosen only when the device has neither wired nor wireless,
        // and wired is preferred to wireless. A device with none of these keeps a null option.
        if (option == null && roomChannel instanceof Device) {
            Device d = (Device) roomChannel;
            if (d.isCapable(Ability.CONTROL_DEVICE_TRANSFER)) {
                option = TransferOption.CONTROL;
            } else if (d.isCapable(Ability.NFC) && !d.isCapable(Ability.WIRED) && !d.isCapable(Ability.WIRELESS)) {
                option = TransferOption.NFC;
            } else if (d.isCapable(Ability.WIRED)) {
                option = TransferOption.WIRED;
            } else if (d.isCapable(Ability.WIRELESS)) {
                option = TransferOption.WIRELESS;
            }
        }
        RacomImpl racom = (RacomImpl) RacomInterfaceLocator.getInstance();
        // With no option there is no ability to look up, so the details carry a null device.
        return new RacomTransferDetails(roomChannel,
                option == null ? null : racom.getCapableConnectedDevice(optionToControlDeviceAbility(option)), option);
    }

    @Override
    public ControlDeviceAbility optionToControlDeviceAbility(TransferOption option) {
        // CONTROL, and any option not listed here, maps to PRIMARY.
        switch (option) {
            case NFC:
                return ControlDeviceAbility.SEND_NFC;
            case WIRED:
                return ControlDeviceAbility.CAN_BUS;
            case WIRELESS:
                return ControlDeviceAbility.SEND_COMMAND;
            default:
                return ControlDeviceAbility.PRIMARY;
        }
    }
}
