/*
 * Command codes, each sent as the first byte of a request frame built by sendCommand.
 */
package com.dradelio.racom;

enum RacomCommand
{
    IDN(1),
    PROTOCOL_SELECT(2),
    SENDRECV(4),
    IDLE(7),
    RD_REG(8),
    WR_REG(9),
    BAUD_RATE(10),
    ECHO(85);
        
    final int code;
    
    private RacomCommand(final int _code)
    {
        this.code = _code;
    }
}
