/*
 * Adapts the FirmwareUploader transfer steps to a device's internal EEPROM. Blocks are written and
 * read through eepromDevice, and status text goes to the controller's progress display or to
 * standard output. Verification first restarts the controller, busy-waits for the device to leave
 * and then reappear on the HID bus, and reconnects before deferring to the superclass check. The
 * reconnected flag makes that restart happen only once per listener after a successful reconnect.
 */
package com.dradelio.racom;

import com.dradelio.raapi.TransferFailException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

final class FirmwareTransferListener extends FirmwareUploader {
   private RAMPI eepromDevice;
   private RAMPI controller;
   private boolean reconnected;

   FirmwareTransferListener(RAMPI controller, RAMPI eepromDevice) {
      this.controller = controller;
      this.eepromDevice = eepromDevice;
   }

   @Override
   public final void writeBlock(int addr, byte[] buf, int len, AtomicBoolean stop) throws TransferFailException {
      try {
         // Only the first len bytes of buf are written, starting at addr.
         this.eepromDevice.putInternalEEProm(addr, new ByteArrayInputStream(buf, 0, len));
      } catch (IOException e) {
         // The IOException becomes the cause of a TransferFailException, the only checked
         // exception this override may throw.
         throw new TransferFailException(null, null, e);
      }
   }

   @Override
   public final void reportStatus(String str) {
      // With no progress handle, messages fall back to the console.
      if (this.controller.progress == null) {
         System.out.println(str);
      } else {
         this.controller.progress.setDisplayName(str);
      }

   }

   @Override
   public final byte[] readBlock(int addr, int len, AtomicBoolean stop) throws TransferFailException {
      try {
         return this.eepromDevice.readInternalEEProm(addr, len);
      } catch (IOException e) {
         throw new TransferFailException(null, null, e);
      }
   }

   @Override
   public final boolean verifyUpload(final AtomicBoolean stop) throws IOException, TransferFailException {
      // The device is restarted once; while it is still busy only its status is read again.
      if (this.reconnected) {
         return super.verifyUpload(stop);
      }
      this.reportStatus("Resetting Device");
      this.controller.restartRampi();

      // wait until the device has disappeared from the bus
      while(!stop.get() && HidConnector.isAttached(RAMPI.getVidStatic(), RAMPI.getPidStatic())) {
         ;
      }

      // This point is also reached when stop is set, in which case the device may not have
      // actually disappeared.
      this.reportStatus("Waiting for firmware to process");

      // wait until the device shows up again
      while(!stop.get() && !HidConnector.isAttached(RAMPI.getVidStatic(), RAMPI.getPidStatic())) {
         ;
      }

      this.reportStatus("Connecting...");
      // If connecting fails, reconnected stays false, so a later call restarts the device again.
      if (!this.controller.connect()) {
         this.reportStatus("Connect Failed");
         return false;
      } else {
         // Set before the superclass check, so repeated verify calls skip the reset and wait.
         this.reconnected = true;
         return super.verifyUpload(stop);
      }
   }

   @Override
   public final void onUploadDone() {
      try {
         byte[] version = this.controller.getCommsVersion();
         // The first three bytes are joined with dots, for example bytes 1, 4, 2 give "New
         // Version: 1.4.2".
         String disp = "New Version: " + version[0] + "." + version[1] + "." + version[2];
         if (this.controller.progress == null) {
            System.out.println(disp);
         } else {
            this.controller.progress.setDisplayName(disp);
         }

         // Holds the version message on screen for 1.5 seconds before returning.
         Thread.sleep(1500L);
      } catch (InterruptedException | IOException e) {
         this.reportStatus("Error reading version");
      }

   }
}
