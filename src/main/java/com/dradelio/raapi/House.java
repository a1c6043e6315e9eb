/*
 * The house's identifiers, returned as boxed Integer values.
 */
package com.dradelio.raapi;

public interface House {

    Integer getHouseId();

    Integer getExtendedHouseId();
}
