/*
 * Stand-in for the maker's HID layer (not available): one device on the stand-in bus. It has no
 * USB access; a subclass answers the reports written to it by queueing replies.
 */
package com.dradelio.rahid;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class HidDevice {

    private final short vendorId;
    private final short productId;
    private final String product;
    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();

    public HidDevice(int vendorId, int productId, String product) {
        this.vendorId = (short) vendorId;
        this.productId = (short) productId;
        this.product = product;
    }

    public short getVendorId() {
        return vendorId;
    }

    public short getProductId() {
        return productId;
    }

    public String getProduct() {
        return product;
    }

    /**
     * A report written to the device; the plain device answers nothing.
     */
    protected void received(byte report, byte[] data) {
    }

    /**
     * Queues a reply: its command byte, then its data.
     */
    protected final void reply(int command, byte[] data) {
        byte[] r = new byte[data.length + 1];
        r[0] = (byte) command;
        System.arraycopy(data, 0, r, 1, data.length);
        replies.add(r);
    }

    final byte[] nextReply(int timeoutMillis) throws InterruptedException {
        return replies.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    final void clearReplies() {
        replies.clear();
    }
}
