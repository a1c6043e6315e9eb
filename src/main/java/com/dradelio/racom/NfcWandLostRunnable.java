package com.dradelio.racom;

import com.dradelio.nfc.NFCVLostDevice;

import java.util.Collections;

import org.openide.util.lookup.InstanceContent;

/**
 * Runnable for a task alerting that the racom device no longer exists
 */
final class NfcWandLostRunnable implements Runnable {

    NfcWandLostRunnable(NfcWand wand) {
    }

    @Override
    public void run() {
        // Tell the lookup that the device was lost
        RacomImpl racom = (RacomImpl) RacomInterfaceLocator.getInstance();
        // Replaces the lookup contents with a lost-device marker, once the lookup can be reached.
        if (racom == null || racom.getIc() == null) {
            return;
        }
        InstanceContent ic = racom.getIc();
        ic.set(Collections.singleton(new NFCVLostDevice()), null);
    }

}
