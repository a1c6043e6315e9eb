package com.dradelio.raapi.structures;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A control device whose own firmware can be upgraded.
 */
public interface UpgradeableControlDevice {

    /**
     * The caller keeps the abort flag and may set it while the upgrade runs. Failures come back as
     * IOException.
     */
    void upgradeSelf(File file, AtomicBoolean abort) throws IOException;

    String[] getUpgradeDeviceNames();

    String[] getUpgradeSections();
}
