/*
 * Stand-in for the RAMPI (a USB radio/NFC interface): report 1 its NFC reader, report 2 its radio
 * (status, frames to send, house id, restart), report 3 its internal EEPROM (write, read,
 * version). A restart takes it off the bus and brings it back; an image written since the last
 * restart is then taken: the status block at 0x10 reports FLASHOK and the revision goes up.
 */
package com.dradelio.standin;

import com.dradelio.rahid.HidDevice;
import com.dradelio.rahid.RaHid;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RampiStandIn extends HidDevice {

    public final NfcReader nfc = new NfcReader();
    public final byte[] eeprom = new byte[0x10000];
    public final byte[] version = {1, 0, 5};
    /** Radio frames sent: room, channel, instruction, data, sub-data. */
    public final List<int[]> frames = new CopyOnWriteArrayList<>();
    public int house;
    public int unit;
    public int restarts;
    private int txCount;
    private byte[] word;
    private boolean imageWritten;

    public RampiStandIn() {
        super(0x04D8, 0xF30D, "RAMPI");
        System.arraycopy(new byte[]{10, 1, 1, 0, 5, 1, 0, 5}, 0, eeprom, 0x20, 8);
    }

    /** A radio word heard from room/channel: payload is the command, then its data. */
    public synchronized void hear(int room, int channel, byte... payload) {
        word = new byte[6 + payload.length];
        word[1] = (byte) room;
        word[2] = (byte) (room >> 8);
        word[3] = (byte) channel;
        word[4] = (byte) payload.length;
        System.arraycopy(payload, 0, word, 5, payload.length);
    }

    @Override
    protected synchronized void received(byte report, byte[] d) {
        switch (report) {
            case 1:
                reply(7, nfc.command(d));
                break;
            case 2:
                radio(d);
                break;
            case 3:
                eeprom(d);
                break;
            default:
        }
    }

    private void radio(byte[] d) {
        switch (d[0]) {
            case 0: // status: header, tx count, new word, room (2), channel, payload length, payload
                byte[] status = new byte[8 + (word == null ? 0 : word.length)];
                status[1] = (byte) txCount;
                if (word != null) {
                    status[2] = 1;
                    System.arraycopy(word, 1, status, 3, word.length - 1);
                    word = null;
                }
                txCount = Math.max(0, txCount - 1);
                reply(8, status);
                break;
            case 1: // frame to send: room, channel, instruction, data, sub-data, retries
                frames.add(new int[]{d[1] & 0xff, d[2] & 0xff, d[3] & 0xff, d[4] & 0xff, d[5] & 0xff});
                txCount = 1;
                reply(7, new byte[]{1});
                break;
            case 2: // house id
                house = d[6];
                unit = d[7];
                reply(8, new byte[]{3, 0, 0, 0, 0, 0, d[6], d[7]});
                break;
            case (byte) 0xFE: // restart: leaves the bus and comes back
                restarts++;
                RaHid.getManager().detach(this);
                if (imageWritten) {
                    eeprom[0x10] = 0;
                    eeprom[0x11] = 1;
                    version[2]++;
                    imageWritten = false;
                }
                new Thread(() -> {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ex) {
                        return;
                    }
                    RaHid.getManager().attach(this);
                }).start();
                break;
            default:
        }
    }

    private void eeprom(byte[] d) {
        int address = d.length > 2 ? (d[1] & 0xff) | (d[2] & 0xff) << 8 : 0;
        switch (d[0]) {
            case 2: // write: address, length, data
                System.arraycopy(d, 4, eeprom, address, d[3] & 0xff);
                imageWritten |= address >= 0x40;
                reply(9, new byte[]{2, d[1], d[2], d[3]});
                break;
            case 3: // read: address, length
                byte[] r = new byte[4 + (d[3] & 0xff)];
                System.arraycopy(d, 0, r, 0, 4);
                System.arraycopy(eeprom, address, r, 4, d[3] & 0xff);
                reply(9, r);
                break;
            case 5: // version
                reply(9, new byte[]{5, 0, 0, version[0], version[1], version[2]});
                break;
            default:
        }
    }
}
