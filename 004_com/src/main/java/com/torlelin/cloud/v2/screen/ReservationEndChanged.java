/*
 * Message reporting a changed reservation end together with the server time and an error text; the
 * numeric fields are 0 when absent.
 */
package com.torlelin.cloud.v2.screen;

public class ReservationEndChanged extends AbstractMessage {
  
  public static final String TYPE = "reservationEndChanged";

  private long reservationEnd;
  private String error;
  private long serverTime;
  
  public long getReservationEnd() {
    return reservationEnd;
  }

  public String getError() {
    return error;
  }

  public long getServerTime() {
    return serverTime;
  }
  
}
