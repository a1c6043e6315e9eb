/*
 * When run, hands the global Racom.currentProgress value to the UDP device's progress listener.
 */
package com.dradelio.racom;

import com.dradelio.raapi.Racom;

final class ProgressUpdater implements Runnable {

    private UDPDevice device;

    ProgressUpdater(UDPDevice device) {
        this.device = device;
    }

    @Override
    public final void run() {
            device.progress.progress(Racom.currentProgress);
    }
}
