/*
 * A timer task that sends "st" to an active TCP device when no message has been recorded in the
 * last 20 seconds.
 */
package com.dradelio.racom;

import java.io.IOException;
import java.util.TimerTask;

final class KeepAliveTask extends TimerTask {

    private TCPControlDeviceImpl device;

    KeepAliveTask(TCPControlDeviceImpl device) {
        this.device = device;
    }

    @Override
    public final void run() {
        if (!device.getActive()) {
            return;
        }
        // A null time means nothing has been recorded yet. Otherwise, if the last message is 25
        // seconds old, 25000 exceeds 20000 and "st" goes out.
        if (TCPControlDeviceImpl.lastMessageTime == null || System.currentTimeMillis() - 20000 > TCPControlDeviceImpl.lastMessageTime) {
            try {
                device.sendString("st", false);
            } catch (IOException ex) {
                // ignored, the next run tries again
            }
        }
    }
}
