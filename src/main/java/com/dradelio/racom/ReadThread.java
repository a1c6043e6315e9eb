/*
 * Runs forever, waiting for a string device whose read side is valid and then reading one line
 * from it on each pass. If the read side turns invalid while the device is connected, the thread
 * fires its disconnect and forgets it. Each pass reads the volatile field again, so setDevice can
 * swap devices between passes.
 */
package com.dradelio.racom;

import java.net.SocketTimeoutException;

import org.openide.util.Exceptions;

/**
 * Polls the current string device and reads incoming lines from it.
 */
public final class ReadThread implements Runnable {
    /**
     * Set by setDevice from other threads; run works on one read of it per pass.
     */
    private volatile StringDeviceImpl device;
    protected ReadThread(StringDeviceImpl device) {
        this.device = device;
    }
    public synchronized final void setDevice(StringDeviceImpl device) {
       this.device = device;
    }

    @Override
    public final void run() {
        for(;;) {
            // Each pass takes a local copy, so a device swapped in by setDevice mid-pass does not
            // change the device this pass works on.
            StringDeviceImpl device = null;
            try {
                try {
                    for(;;) {
                        // Sleeps 250 ms while no device is set and only 1 ms otherwise, plus 250
                        // ms more whenever the read side is not valid.
                        if (this.device == null)
                            Thread.sleep(250);
                        else
                            Thread.sleep(1);
                        device = this.device;
                        if (device == null)
                            continue;
                        if (device.isReadValidCore()) {
                            break;
                        }
                        Thread.sleep(250);
                    }
                } catch (InterruptedException ex) {}
                
                // An interrupt can leave the wait loop before any validity check, so the device is
                // tested again here.
                if (device == null)
                    continue;
                if (!device.isReadValidCore()) {
                    if (device.isConnected()) {
                        device.OnDisconnect();
                        synchronized (this) {
                            // a device set meanwhile is kept
                            if (this.device == device)
                                this.device = null;
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {}
                    continue;
                }

                try {
                    // A true result from readLine adds a 250 ms pause, and a socket timeout simply
                    // starts the next pass.
                    if (device.readLine(device))
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException ex) {}
                } catch (SocketTimeoutException ex) {}
           } catch (Throwable e) {
                // Catching Throwable keeps the thread alive after any error, and the 250 ms pause
                // keeps repeated failures from spinning.
                System.err.print("Read Error: ");
                System.err.println(e.getMessage());
                try {
                     Thread.sleep(250);
                 } catch (InterruptedException ex) {
                    Exceptions.printStackTrace(ex);
                }
           }
        }
    }
}
