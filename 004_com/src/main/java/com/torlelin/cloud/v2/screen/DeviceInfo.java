/*
 * Device description message that Gson fills from JSON, with the "id" field read into uid and os
 * converted by Rest.OsTypeAdapter. Every accessor returns the parsed value as is.
 */
package com.torlelin.cloud.v2.screen;

import com.torlelin.cloud.v2.Rest;
import com.torlelin.cloud.v2.pojo.Device;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class DeviceInfo extends AbstractMessage {

  @SerializedName("id")
  private String uid;
  private String name;
  private String model;
  private String category;
  @JsonAdapter(Rest.OsTypeAdapter.class)
  private Device.OS os;
  private String osVersion;
  /**
   * Zero when the field is absent, as is reservationEnd.
   */
  private long serverTime;
  private long reservationEnd;
  /**
   * Boxed so an absent field stays null, which differs from an explicit false only inside this
   * class.
   */
  @SerializedName("supports_getalldumps")
  private Boolean getAllDumpsSupported;
  private String agentVersion;

  public String getUid() {
    return uid;
  }

  public String getName() {
    return name;
  }

  public String getModel() {
    return model;
  }

  public String getCategory() {
    return category;
  }

  public Device.OS getOs() {
    return os;
  }

  public String getOsVersion() {
    return osVersion;
  }

  public long getReservationEnd() {
    return reservationEnd;
  }
  
  public long getServerTime() {
    return serverTime;
  }
  
  public boolean isGetAllDumpsSupported() {
    // Collapses a missing flag to false, so older payloads without the field report no support.
    return getAllDumpsSupported != null && getAllDumpsSupported;
  }

  public String getAgentVersion() {
    return agentVersion;
  }

  @Override
  public String toString() {
    // getAllDumpsSupported and agentVersion are left out of this text.
    return "{uid=" + uid + ", name=" + name + ", model=" + model + ", category=" + category + ", os=" + os
        + ", osVersion=" + osVersion + ", serverTime=" + serverTime + ", reservationEnd="
        + reservationEnd + "}";
  }

}
