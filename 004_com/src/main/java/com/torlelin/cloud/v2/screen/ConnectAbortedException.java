/*
 * Unchecked exception that DeviceConnection throws when connecting stops because the state left
 * CONNECTING.
 */
package com.torlelin.cloud.v2.screen;

public class ConnectAbortedException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
