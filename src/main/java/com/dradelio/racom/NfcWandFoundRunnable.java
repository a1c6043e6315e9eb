/*
 * Publishes a newly found NFC tag inventory into the Racom lookup so that listeners can see it.
 * When the Racom instance or its InstanceContent is missing, it only prints the UID.
 */
package com.dradelio.racom;

import com.dradelio.nfc.NFCVInventory;

import java.util.Collections;

import org.openide.util.lookup.InstanceContent;

/**
 * The runnable for running the process which informs the lookup table of a
 * device hotplug
 */
final class NfcWandFoundRunnable implements Runnable {

    private NFCVInventory uid;

    NfcWandFoundRunnable(NfcWand wand, NFCVInventory uid) {
        this.uid = uid;
    }

    @Override
    public void run() {

        RacomImpl r = (RacomImpl) RacomInterfaceLocator.getInstance();
        if (r == null) {
            System.out.println("RACOM null Found UID: " + uid.getUid());
            return;
        }
        InstanceContent ic = r.getIc();
        if (ic == null) {
            System.out.println("RACOM Ic null Found UID: " + uid.getUid());
            return;
        }
        // set replaces all lookup content with just this inventory and drops any earlier entry.
        ic.set(Collections.singleton(uid), null);

    }

}
