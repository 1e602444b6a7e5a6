/*
 * Immutable payload naming a URL to launch; Gson writes the url under "id" and the flag under
 * "stop", and the one-argument constructor sets the flag to false.
 */
package com.torlelin.cloud.v2.screen;

import com.google.gson.annotations.SerializedName;

public class LaunchUrl {
  
  @SerializedName("id")
  public final String url;
  
  @SerializedName("stop")
  public final boolean stopIfRunning;
  
  public LaunchUrl(String url) {
    this(url, false);
  }
  
  public LaunchUrl(String url, boolean stopIfRunning) {
    this.url = url;
    this.stopIfRunning = stopIfRunning;
  }

}
