/*
 * Device shortcut keys that Gson writes as brace-wrapped tokens, for example BACK as "{esc}".
 */
package com.torlelin.cloud.v2.screen;

import com.google.gson.annotations.SerializedName;

public enum Shortcut {

  @SerializedName("{home}") HOME,
  @SerializedName("{esc}") BACK,
  @SerializedName("{recent_apps}") RECENT_APPS,
  @SerializedName("{power}") POWER,
  @SerializedName("{unlock}") UNLOCK,
  @SerializedName("{change_orientation}") CHANGE_ORIENTATION

}
