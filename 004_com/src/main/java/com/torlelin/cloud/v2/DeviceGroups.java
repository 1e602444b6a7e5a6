/*
 * Wraps the device-group endpoints, building each path from DEVICE_GROUP_PATH plus group and
 * device ids and sending it through the Cloud's Rest client.
 */
package com.torlelin.cloud.v2;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.pojo.DeviceGroup;

import java.util.List;

public class DeviceGroups {
    static final String DEVICE_GROUP_PATH = "/api/v2/device-groups";

    private final Cloud cloud;

    public DeviceGroups(Cloud cloud) {
        this.cloud = cloud;
    }

    public List<DeviceGroup> getAll() {
        return cloud.getRestClient().getList(DEVICE_GROUP_PATH, DeviceGroup.class, cloud.getTimeouts().shortOperation);
    }

    public DeviceGroup get(long id) {
        return cloud.getRestClient().get(DEVICE_GROUP_PATH + "/" + id, DeviceGroup.class, cloud.getTimeouts().shortOperation);
    }

    public String removeDeviceFromGroup(Device device, DeviceGroup deviceGroup) {
        // For group 7 and device 42 the request is DELETE "/api/v2/device-groups/7/devices/42".
        // This call uses the longOperation timeout and returns the delete response string, while
        // the other calls here use shortOperation.
        return cloud.getRestClient().delete(DEVICE_GROUP_PATH + "/" + deviceGroup.getId() + "/devices/" + device.getId(), cloud.getTimeouts().longOperation);
    }

    public void assignDeviceToGroup(Device device, DeviceGroup deviceGroup) {
        cloud.getRestClient().put(null, DEVICE_GROUP_PATH + "/" + deviceGroup.getId() + "/devices/" + device.getId(), Rest.VOID_HANDLER,
                cloud.getTimeouts().shortOperation);
    }

    public void deleteDeviceGroup(DeviceGroup deviceGroup) {
        // Deletes the whole group by id; the devices themselves are not touched by this path.
        cloud.getRestClient().delete(DEVICE_GROUP_PATH + "/" + deviceGroup.getId(), cloud.getTimeouts().shortOperation);
    }
}
