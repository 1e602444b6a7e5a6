/*
 * Authenticates each request with HTTP Basic credentials. setHeader replaces any Authorization
 * header that is already present.
 */
package com.torlelin.cloud.v2;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;

public class BasicCloudAuthentication implements CloudAuthentication {
    /**
     * Package-private so that the project-aware subclass and Cloud.getPassword can read the
     * credentials.
     */
    final String user;
    final String password;

    public BasicCloudAuthentication(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public void applyTo(HttpUriRequest request) {
        request.setHeader(HttpHeaders.AUTHORIZATION, basicAuthorization(user, password));
    }

    @Override
    public Type getType() {
        return Type.BASIC;
    }

    /**
     * Joins the two values with a colon, encodes them as UTF-8 and then Base64. For example,
     * "user" and "pass" give "Basic dXNlcjpwYXNz".
     */
    static String basicAuthorization(String username, String password) {
        return "Basic " + Base64.encodeBase64String((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

}
