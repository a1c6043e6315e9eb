/*
 * Lists each control device that findControlDevices returns, with its class and availability, then
 * connects to the device whose name matches the first argument, ignoring case. After connecting,
 * it reads standard input line by line and passes each line to the callback ConsoleIOProvider last
 * stored. At end of input it disconnects and exits.
 */
package com.dradelio.example;

import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.RacomInterface;
import com.dradelio.racom.RacomInterfaceLocator;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Does the host's part: finds the control devices, connects to the one named on the command line
 * and hands each typed line to that device's window.
 */
public class ConsoleHost {

    public static void main(String[] args) throws Exception {
        RacomInterface racom = RacomInterfaceLocator.getInstance();
        List devices = racom.findControlDevices();
        System.out.println("Found " + devices.size() + " control device(s):");
        for (Object o : devices) {
            ControlDevice d = (ControlDevice) o;
            System.out.println("  " + d.getDeviceName() + " (" + d.getClass().getSimpleName() + ")"
                    + (d.isAvailable() ? "" : " unavailable"));
        }
        // With no argument, the program only lists the devices and exits with status 0.
        if (args.length == 0) {
            System.exit(0);
        }
        ControlDevice chosen = null;
        // There is no break, so if several names match, the last one wins.
        for (Object o : devices) {
            if (((ControlDevice) o).getDeviceName().equalsIgnoreCase(args[0])) {
                chosen = (ControlDevice) o;
            }
        }
        // Short-circuit evaluation means connect is never called when no name matched.
        if (chosen == null || !racom.connect(chosen)) {
            System.out.println("Could not connect to " + args[0]);
            System.exit(1);
        }
        System.out.println("Connected to " + chosen.getDeviceName() + "; type commands, end the input (Ctrl-D) to stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // The callback stays null until runOutputWindow has been called, so lines typed before
            // then are dropped.
            if (ConsoleIOProvider.typedLines != null) {
                ConsoleIOProvider.typedLines.userEnteredText(line);
            }
        }
        racom.disconnect(chosen);
        System.exit(0);
    }
}
