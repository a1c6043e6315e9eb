package com.dradelio.racom;

import com.dradelio.nfc.NFCVErrorCode;
import com.dradelio.nfc.NFCVInventory;

import java.util.TimerTask;

/**
 * Task that will cause the Wand to notify the controller of an NFC tag in range
 * The code contained in the TimerTask is what the Wand runs to poll the NFC
 * tags in range.
 */
final class NfcWandPollTask extends TimerTask {

    private NfcWand wand;
    private final NfcWand nfcCallback;

    NfcWandPollTask(NfcWand wand, NfcWand nfcCallback) {
        this.wand = wand;
        this.nfcCallback = nfcCallback;
    }

    @Override
    public void run() {
        try {
            // A null inventory means nothing was read this tick, so the current tag state is left
            // unchanged.
            NFCVInventory uid = nfcCallback.racomNfc.link.inventory();

            if (uid == null) {
                return;
            }
            NFCVErrorCode errcode = uid.getStatus();
            if (!errcode.equals(NFCVErrorCode.ANSWER_OK)) {
                // A tag is reported lost only once: the report happens while a UID is current, and
                // that UID is then cleared.
                if (errcode.equals(NFCVErrorCode.ERROR_NOTAGORWAIT)) {
                    if (wand.getCurrentUid() != null) {
                        wand.ioLog.getErr().println(errcode.getDescription());
                        RacomTransferBase.setNfcUid(null);
                        wand.lostUid();
                    }
                } else if (errcode.equals(NFCVErrorCode.ERROR_PROTOCOL)) {
                    // On a protocol error the protocol is selected again so that the next poll can
                    // succeed.
                    wand.racomNfc.selectProtocol();
                }
                return;
            }

            // No need to tell the software about devices the software doesn't
            // support

            if (uid.getDsfid() != 0xFF) {
                return;
            }
            // Only tags with 15 bytes of data are accepted
            if (uid.getData().length != 15) {
                return;
            }
            // foundUid fires only when the UID changes, so a tag left in range does not repeat the
            // notification.
            if (!uid.getUid().equals(wand.getCurrentUid())) {
                wand.ioLog.getOut().println("Found Device: " + uid.getUid());
                nfcCallback.foundUid(uid);
            }

            RacomTransferBase.setNfcUid(uid.getUid());
        } catch (RacomIoException ex) {
            // A transport failure disconnects the wand; any other error is only logged and polling
            // continues.
            wand.disconnect();
        } catch (Exception ex) {
            wand.ioLog.getErr().println(ex);
        }
    }

}
