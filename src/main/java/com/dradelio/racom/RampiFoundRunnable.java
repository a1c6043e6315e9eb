/*
 * Publishes a tag inventory found through the RAMPI into the Racom lookup. When the Racom instance
 * or its InstanceContent is missing, it only prints the UID.
 */
package com.dradelio.racom;

import com.dradelio.nfc.NFCVInventory;

import java.util.Collections;

import org.openide.util.lookup.InstanceContent;

/**
 * Informs the lookup table of a device found through the RAMPI
 */
final class RampiFoundRunnable implements Runnable {

    private NFCVInventory uid;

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
        // Replaces all lookup content with this one inventory.
        ic.set(Collections.singleton(uid), null);
    }

    RampiFoundRunnable(RAMPI rampi, NFCVInventory uid) {
        this.uid = uid;
    }

}
