/*
 * Authenticates each request with a fixed access key sent as a Bearer token. addHeader appends, so
 * an Authorization header that is already present is kept as well.
 */
package com.torlelin.cloud.v2;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;

public class AccessKeyCloudAuthentication implements CloudAuthentication {
    private final String accessKey;

    public AccessKeyCloudAuthentication(String accessKey) {
        this.accessKey = accessKey;
    }

    @Override
    public void applyTo(HttpUriRequest request) {
        request.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + accessKey);
    }

    @Override
    public Type getType() {
        return Type.ACCESS_KEY;
    }
}
