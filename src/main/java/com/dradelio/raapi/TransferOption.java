/*
 * Link a transfer uses, passed to RacomInterface's download and upload methods.
 */
package com.dradelio.raapi;

public enum TransferOption {
    NFC, WIRED, WIRELESS, CONTROL
}
