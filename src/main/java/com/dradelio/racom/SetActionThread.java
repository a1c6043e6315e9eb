/*
 * On its own thread, passes its one stored action to the interface controller of the located
 * RacomImpl instance, with null as the second argument.
 */
package com.dradelio.racom;

import com.dradelio.action.RAction;

import java.util.Collections;

final class SetActionThread extends Thread {

    private RAction action;

    SetActionThread(TCPControlDeviceImpl device, RAction action) {
        this.action = action;
    }

    @Override
    public final void run() {
        RacomImpl ri = (RacomImpl) RacomInterfaceLocator.getInstance();
        ri.getIc().set(Collections.singleton(action), null);
    }
}
