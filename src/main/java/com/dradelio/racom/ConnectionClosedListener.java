/*
 * Forwards completion of a Netty channel's close future to the TCP device's connectionClosed
 * handler, which runs once the connection ends.
 */
package com.dradelio.racom;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

final class ConnectionClosedListener implements ChannelFutureListener {

    private TCPControlDeviceImpl device;

    ConnectionClosedListener(TCPControlDeviceImpl device) {
        this.device = device;
    }

    @Override
    public final void operationComplete(ChannelFuture future) throws Exception {
        device.connectionClosed(future);
    }
}
