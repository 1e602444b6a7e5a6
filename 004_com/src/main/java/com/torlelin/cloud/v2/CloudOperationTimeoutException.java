/*
 * A CloudException subtype that is built only from a message.
 */
package com.torlelin.cloud.v2;

public class CloudOperationTimeoutException extends CloudException {
    public CloudOperationTimeoutException(String message) {
        super(message);
    }
}
