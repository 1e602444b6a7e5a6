/*
 * A CloudException subtype that is built only from a message.
 */
package com.torlelin.cloud.v2;

public class BackendException extends CloudException {
    public BackendException(String message) {
        super(message);
    }
}
