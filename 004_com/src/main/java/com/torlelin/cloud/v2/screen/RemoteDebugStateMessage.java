/*
 * Message carrying a single active flag under type id "remoteDebugState"; an absent field reads as
 * false.
 */
package com.torlelin.cloud.v2.screen;

public class RemoteDebugStateMessage extends AbstractMessage {

  public static final String TYPE = "remoteDebugState";
  
  private boolean active;

  public boolean isActive() {
    return active;
  }

  @Override
  public String toString() {
    return "RemoteDebugStateMessage [status=" + active + "]";
  }

}
