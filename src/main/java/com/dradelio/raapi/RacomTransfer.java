package com.dradelio.raapi;

import java.io.IOException;

/**
 * Chooses how a transfer to or from a device goes.
 */
public interface RacomTransfer {

    RacomTransferDetails getTransferDetails(boolean upload, RoomChannel roomChannel, TransferLocation location,
            TransferOption option, boolean ask) throws IOException;

    /**
     * Maps a transfer link to the control-device ability it needs.
     */
    ControlDeviceAbility optionToControlDeviceAbility(TransferOption option);
}
