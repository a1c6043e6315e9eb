package com.dradelio.racom;

import java.io.IOException;

final class RampiTransfer extends RacomWirelessLink {

    private RAMPI rampi;

    RampiTransfer(RAMPI rampi) {
        this.rampi = rampi;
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
    public byte[] transceive(byte target, byte[] data, int timeout) throws IOException {
        // Send the data to the RAMPI device
        try {
            // Holding the same static lock as the transfer callback keeps wireless-link and
            // callback traffic apart; the timeout argument is ignored here as well.
            RAMPI.lockReaders.lock();
            return rampi.txRx(target, data, 1000);
        } finally {
            RAMPI.lockReaders.unlock();
        }
    }

}
