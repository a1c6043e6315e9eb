/*
 * Runs on its own thread to publish a single RAction into the shared lookup content of the current
 * RacomImpl, and does nothing if no instance or content is available.
 */
package com.dradelio.racom;

import com.dradelio.action.RAction;

import java.util.Collections;

final class ActionDispatchThread extends Thread {
    private RAction action;

    ActionDispatchThread(RAMPI device, RAction action) {
        this.action = action;
    }

    @Override
    public final void run() {
        RacomImpl impl;
        if ((impl = (RacomImpl) RacomInterfaceLocator.getInstance()) != null && impl.getIc() != null) {
            // InstanceContent.set replaces everything the content held with this one action, so
            // lookup listeners see a one-element collection.
            impl.getIc().set(Collections.singleton(this.action), null);
        }
    }
}
