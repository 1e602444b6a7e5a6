package com.torlelin.cloud.v2;

import org.apache.http.client.HttpResponseException;

/**
 * Unchecked base of the client's errors; a wrapped HttpResponseException gives the HTTP status.
 */
public class CloudException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CloudException(String message) {
        super(message);
    }

    public CloudException(String message, Throwable cause) {
        super(message, cause);
    }

    public CloudException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns -1 when the cause carries no HTTP status.
     */
    public int getStatusCode() {
        // Only a direct HttpResponseException cause counts; one wrapped further down gives -1.
        return getCause() instanceof HttpResponseException ? ((HttpResponseException) getCause()).getStatusCode() : -1;
    }

    public boolean isUnathorized() {
        // 401 is HTTP Unauthorized; false whenever no status is carried.
        return getStatusCode() == 401;
    }
}
