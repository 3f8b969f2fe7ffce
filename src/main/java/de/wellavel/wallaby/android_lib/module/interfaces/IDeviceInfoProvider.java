package de.wellavel.wallaby.android_lib.module.interfaces;

import de.wellavel.wallaby.android_lib.json.JsonData;

/**
 * WallabyBackend looks this up to add _deviceClass and _deviceSize to scan payloads.
 */
public interface IDeviceInfoProvider {

    /**
     * Generate a string which represents the devices class.
     */
    String obtainDeviceClass();

    /**
     * Get screen size data object
     */
    JsonData obtainDeviceSize();

    /**
     * Obtain screen orientation degree
     */
    int obtainRotationDegree();

}
