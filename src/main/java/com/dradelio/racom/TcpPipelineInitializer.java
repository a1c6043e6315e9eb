/*
 * Builds each new channel's pipeline: incoming bytes are split into frames on CRLF, LF or the byte
 * 0x3E and decoded to strings before TcpLineHandler sees them, and a string encoder handles
 * writes.
 */
package com.dradelio.racom;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

final class TcpPipelineInitializer extends ChannelInitializer {
    
    private final TcpLineHandler lineHandler;
    /**
     * The codecs are static and so shared by every pipeline; likewise one line handler is reused
     * for every channel this initializer sets up.
     */
    private static final StringDecoder decoder = new StringDecoder();
    private static final StringEncoder encoder = new StringEncoder();
    
    public TcpPipelineInitializer(TCPControlDeviceImpl device) {
        this.lineHandler = new TcpLineHandler(device);
    }
    
    @Override
    public void initChannel(final Channel ch) throws Exception {
        final ChannelPipeline p = ch.pipeline();
        final ByteBuf[] delimiters = new ByteBuf[] {
        Unpooled.wrappedBuffer(new byte[] { (byte) 0xD, (byte) 0xA }),
        Unpooled.wrappedBuffer(new byte[] { (byte)0xA }),
        Unpooled.wrappedBuffer(new byte[] { (byte)0x3E })};
        // Frames are capped at 8192 bytes and keep their delimiter.
        p.addLast(new DelimiterBasedFrameDecoder(8192, false, delimiters));
        p.addLast(decoder);
        p.addLast(encoder);
        p.addLast(lineHandler);
    }
}
