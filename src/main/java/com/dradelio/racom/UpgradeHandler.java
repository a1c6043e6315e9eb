/*
 * Turns a firmware file in Intel HEX form into a list of data records and pushes that list to a
 * device. The records go either into internal EEPROM in 64-byte chunks or over CAN in 8-byte
 * frames. Subclasses supply the device side: progress reporting, EEPROM writes, string commands,
 * CAN messages and an error writer, and the upload methods here only call through those hooks.
 * parseFirmware runs first and its result is passed to uploadFirmware or uploadCanFirmware. Both
 * uploads poll the shared cancel flag between steps and return early when it is set. Both finish
 * by writing a 16-bit complement of the byte sum.
 */
package com.dradelio.racom;

import com.dradelio.raapi.CanType;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.Racom;
import com.dradelio.util.Raw;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.netbeans.api.progress.ProgressHandle;

public abstract class UpgradeHandler{
    public abstract ProgressHandle getProgressHandle();
    public abstract boolean sendString(String s) throws IOException;
    public abstract void writeEeprom(int address, EEPROMSource eepromSource, byte[] chunk, int chunk_length, boolean chunk_full, AtomicBoolean cancel) throws IOException;
    /**
     * Callers here treat false as "try again" and resend every 100 ms.
     */
    public abstract boolean sendMessage(int canId, int targetAddress, byte[] canData) throws IOException;
    public abstract PrintWriter getErrorWriter();
    
