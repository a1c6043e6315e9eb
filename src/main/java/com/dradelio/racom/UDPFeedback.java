/*
 * Turns one status message into readable text of the form "Room R Channel C - action", or returns
 * null for command codes 36 and 250. Bytes 2 to 5 give the room, channel and command. Up to five
 * further bytes are read as parameters, and their meaning depends on the command.
 */
package com.dradelio.racom;

import com.dradelio.raapi.LevelString;

public class UDPFeedback {

    public static String handleStatus(byte[] msg, int length) {
        int channel;
        int command;

        int door;
        int ad1;
        int ad2;
        int ad3;
        int ad4;

        StringBuilder report = new StringBuilder();
        // The room number has ten bits, with the low two bits of byte 2 as its high part. For
        // example, bytes 0x01 and 0x2C give 256 + 44 = 300.
        int roomno = ((msg[2] & 0x03) << 8) + (msg[3] & 0xFF);
        channel = msg[4] & 0xFF;
        command = msg[5] & 0xFF;
        // Parameter bytes 6 to 10 that lie past the end of the array read as -1 instead of
        // throwing.
        door = msg.length > 6 ? msg[6] & 0xFF : -1;
        ad1 = msg.length > 7 ? msg[7] & 0xFF : -1;
        ad2 = msg.length > 8 ? msg[8] & 0xFF : -1;
        ad3 = msg.length > 9 ? msg[9] & 0xFF : -1;
        ad4 = msg.length > 10 ? msg[10] & 0xFF : -1;

        report.append(String.format("Room %d Channel %d - ", roomno, channel));
        switch (command) {
            case 2: //fade down
            case 1: //fade up
            case 50:
                // Codes 1 and 2 set the direction themselves, with 1 shown as Up and 2 as Down.
                // Code 50 takes the direction from the low bit of byte 6.
                if (command == 1) {
                    door = 0;
                } else if (command == 2) {
                    door = 1;
                }
                report.append("Fade ").append((door & 1) == 1 ? "Down" : "Up");
                break;
            case 15:
                report.append("Stop");
                break;
            case 0:
                report.append("Off");
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                // Codes 3 to 6 are shown as LScene 1 to 4.
                report.append("LScene ").append(command - 2);
                break;
            case 7:
                report.append("Program Mode");
                break;
            case 8:
                report.append("Ident");
                break;
            case 11:
                // The address is 24 bits from bytes 6, 7 and 8, low byte first, so 0x10, 0x02 and
                // 0x00 give 528. The data byte is shown as two hex digits.
                report.append("Write address ").append(door + (ad1 << 8) + (ad2 << 16)).append(" data ").append(String.format("%02X", ad3));
                break;
            case 12:
                // Code 12 carries its level in byte 6, which is copied into ad1 before falling
                // through to the code 52 formatting.
                ad1 = door;
            case 52:
                report.append(LevelString.intAsString(ad1));
                break;
            case 13:
                report.append("Store");
                break;
            case 48:
                //door = macro action, msg[7] = macro number
                command = msg[7] & 0xFF;
                String value;
                switch (door) {
                    case 0:
                        value = "Stop";
                        break;
                    case 1:
                        value = "Start";
                        break;
                    case 2:
                        value = "Pause";
                        break;
                    case 3:
                        value = "Continue";
                        break;
                    default:
                        value = "Unknown " + door;
                        break;
                }
                report.append("Macro ").append(command + 1).append(" ").append(value);
                break;
            case 42:
                report.append("Map Control ");
                // A set top bit in byte 6 (values 128 to 255) selects Map All. A missing byte
                // reads -1, which shifts to -1 rather than 1 and so shows Disable.
                if ((door >> 7) == 1) {
                    report.append("Map All ");
                } else if (door == 1) {
                    report.append("Enable ");
                } else {
                    report.append("Disable ");
                }
                // Both numbers are shown one-based, so bytes 0 and 4 print as 1->5.
                report.append(ad1 + 1).append("->").append(ad2 + 1);
                break;
            case 44:
                report.append("Macro Control ");
                if (door == 1) {
                    report.append("Enable ");
                } else {
                    report.append("Disable ");
                }
                report.append(ad1 + 1).append(",").append(ad2 + 1).append("->").append(ad3 + 1).append(",").append(ad4 + 1).append(" = ").append(door);
                break;
            case 46:
                report.append("Event Control ");
                if (door == 1) {
                    report.append("Enable ");
                } else {
                    report.append("Disable ");
                }
                report.append(ad1 + 1).append("->").append(ad2 + 1);
                break;
            case 49:
                report.append("Scene ").append(ad1);
                break;
            case 51:
                report.append("Toggle ");

                // A set bit 7 in byte 6 shows a level, otherwise bit 6 (values 64 to 127) shows
                // Fade, and otherwise a scene number is shown. The low bit of byte 8 picks On or
                // Off.
                if ((door >> 7) == 1) {
                    report.append(LevelString.intAsString(ad1));
                } else if ((door >> 6) == 1) {
                    report.append("Fade ");
                } else {
                    report.append("Scene ");
                    report.append(ad1);
                }
                if ((ad2 & 1) == 1) {
                    report.append(" On ");
                } else {
                    report.append(" Off ");
                }
                break;
            case 250:
                return null;
            case 251://device discovery
                report.append("Rasoft Wired Device Discovery");
                break;
            case 253://device discovery
                report.append("Wired Device Discovery");
                break;
            case 36:
                return null;
            default:
                // No space separates the word and the code, so code 99 prints as "Unknown99".
                report.append("Unknown").append(command);
        }
        return report.toString();
    }
}
