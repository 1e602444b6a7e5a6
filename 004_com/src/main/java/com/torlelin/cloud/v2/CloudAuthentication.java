/*
 * Implementations add their credentials to a request and report their kind.
 */
package com.torlelin.cloud.v2;

import org.apache.http.client.methods.HttpUriRequest;

public interface CloudAuthentication {
    enum Type {
        BASIC, ACCESS_KEY
    }

    void applyTo(HttpUriRequest request);

    Type getType();
}
