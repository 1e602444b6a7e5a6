/*
 * Immutable value object describing where a UI dump came from: the device OS, model and serial
 * number, the agent version and a long timestamp. All fields are final and set once by the
 * constructor, then read through getters. Gson reads and writes the object under the short JSON
 * keys given in its @SerializedName annotations.
 */
package com.torlelin.cloud.v2.dump;

import com.torlelin.cloud.v2.pojo.Device;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DumpMetadata implements Serializable {

    @SerializedName("os")
    private final Device.OS osType;
    @SerializedName("model")
    private final String deviceModel;
    @SerializedName("uid")
    private final String deviceSerialNumber;
    @SerializedName("agentV")
    private final String agentVersion;
    @SerializedName("ts")
    private final long timestamp;

    public DumpMetadata(
            Device.OS osType,
            String deviceModel,
            String deviceSerialNumber,
            String agentVersion,
            long timestamp) {
        this.osType = osType;
        this.deviceModel = deviceModel;
        this.deviceSerialNumber = deviceSerialNumber;
        this.agentVersion = agentVersion;
        this.timestamp = timestamp;
    }

    public Device.OS getOsType() {
        return osType;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