        /**
         * Reads the whole file and verifies line and file checksums, then locates the bootloader,
         * firmware and EEPROM regions from address gaps and returns only the records of the
         * selected region. Throws IOException on a bad checksum or when fewer than 50 records
         * remain; the reader is closed only when every check passes.
         */
        List parseFirmware(BufferedReader reader) throws IOException {
            ProgressHandle ph = getProgressHandle();
            if (null!=ph) {
                ph.start(1000);
                ph.switchToDeterminate(1000);
                ph.progress("Verifying Data");
            }
            // The region is fixed to FIRMWARE here, so only the firmware branch of the selection
            // loop can pick records.
            MemoryTarget mem = MemoryTarget.FIRMWARE;
            String line;
            Integer fileChecksum = null;
            int computedChecksum = 0;
            int segment = 0x00;
            int lineNumber = 0;
            // Boundaries are record numbers from the boundary pass, and -1 means not found yet.
            int bootloaderLineEnd = -1;
            int firmwareLineStart = -1;
            int firmwareLineEnd = -1;
            int eepromLineStart = -1;
            int address = 0;
            int max_segment = 0;
            // Called once with a fixed argument before reading; next() is then called once per
            // byte of every '$' line, in file order.
            PseudoRandom.next(-943.0f);

            List<FirmwareRecord> lines = new ArrayList();
            while ((line = reader.readLine()) != null) {
                boolean encrypted = line.startsWith("$");
                if (line.startsWith("#CS=")) {//whole-file checksum line
                    // The hex value after '#CS=' is compared with the sum of all decoded bytes
                    // after the whole file is read, so this line may appear anywhere.
                    fileChecksum = Integer.parseInt(line.substring(4), 16);
                    continue;
                }
                if (line.isEmpty()) {
                    continue;
                }
                // The first character, ':' or '$', is dropped.
                byte[] record_bytes = Raw.hexStringToByteArray(line.substring(1));
                // By Intel HEX rule, a record's bytes including its trailing checksum byte sum to
                // zero modulo 256; lineChecksum wraps as a byte, so only the low eight bits count,
                // while the file total adds unsigned values after unmasking.
                byte lineChecksum = 0;
                for (int q = 0; q < record_bytes.length; q++) {
                    if (encrypted) {
                        record_bytes[q] ^=  (int)(PseudoRandom.next() * 255.0f );
                    }
                    computedChecksum += ((record_bytes[q]) & 0xFF);
                    lineChecksum += record_bytes[q];
                }
                if (lineChecksum != (byte) 0x00) {
                    throw new IOException("Invalid line checksum");
                }
                // Bytes 1 and 2 hold the big-endian 16-bit load address, byte 0 the data length
                // and byte 3 the record type.
                address = ((record_bytes[1] & 0xFF) << 8) + (record_bytes[2] & 0xFF);
                int size = record_bytes[0];
                // Type 4 sets the upper address bits for the data records that follow; with bytes
                // 00 01 the segment becomes 1, so a later record at 0x0200 lies at full address
                // 0x10200.
                if (record_bytes[3] == 4) {//extended linear address record
                    if (record_bytes.length == 5) {
                        segment = (record_bytes[4] & 0xFF);
                    } else {
                        segment = ((record_bytes[4] & 0xFF) << 8) + (record_bytes[5] & 0xFF);
                    }
                }else if (record_bytes[3] == 2) {
                    // Types 2 and 1 are only logged, and any other type is ignored.
                    System.out.println("TYPE_SEG_ADD");
                } else if (record_bytes[3] == 1) {
                    System.out.println("TYPE_EOF");
                } else if (record_bytes[3] == 0) {//its a data record
                    // The data bytes follow the four header bytes, and the trailing checksum byte
                    // is left out.
                    byte[] data = new byte[size];
                    System.arraycopy(record_bytes, 4, data, 0, size);
                    lines.add(new FirmwareRecord(address, segment, data));
                }
            }
            if (null!=fileChecksum) {
                if (computedChecksum != fileChecksum) {
                    throw new IOException("Invalid checksum");
                }
            }
            // Second pass: walks the records in order and keeps nextAddress as the full address
            // (address plus segment shifted left 16) where a gap-free next record would start.
            // Gaps from that address set the region boundaries.
            int nextAddress = 0;
            lineNumber = 0;
            boolean firstLine = true;
            int empties = 0;
            for (FirmwareRecord record:lines){
                lineNumber++;
                //count consecutive empty (all 0xFF) records
                boolean isEmpty = true;
                for (byte b:record.data){
                    if (((b & 0xff) != 0xff)) {
                        isEmpty = false;
                        break;
                    }
                }
                // empties counts the current run of all-0xFF records, this one included.
                if (isEmpty)empties++;else empties = 0;

                // If the first record is at 0x400 or 0x800 there is no bootloader part, and the
                // firmware starts at the first record.
                if (firstLine){
                    firstLine = false;
                    if ((record.address)==0x400){
                        bootloaderLineEnd = 0;
                        firmwareLineStart = 0;
                    }else if((record.address)==0x800){
                        bootloaderLineEnd = 0;
                        firmwareLineStart = 0;
                    }
                }
                
                if ((record.address+(record.segment<<16))==nextAddress){
                    // With no gap, the bootloader ends before an empty record on a 1024-byte
                    // boundary that is at least the eleventh all-0xFF record in a row, e.g. such a
                    // record at 0x0C00.
                    if (bootloaderLineEnd==-1 && ((record.address % 1024) == 0
                            && empties>10)){
                        bootloaderLineEnd = lineNumber-1;
                        firmwareLineStart = lineNumber;
                    }
                    nextAddress += record.data.length;
                }else{
                    // On a gap, nextAddress still advances by this record's length before the
                    // cases below resynchronise it.
                    nextAddress += record.data.length;
                    // Gaps that leave nextAddress below 512 in segment 0 are tolerated by
                    // resynchronising to the end of this record.
                    if (record.segment==0 && nextAddress<512){
                        nextAddress = record.address+record.data.length;
                    } else {
                        // The first larger gap ends the bootloader at the previous record. The
                        // firmware starts here only if this record sits on a 512-byte boundary;
                        // otherwise a later gap decides.
                        if (bootloaderLineEnd==-1){
                            bootloaderLineEnd = lineNumber-1;
                            if (0==(record.address % 512)){
                                firmwareLineStart = lineNumber;
                                nextAddress = record.address + (record.segment<<16);
                            } else {
                                nextAddress = record.address + record.data.length;
                            }
                        } else if (firmwareLineStart==-1) {
                            // continue leaves nextAddress advanced by the record length only,
                            // without resynchronising to this record.
                            if ((nextAddress >1000 && nextAddress <1024) ||(nextAddress >2000 && nextAddress <2048)){
                                //gap just below a 1K/2K boundary, keep looking
                                continue;
                            }else{
                                firmwareLineStart = lineNumber-1;
                                nextAddress = record.address + record.data.length;
                            }
                        } else if (firmwareLineEnd==-1 && record.segment!=0){
                            firmwareLineEnd = lineNumber;
                            nextAddress = record.address + record.data.length;
                        } else {
                            // eepromLineStart moves to a record whose segment is above the last
                            // one stored here; max_segment holds the latest segment seen in this
                            // branch, not the highest.
                            if (max_segment < record.segment) {
                                eepromLineStart = lineNumber;
                            }
                            max_segment = record.segment;
                            nextAddress = record.address + record.data.length;
                        }
                    }
                }
                
            }
            // If the firmware starts at the first record and no end was found, the end is put past
            // the last record so that every later record qualifies.
            if (firmwareLineStart==0 && firmwareLineEnd==-1){
               firmwareLineEnd = lines.size()+10;
            }
            System.out.println("bootloaderLineEnd" + bootloaderLineEnd);
            System.out.println("firmwareLineStart" + firmwareLineStart);
            System.out.println("firmwareLineEnd" + firmwareLineEnd);
            System.out.println("eepromLineStart" + eepromLineStart);
            List newLines = new ArrayList();
            lineNumber = 0;
            // The first record is numbered 2 in this pass, one above its number in the boundary
            // pass.
            lineNumber++;
            empties = 0;
            for (FirmwareRecord record:lines){
                lineNumber++;
                if (bootloaderLineEnd>1 && MemoryTarget.BOOTLOADER.equals(mem) && lineNumber<=bootloaderLineEnd){
                    newLines.add(record);
                }else if (MemoryTarget.FIRMWARE.equals(mem) && lineNumber>firmwareLineStart && lineNumber<=firmwareLineEnd){
                    boolean isEmpty = true;
                    for (byte b:record.data){
                        if (((b & 0xff) != 0xff)) {
                            isEmpty = false;
                            break;
                        }
                    }
                    if (isEmpty)empties++;else empties = 0;
                    // Keeps the first four records of a run of all-0xFF records and drops the rest
                    // until a record with data appears; a run of six keeps four.
                    if (empties<5){
                        newLines.add(record);
                    }
                }else if (eepromLineStart !=-1 && MemoryTarget.EEPROM.equals(mem) && lineNumber>=eepromLineStart){
                    newLines.add(record);
                }
            }
            reader.close();
            // Fewer than 50 selected records is treated as a bad file.
            if (newLines.size() <50){
                throw new IOException("Firmware file too short");
            }
            if (null!=ph) {
                ph.progress("Sending Upgrade Data", 10);
            }
            return newLines;
    }


