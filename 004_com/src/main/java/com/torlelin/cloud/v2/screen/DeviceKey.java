package com.torlelin.cloud.v2.screen;

import com.torlelin.cloud.v2.pojo.Device;

import java.util.Objects;

/**
 * Identifies a device by id and uid, as Device.equals does.
 */
public class DeviceKey {
    private final int id;
    private final String uid;

    /**
     * Copies id and uid, so the key does not follow later changes to the device object.
     */
    public DeviceKey(Device device) {
        this.id = device.getId();
        this.uid = device.getUid();
    }

    @Override
    public int hashCode() {
        // hashCode and equals use the same two fields, so keys work in hash maps.
        return Objects.hash(id, uid);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DeviceKey)) {
            return false;
        }
        DeviceKey other = (DeviceKey) obj;
        return id == other.id && Objects.equals(uid, other.uid);
    }
}
