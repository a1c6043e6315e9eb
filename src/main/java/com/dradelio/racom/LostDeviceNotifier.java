/*
 * When run, replaces the shared lookup content of the current RacomImpl with one new
 * NFCVLostDevice object. It returns without effect if no instance or content exists.
 */
package com.dradelio.racom;

import com.dradelio.nfc.NFCVLostDevice;

import java.util.Collections;

import org.openide.util.lookup.InstanceContent;

final class LostDeviceNotifier implements Runnable {
    LostDeviceNotifier(RAMPI device) {
    }

    @Override
    public final void run() {
        RacomImpl impl;
        InstanceContent content;
        if ((impl = (RacomImpl) RacomInterfaceLocator.getInstance()) == null || (content = impl.getIc()) == null) {
            return;
        }
        content.set(Collections.singleton(new NFCVLostDevice()), null);
    }
}
