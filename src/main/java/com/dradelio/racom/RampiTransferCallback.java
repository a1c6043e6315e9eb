package com.dradelio.racom;

import com.dradelio.raapi.Racom;

import java.io.IOException;

final class RampiTransferCallback extends RacomTransferBase {

    private RAMPI rampi;

    RampiTransferCallback(RAMPI rampi) {
        this.rampi = rampi;
    }

    @Override
    public void logMessage(String message) {
        if (RAMPI.ioLog != null) {
            RAMPI.ioLog.getOut().println(message);
        }
    }

    @Override
    public void reportProgress(int currentWork) {
        Racom.currentProgress += currentWork;
        if (rampi.progress != null) {
            rampi.progress.progress(Racom.currentProgress);
        }
    }

    /**
     * Takes the shared reader lock before the transfer's own lock, in the order RAMPI's
     * transfers take them, so a poll and a transfer never wait on each other.
     */
    @Override
    byte[] sendCommand(final RacomCommand command, final byte[] args) throws RacomIoException {
        RAMPI.lockReaders.lock();
        try {
            return super.sendCommand(command, args);
        } finally {
            RAMPI.lockReaders.unlock();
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
     * @return the response data
     */
    @Override
    public byte[] transceive(byte target, byte[] data, int timeout) throws RacomIoException {
        try {
            // The shared reader lock stops a transfer from interleaving with other RAMPI reads; it
            // is taken inside try, so an exception from lock() would still call unlock.
            RAMPI.lockReaders.lock();
            // The requested timeout is ignored, and a fixed 1000 ms is always used.
            return rampi.txRx(target, data, 1000);
        } catch (IOException ex) {
            throw new RacomIoException(ex);
        } finally {
            RAMPI.lockReaders.unlock();
        }
    }

}
