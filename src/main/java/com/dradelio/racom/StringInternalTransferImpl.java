/*
 * Adds EEPROM transfers to and from the communications device itself, on top of the string
 * protocol. Each transfer selects a page with EADD (cached in lastAdd) and an offset with ADD,
 * then runs a block write (BWRI) or a block read (BRE or bre), with data exchanged as hex text.
 * Subclasses supply useExtendedInternalAddress, which decides whether addresses carry a third byte
 * and a memory source selector. Writes are retried up to three times; reads parse address-prefixed
 * hex lines from the reply queue.
 */
package com.dradelio.racom;

import com.dradelio.raapi.ControlDeviceInternalTransfer;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.Racom;
import com.dradelio.util.Raw;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class StringInternalTransferImpl extends StringDeviceImpl implements ControlDeviceInternalTransfer {

    abstract boolean useExtendedInternalAddress();

    /**
     * Makes up to three attempts and checks cancel before each one. Progress advances by length
     * only after a block is confirmed, and the third IOException is rethrown. An empty line is
     * sent first without waiting for a reply.
     */
    @Override
    public void putCommsDeviceEEProm(int address, EEPROMSource source, byte[] data, int length, boolean force, AtomicBoolean cancel) throws IOException {
        sendString("", false);
        int t = 0;
        while (true) {
            try {
                if (cancel.get()) {
                    return;
                }
                putCommsDeviceEEPromInternal(source, address, data, length, force);
                Racom.currentProgress += length;
                progress.progress(Racom.currentProgress);
                return;
            } catch (IOException ex) {
                t++;
                if (t >= 3) {
                    throw ex;
                }
            }
        }
    }

    /**
     * Writes length bytes of data at address, so data must hold at least length bytes.
     */
    private void putCommsDeviceEEPromInternal(EEPROMSource source, int address, byte[] data, int length, boolean force) throws IOException {
        // lastAdd caches the page (address >> 8). EADD is resent only when the page changes.
        if (lastAdd != address >> 8) {
            // Extended addressing adds bits 16 to 23, so address 0x012345 sends 'EADD 35,1' and
            // then 'ADD 69'.
            if (useExtendedInternalAddress()) {
                if (!sendString(String.format("EADD %d,%d", (address >> 8) & 0xFF, (address >> 16) & 0xFF), true)) {
                    throw new IOException("Error communicating while uploading to CommsDevice #1");
                }
            } else {
                if (!sendString(String.format("EADD %d", (address >> 8) & 0xFF), true)) {
                    throw new IOException("Error communicating while uploading to CommsDevice #2");
                }
            }
            lastAdd = address >> 8;
        }

        if (!sendString(String.format("ADD %d", address & 0xFF), false)) {
            throw new IOException("Error communicating while uploading to CommsDevice #3");
        }

        String sourceString;
        // The source suffix exists only with extended addressing: Internal is 0, External 1 and
        // Status 2, and any other source fails.
        if (useExtendedInternalAddress() == false) {
            sourceString = "";
        } else if (source.equals(EEPROMSource.Internal)) {
            sourceString = ",0";
        } else if (source.equals(EEPROMSource.External)) {
            sourceString = ",1";
        } else if (source.equals(EEPROMSource.Status)) {
            sourceString = ",2";
        } else {
            throw new IOException("Error communicating while uploading to CommsDevice #4");
        }

        if (!sendString("BWRI 55" + sourceString, false)) {
            throw new IOException("Error communicating while uploading to CommsDevice #5");
        }

        // the device answers with the hex address followed by '>'
        boolean acknowledged = false;
        String readstr = "";
        // Skips lines of two characters or fewer and lines not ending in '>'. A prompt for another
        // address discards the page cache and aborts the attempt.
        while (acknowledged == false && ((readstr = recieveString()) != null)) {
            if (readstr.length() <= 2 || readstr.endsWith(">") == false) {
                continue;
            }
            readstr = readstr.substring(0, readstr.length() - 1);
            int ackAddress = Integer.parseInt(readstr, 16);
            if (ackAddress == address) {
                acknowledged = true;
                break;
            } else {
                // Integer.MAX_VALUE never equals a page, so the next attempt resends EADD; a CR is
                // sent before failing.
                lastAdd = Integer.MAX_VALUE;
                sendString("\r", false);
                throw new IOException("Error communicating while uploading to CommsDevice #8");
            }
        }

        // Reached when the queue goes 1250 ms without a matching prompt.
        if (acknowledged == false) {
            throw new IOException("Error communicating while uploading to bridge #6");
        }

        StringBuilder send = new StringBuilder();
        // Each byte becomes two uppercase hex digits (-1 gives FF), so the block is sent as 2 ×
        // length characters.
        for (int t = 0; t < length; t++) {
            send.append(String.format("%02X", data[t]));
        }
        String snd = send.toString();
        if (!sendString(snd, false)) {
            throw new IOException("Error communicating while uploading to bridge #7");
        }

        // wait until the whole hex string has been echoed back
        int i = 0;
        // Echoed pieces count only if they occur in the sent text. The loop ends once at most one
        // character is unaccounted for, and a 1250 ms silence fails the write.
        while (snd.length() - 1 > i) {
            if ((readstr = recieveString()) == null) {
                throw new IOException("Error communicating while uploading to bridge #9");
            }
            if (snd.contains(readstr)) {
                i += readstr.length();
            }
        }
    }

    @Override
    public byte[] readCommsDeviceEEProm(int address, EEPROMSource source, int length, AtomicBoolean cancel) throws IOException {
        // At most 64 bytes per read, matching the 128-hex-character cap on the reply below.
        if (length > 64) {
            throw new IllegalArgumentException("Length can't be longer thatn 64");
        }
        // lastAdd is set before sending and reset to -1 if the send fails, which forces EADD again
        // next time. EADD goes out as its own send; ADD and the read command follow together, each
        // ended by CR.
        if (lastAdd != address >> 8) {
            StringBuilder send = new StringBuilder();

            if (useExtendedInternalAddress()) {
                send.append(String.format("EADD %d,%d", (address >> 8) & 0xFF, (address >> 16) & 0xFF));
            } else {
                send.append(String.format("EADD %d", (address >> 8) & 0xFF));
            }

            lastAdd = address >> 8;
            send.append('\r');
            if (sendString(send.toString(), false) == false) {
                lastAdd = -1;
            }
        }

        StringBuilder send = new StringBuilder();
        send.append(String.format("ADD %d", address & 0xFF));
        send.append('\r');
        // Extended devices take a byte count and a source id, while others use a plain bre.
        if (useExtendedInternalAddress()) {
            send.append("BRE ").append(String.valueOf(length)).append(",").append(source.getSourceId());
        } else {
            send.append("bre");
        }
        send.append('\r');

        if (sendString(send.toString(), false) == false) {
            lastAdd = -1;
            return null;
        }

        boolean got = false;
        String readstr = "";
        send = new StringBuilder();
        // Skips prompts and lines not of the form 'hex address:data'. A line for another address
        // clears the page cache, but reading continues.
        while ((readstr = recieveString()) != null) {
            if (readstr.startsWith(">")) {
                continue;
            }
            if (!readstr.contains(":")) {
                continue;
            }
            String[] sp = readstr.split(":", 100);
            if (sp.length != 2) {
                continue;
            }

            int lineAddress = Integer.parseInt(sp[0], 16);
            if (lineAddress != address) {
                lastAdd = -1;
            } else {
                got = true;
                send.append(sp[1]);
            }

            if (got == true) {
                try {
                    // Gathers continuation lines until OK or 128 hex characters; a 1250 ms silence
                    // before either fails the read.
                    while (send.length() < 64 * 2 && (readstr = recieveString()) != null) {
                        if (readstr.equals("OK")) {
                            break;
                        }
                        System.out.println(readstr);
                        send.append(readstr);
                    }
                } catch (Throwable ex) {
                }
                // A timeout before OK, or hex text that is odd in length or invalid, fails the
                // whole read; 'A1B' is rejected.
                if (readstr == null || !send.toString().matches("([0-9A-Fa-f]{2})*")) {
                    throw new IOException("Error communicating while reading from CommsDevice");
                }
                byte[] ret = Raw.hexStringToByteArray(send.toString());

                // Progress advances only when a progress reporter is set.
                if (progress != null) {
                    Racom.currentProgress += ret.length;
                    progress.progress(Racom.currentProgress);
                }
                return ret;
            }
        }
        // Null means no line for this address arrived before a 1250 ms silence.
        return null;
    }
}