    /**
     * Packs records into 64-byte chunks and writes them to internal EEPROM from 0x4080, after
     * clearing the two chunks at 0x4000 and 0x4040. It then writes the length and checksum into
     * the chunk at 0x4040 and sends a reset string. Record lengths must fill the chunks exactly: a
     * record that would cross a 64-byte boundary throws IOException.
     */
    public final void uploadFirmware(List<FirmwareRecord> lines, AtomicBoolean cancel  )  throws IOException{
        final ProgressHandle ph = getProgressHandle();
        int firmwareChecksum = 0;
        long firmwareLength=0;

        int totalbytes = 0;

        final int SIZE = 64;
        byte[] chunk = new byte[SIZE];
        Arrays.fill(chunk, (byte)0xff);
        int chunk_length = 0;
        int initialDest = 0x4000;
        // totalbytes counts record bytes plus the two cleared chunks and is used only to size the
        // progress bar.
        for (FirmwareRecord record:lines){
            byte[] bytes = record.data;
            totalbytes+=bytes.length;
        }
        //clear the first two chunks to 0xFF
        writeEeprom(initialDest, EEPROMSource.Internal, chunk, SIZE, true, cancel);
        initialDest+=SIZE;
        totalbytes+=SIZE;
        writeEeprom(initialDest, EEPROMSource.Internal, chunk, SIZE, true, cancel);
        initialDest+=SIZE;
        totalbytes+=SIZE;
        // progressStep is a tenth of totalbytes, and the bar holds twelve steps; e.g. 10000 bytes
        // gives a step of 1000 and 12000 units, and the wait loop at the end adds two steps.
        int progressStep = (int)(totalbytes*0.1);
        if (ph!=null)ph.switchToDeterminate(progressStep*12);

        for (FirmwareRecord line: lines) {
            // Cancelling here returns before the header chunk is written, so 0x4040 stays all
            // 0xFF.
            if (cancel.get()) return;
            byte[] bytes = line.data;
            firmwareLength+=bytes.length;
            if (bytes.length+chunk_length>SIZE){
                throw new IOException("Upload buffer greater than "+SIZE);
            }
            System.arraycopy(bytes, 0, chunk, chunk_length, bytes.length);
            chunk_length+=bytes.length;
            if (chunk_length==SIZE) {
                try{
                    // A failed full-chunk write is retried once after 500 ms; a second failure
                    // propagates.
                    writeEeprom(initialDest, EEPROMSource.Internal, chunk, chunk_length, true, cancel);
                }catch (Exception ex){
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex1) {
                    }
                   writeEeprom(initialDest, EEPROMSource.Internal, chunk, chunk_length, true, cancel);
                }
                // The checksum is a running 16-bit sum of every byte written.
                for (int i2=0;i2<SIZE;i2++){
                    firmwareChecksum = (firmwareChecksum + ((chunk[i2])&0xFF))%0x10000;
                }
                initialDest+=SIZE;
                chunk_length = 0;
            }else if (chunk_length>SIZE){
                throw new IOException("ERROR PROCESSING UPLOAD!");
            }
        }
        if (ph!=null)ph.progress("Data Uploaded, Setting Flags...");
        // A partial last chunk is written with chunk_full false, and only its first chunk_length
        // bytes count towards the checksum.
        if (chunk_length>0){
            writeEeprom(initialDest, EEPROMSource.Internal, chunk, chunk_length, false, cancel);
            for (int i2=0;i2<chunk_length;i2++){
                firmwareChecksum = (firmwareChecksum + ((chunk[i2])&0xFF))%0x10000;
            }
        }

