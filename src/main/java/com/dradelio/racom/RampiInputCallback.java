package com.dradelio.racom;

import com.dradelio.raapi.RaOutWindowCallback;

/**
 * Receives user input entered through the input line for RaOut
 */
final class RampiInputCallback extends RaOutWindowCallback {

    private RAMPI rampi;

    RampiInputCallback(RAMPI rampi) {
        this.rampi = rampi;
    }

    @Override
    public void userEnteredText(String userInput) {
        // Each line the user enters in the output window is forwarded to the RAMPI.
        rampi.handleUserInput(userInput);
    }

}
