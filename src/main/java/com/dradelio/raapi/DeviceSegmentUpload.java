/*
 * Reports segment use for each EEPROM block description, and the segment buffer size.
 */
package com.dradelio.raapi;

public interface DeviceSegmentUpload {

    int segmentUseForEEProm(String description);

    int segmentBufferSize();
}
