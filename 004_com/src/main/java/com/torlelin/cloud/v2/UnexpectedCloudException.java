package com.torlelin.cloud.v2;

public class UnexpectedCloudException extends CloudException {

    private static final long serialVersionUID = 1L;

    /**
     * getStatusCode still works when the cause is an HttpResponseException.
     */
    public UnexpectedCloudException(String message, Throwable cause) {
        super(message, cause);
    }
}