        Arrays.fill(chunk, (byte)0xff);
            
            // Two's complement of the sum in 16 bits: a sum of 0x1234 gives 0xEDCC, so sum plus
            // cs2 is 0 modulo 0x10000.
            int cs2 = (65536-firmwareChecksum)%0x10000;

            
            chunk[1]  = (byte) 0;
            // The length is stored little-endian in bytes 4 to 6 and the checksum in bytes 7 and
            // 8; e.g. 70000 bytes (0x011170) gives 0x70, 0x11, 0x01.
            chunk[4]  = (byte) (firmwareLength %0x100);
            chunk[5]  = (byte) ((firmwareLength /0x100)%0x100);
            chunk[6]  = (byte) (firmwareLength /0x10000);
            chunk[7]  = (byte) (cs2 % 0x100);
            chunk[8]  = (byte) (cs2 / 0x100);


            //length and checksum go into the second chunk
            writeEeprom(0x4040, EEPROMSource.Internal, chunk, SIZE, true, cancel);
            // The result is ignored; the adapter returns false instead of throwing when the send
            // fails.
            sendString("RESET 170");

        if (null!=ph){
            ph.progress("Data Uploaded, Processing Upgrade");
            // Twenty 650 ms ticks, about 13 seconds, advance the shared Racom.currentProgress
            // while the device processes the upgrade, and the last five ticks change the message.
            for (int i = 0;i<20;i++){
                Racom.currentProgress+=(progressStep/10);
                ph.progress(Racom.currentProgress);
                if (i>=15)ph.progress("Data Uploaded, Device Starting");
                try {
                    Thread.sleep(650);
                } catch (InterruptedException ex) {
                    getErrorWriter().println(ex);
                }
            }
        }
    }
    /**
     * Streams segment-0 record bytes to a CAN node in 8-byte frames. The order is a start frame
     * with the first address, the data frames, 0xFF padding for gaps and up to the next 256-byte
     * boundary, and a closing frame with the 16-bit checksum. Each send is retried every 100 ms
     * until it succeeds or cancel is set.
     */
    public final void uploadCanFirmware(CanType canType, List<FirmwareRecord> lines, AtomicBoolean cancel  )  throws IOException
            {
        try{
        ProgressHandle ph = getProgressHandle();
        final int canId = 0x3f0;
        int addr=-1;
        final int chunkSize = 8;
        // The node's command address is the CAN type shifted left two bits, and data go to the
        // next address; type 3 gives 12 and 13.
        int transmitAddr = canType.getType() <<2;
        int cs2 = 0;
        int byteCount = 0;
        byte[] canData = new byte[chunkSize];


        int dataAddr = transmitAddr+1;
        boolean startSent = false;
        if (cancel.get())return;
        if (null!=ph) {
            ph.progress("Sending Data...");
        }
        int rowCount = 0;
        if (null!=ph) {
            // Progress counts records, not bytes.
            ph.switchToDeterminate(lines.size());
        }
        for (FirmwareRecord flashrow:lines){
            if (cancel.get())return;
            byte[] bytes = flashrow.data;
            int lineAddress = flashrow.address;
            int lineSegment = flashrow.segment;
            if (null!=ph) {
                ph.progress(rowCount);
            }
            rowCount++;
            if (!startSent) {
                // The start frame carries the first record's address low byte, high byte and
                // segment; addr then tracks the next address the node expects.
                canData[0] = (byte)lineAddress;
                canData[1] = (byte)(lineAddress>>8);
                canData[2] = (byte)lineSegment;
                addr = lineAddress;
                canData[3] = 0;

                canData[4] = 13;
                canData[5] = 2;
                canData[6] = 0;
                canData[7] = 0;
                while(!sendMessage(canId, transmitAddr, canData)) {
                    if (cancel.get())return;
                    Thread.sleep(100);
                }
                startSent = true;
            }

            //when address not contiguous skip torwards as required; records above segment 0 are
            //not sent, so they need no padding.
            if (lineSegment==0 && addr!=lineAddress){
                System.err.println("Warning non contig");
                // A segment-0 gap is filled with 0xFF, which enters the checksum like data; e.g.
                // addr 0x100 and a record at 0x108 send one full frame of 0xFF.
                while (addr!=lineAddress){
                    cs2 = (cs2 + 255)%0x10000;
                    canData[byteCount++] = (byte)255;addr++;

                    if (byteCount<chunkSize){
                        continue;
                    }
                    while(!sendMessage(canId, dataAddr, canData))  {
                        if (cancel.get())return;
                        Thread.sleep(100);
                    }
                    System.err.print(Raw.ByteArrayTohexString(canData));
                    System.err.println("\t"+cs2+"\tX");
                    byteCount = 0;
                }
            }

            for (byte b:bytes){
                // Bytes of records outside segment 0 are neither sent nor counted in the checksum.
                if (lineSegment==0){
                    cs2 = (cs2 + (b&0xFF))%0x10000;
                    canData[byteCount++] = b;addr++;
                    // A frame goes out only when all eight bytes are filled, so a partial frame
                    // carries over into the next record.
                    if (byteCount<chunkSize){
                        continue;
                    }
                    while(!sendMessage(canId, dataAddr, canData))  {
                        if (cancel.get())return;
                        Thread.sleep(100);
                    }
                    System.err.print(Raw.ByteArrayTohexString(canData));
                    System.err.println("\t"+cs2+"\tY");
                    byteCount = 0;
                } else {
                    System.err.println("HEY");
                }
            }


        }
            // Pads up to the next multiple of 256; e.g. addr 0x1234 adds 0xCC bytes of 0xFF to
            // reach 0x1300.
            if ((addr & 0xFF)!=0){
                //pad with 0xFF up to the next 256-byte boundary
                while ((addr & 0xFF)!=0){
                    canData[byteCount++] = (byte)255;addr++;

                    cs2 = (cs2 + 255)%0x10000;
                    if (byteCount<chunkSize){
                        continue;
                    }
                    while(!sendMessage(canId, dataAddr, canData))  {
                        if (cancel.get())return;
                        Thread.sleep(100);
                    }
                    System.err.print(Raw.ByteArrayTohexString(canData));
                    System.err.println("\t"+cs2+"\tZ");
                    byteCount = 0;
                }
            }
            Thread.sleep(100);
            try {
                Thread.sleep(100);
            } catch (final InterruptedException e) {
                getErrorWriter().println(e);
            }

            canData[0] = 0;
            canData[1] = 0;
            canData[2] = 0;
            canData[3] = 0;
            canData[4] = 13;
            canData[5] = 3;
            // The closing frame carries the complement of the 16-bit sum, low byte first, so the
            // running sum plus this value is 0 modulo 65536.
            cs2 = (65536-cs2)%0x10000;
            canData[6]  = (byte) (cs2 % 0x100);
            canData[7]  = (byte) (cs2 / 0x100);

            while(!sendMessage(canId, transmitAddr, canData)) {
                if (cancel.get())return;
                Thread.sleep(100);
            }
            if (null!=ph) {
                ph.progress("Upgrade complete.");
            }
        }catch (InterruptedException ex) {
            // An interrupt during a retry sleep restores the thread's interrupt flag and surfaces
            // as an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("CAN upload interrupted", ex);
        }
    }


}
