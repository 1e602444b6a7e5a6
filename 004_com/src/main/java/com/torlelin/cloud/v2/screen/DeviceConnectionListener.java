/*
 * Callbacks reporting a device connection added or removed, keyed by DeviceKey.
 */
package com.torlelin.cloud.v2.screen;

public interface DeviceConnectionListener {

    void deviceConnectionAdded(DeviceKey deviceKey);

    void deviceConnectionRemoved(DeviceKey deviceKey);
}
