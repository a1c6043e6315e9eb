package com.dradelio.racom;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * Opens a new TCP connection on port 9761 to device.address. The pipeline handler is built for
 * handlerDevice, which may be a different device from the one that holds the channel.
 */
final class ReconnectTask implements Runnable {

    private TCPControlDeviceImpl device;
    private TCPControlDeviceImpl handlerDevice;

    ReconnectTask(TCPControlDeviceImpl device, TCPControlDeviceImpl handlerDevice) {
        this.device = device;
        this.handlerDevice = handlerDevice;
    }

    @Override
    public final void run() {
        try {
            Bootstrap b = new Bootstrap();
            b.group(device.group)
                    .channel(NioSocketChannel.class)
                    .handler(new TcpPipelineInitializer(handlerDevice));
            device.channel = b.connect(device.address, 9761).sync().channel();
            device.channel.closeFuture().addListener(new ConnectionClosedListener(device));
            // An interrupted connect marks the device disconnected. Other connect failures are not
            // caught here and reach the executor.
            device.setConnected(device.channel != null);
        } catch (InterruptedException ex) {
            device.setConnected(false);
            StringDeviceImpl.ioLog.getErr().println("Failed to reconnect");
        }
    }
}
