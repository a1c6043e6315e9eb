/*
 * An ActionStructure whose action start is fixed at 1 for every call.
 */
package com.dradelio.racom;

import com.dradelio.raapi.structures.ActionStructure;

final class FixedStartActionStructure extends ActionStructure {
    @Override
    public final int getActionStart() {
        return 1;
    }
}
