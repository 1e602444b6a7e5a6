/*
 * A CloudException subtype whose message defaults to "Bad credentials" when none is given,
 * including when it wraps a cause.
 */
package com.torlelin.cloud.v2;

public class BadCredentialsException extends CloudException {
    private static final String DEFAULT_MESSAGE = "Bad credentials";

    public BadCredentialsException() {
        super(DEFAULT_MESSAGE);
    }

    public BadCredentialsException(String message) {
        super(message);
    }

    public BadCredentialsException(Throwable cause) {
        super(DEFAULT_MESSAGE, cause);
    }
}
