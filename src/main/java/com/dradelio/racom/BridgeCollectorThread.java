/*
 * Runs on its own thread and, for each TCP control device in its private list, appends to the
 * caller-supplied shared list a bridge action that carries that device's MAC address.
 */
package com.dradelio.racom;

import com.dradelio.action.CAN_AK_WITH_ROOMCHAN;
import com.dradelio.raapi.RActionAkBridge;

import java.util.ArrayList;
import java.util.List;

public final class BridgeCollectorThread extends Thread {

    private final List devices = new ArrayList();
    private final List shared_bridges;

    BridgeCollectorThread(List shared_bridges) {
        this.shared_bridges = shared_bridges;
    }

    @Override
    public final void run() {
        // The adds happen while this thread holds the shared list's monitor, so other code that
        // synchronizes on the same list never sees a partial batch.
        synchronized (shared_bridges) {
            for (Object cd : devices) {
                if (cd instanceof TCPControlDeviceImpl) {
                    TCPControlDeviceImpl tcd = (TCPControlDeviceImpl) cd;
                    RActionAkBridge rd = new RActionAkBridge();
                    rd.setDevType(1);
                    rd.setDevSubType(2);
                    rd.setMacAddress(tcd.getMacAddress());
                    shared_bridges.add(new CAN_AK_WITH_ROOMCHAN(rd, -1, -1, -1));
                }
            }
        }
    }
}
