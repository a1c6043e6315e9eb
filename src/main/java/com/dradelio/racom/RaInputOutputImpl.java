/*
 * Wraps the process's standard streams as an RaInputOutput; PrintWriter(OutputStream) does not
 * auto-flush, so text written to out or err stays buffered until flush is called.
 */
package com.dradelio.racom;

import com.dradelio.raapi.RaInputOutput;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;

public class RaInputOutputImpl implements RaInputOutput {

    /**
     * Protected, so a subclass can swap in other streams.
     */
    protected PrintWriter out = new PrintWriter(System.out);
    protected Reader in = new BufferedReader(new InputStreamReader(System.in));
    protected PrintWriter err = new PrintWriter(System.err);
    
    public RaInputOutputImpl() {
    }
    
    @Override
    public PrintWriter getOut() {
        return out;
    }

    public Reader getIn() {
        return in;
    }

    @Override
    public PrintWriter getErr() {
        return err;
    }
    
}
