package com.dradelio.raapi;

/**
 * The host's module versions.
 */
public interface ApplicationVersion {

    /**
     * Returns the version bytes of the module named.
     */
    byte[] getModuleVersion(String module);
}
