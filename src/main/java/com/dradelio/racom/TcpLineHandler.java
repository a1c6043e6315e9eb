/*
 * Takes each decoded text frame, strips CR and LF, echoes it to the error log and offers it to the
 * device; lines the device does not handle go into its reda queue.
 */
package com.dradelio.racom;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.openide.util.Exceptions;

public final class TcpLineHandler extends SimpleChannelInboundHandler {
    private final TCPControlDeviceImpl device;

    public TcpLineHandler(TCPControlDeviceImpl device) {
        this.device = device;
    }
    
    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable t)
    {
        Exceptions.printStackTrace(t);
        // Closes the channel after printing the trace, which ends the connection.
        ctx.close();
    }    
    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, final Object msg) throws Exception
    {
        // The cast holds because a StringDecoder comes before this handler; frames keep their
        // delimiters, which is why CR and LF are stripped here.
        final String payload = ((String)msg).replaceAll("\r|\n", "");
        StringDeviceImpl.ioLog.getErr().println(payload);
        if (!device.handlerecievedata(payload)) {
            // Keeps at least one slot free: a queue of capacity 10 holding 9 lines has 1 free, so
            // the oldest line is removed and the queue stays at 9.
            if (device.reda.remainingCapacity() < 2)
                device.reda.remove();
            device.reda.add(payload);
        }
    }    
    
}
