/*
 * Message reporting whether a device went online or offline, read from the JSON field "content"
 * whose strings "online" and "offline" map to the two Status constants.
 */
package com.torlelin.cloud.v2.screen;

import com.google.gson.annotations.SerializedName;

public class DeviceStatusNotification extends AbstractMessage {
  
  public enum Status {
    @SerializedName("online") ONLINE,
    @SerializedName("offline") OFFLINE
  }
  
  @SerializedName("content")
  private Status status;

  public Status getStatus() {
    return status;
  }

  @Override
  public String toString() {
    return "DeviceStatusNotification [status=" + status + "]";
  }

}
