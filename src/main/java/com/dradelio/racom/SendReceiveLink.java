/*
 * Adapts the NFC command base to the reader: each tag request is sent as the argument bytes of a
 * SENDRECV command through the owning transfer object's sendCommand.
 */
package com.dradelio.racom;

import com.dradelio.nfcprotocol.NfcCommandBase;

final class SendReceiveLink extends NfcCommandBase
{

    private RacomTransferBase transfer;
    
    SendReceiveLink(RacomTransferBase _transfer)
    {
        super();
        this.transfer = _transfer;
    }
    
    @Override
    public final byte[] transceive(final byte[] request) throws RacomIoException
    {
        return this.transfer.sendCommand(RacomCommand.SENDRECV, request);
    }
}
