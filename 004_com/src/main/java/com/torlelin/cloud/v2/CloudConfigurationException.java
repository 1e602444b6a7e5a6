/*
 * A CloudException subtype that is built only from a message.
 */
package com.torlelin.cloud.v2;

public class CloudConfigurationException extends CloudException {
    public CloudConfigurationException(String message) {
        super(message);
    }
}
