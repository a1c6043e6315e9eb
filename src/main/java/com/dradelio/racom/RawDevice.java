package com.dradelio.racom;

import com.dradelio.raapi.ControlDeviceCommands;

import java.io.IOException;

/**
 * A control device that sends raw instructions with data: scenes are instruction 49 with
 * {leds, scene}, levels 52 with {control, level}.
 */
public abstract class RawDevice extends ControlDeviceImpl implements ControlDeviceCommands {

    public abstract boolean sendCommand(int room, int channel, int instruction, byte[] data, int retry) throws IOException;

    @Override
    public boolean sendCommand(int room, int channel, int command) throws IOException {
        // A bare command carries two zero data bytes, the same length that scenes and levels send.
        return sendCommand(room, channel, command, new byte[]{0, 0}, 0);
    }

    @Override
    public boolean sendScene(int room, int channel, int scene) throws IOException {
        // The scene is cast to a byte, so scene 256 goes out as 0. The first data byte is always
        // 0.
        return sendCommand(room, channel, 49, new byte[]{0, (byte) scene}, 0);
    }

    @Override
    public boolean sendLevel(int room, int channel, int level) throws IOException {
        // The level wraps the same way, so level 300 goes out as 44.
        return sendCommand(room, channel, 52, new byte[]{0, (byte) level}, 0);
    }
}
