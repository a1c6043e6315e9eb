/*
 * Adapts the generic firmware upload to the NFC wand: block writes go to the writer wand's NFC
 * EEPROM and block reads come from the reader wand's EEPROM, so the inherited upload loop can
 * drive both.
 */
package com.dradelio.racom;

import com.dradelio.raapi.TransferFailException;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Firmware uploader implementation for use with the NFC Wand
 */
final class NfcWandFirmwareUploader extends FirmwareUploader {

    private NfcWand writer;
    private NfcWand reader;

    NfcWandFirmwareUploader(NfcWand writer, NfcWand reader) {
        this.writer = writer;
        this.reader = reader;
    }

    @Override
    public void writeBlock(int address, byte[] data, int length, AtomicBoolean cancel)
            throws TransferFailException {
        // The length argument is not used; the whole data array is written.
        this.writer.putNfcEeprom(address, data, data.length, cancel);
    }

    @Override
    public void reportStatus(String status) {
        // The status text passed in is not shown; both branches display the fixed text "Uploading
        // Data."
        if (writer.progress == null) {
            System.out.println("Uploading Data.");
        } else {
            writer.progress.setDisplayName("Uploading Data.");
        }
    }

    @Override
    public byte[] readBlock(int address, int size, AtomicBoolean cancel) throws TransferFailException {
        return reader.readNfcEeprom(address, size, cancel);
    }

    @Override
    public void onUploadDone() {
    }

}
