package com.dradelio.racom;

import com.dradelio.raapi.Racom;

import java.io.IOException;

final class NfcWandTransferCallback extends RacomTransferBase {

    private NfcWand nfcWand;

    NfcWandTransferCallback(NfcWand nfcWand) {
        this.nfcWand = nfcWand;
    }

    @Override
    public void logMessage(String message) {
        if (nfcWand.ioLog != null) {
            nfcWand.ioLog.getOut().println(message);
        }
    }

    @Override
    public void reportProgress(int currentWork) {
        Racom.currentProgress += currentWork;
        if (nfcWand.progress != null) {
            nfcWand.progress.progress(Racom.currentProgress);
        }
    }

    /**
     * This needs to return the response immediately. This function is called
     * from a worker thread specifically for transfer operations
     *
     * @param target command byte
     * @param data data to send
     * @param timeout requested timeout
     *
     * @return the command byte followed by the response data, or null
     */
    @Override
    public byte[] transceive(byte target, byte[] data, int timeout) throws RacomIoException {
        try {
            if (!HidConnector.isOpen()) {
                return null;
            }
            HidResponse r;
            // The requested timeout is ignored, and a fixed 1000 ms is always used.
            if ((r = nfcWand.hidTalk.sendAndRead(target, data, 1000)) == null) {
                return null;
            }
            // A reply with no payload is treated as no reply at all.
            if (r.length == 0) {
                return null;
            }
            // The result is the command byte followed by the payload. For example, a 3-byte
            // payload gives a 4-byte array.
            byte[] reply = new byte[r.length + 1];
            reply[0] = r.command;
            System.arraycopy(
                    r.data,
                    0,
                    reply,
                    1,
                    r.length);
            return reply;
        } catch (IOException ex) {
            throw new RacomIoException(ex);
        }
    }
    
}
