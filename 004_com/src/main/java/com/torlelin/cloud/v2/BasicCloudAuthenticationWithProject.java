package com.torlelin.cloud.v2;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Cloud Connection authentication using the username:password method, then setting the project
 * so that each request will be made against 'projectId' and the header will have the 'projectName'.
 */
public class BasicCloudAuthenticationWithProject extends BasicCloudAuthentication {
    /**
     * Used only when projectName is non-null.
     */
    private final long projectId;
    private final String projectName;

    public BasicCloudAuthenticationWithProject(String user, String password, long projectId, String projectName) {
        super(user, password);
        this.projectId = projectId;
        this.projectName = projectName;
    }

    @Override
    public void applyTo(HttpUriRequest request) {
        // Without a project name, fall back to plain basic authentication.
        if (projectName != null) {
            // The project id is folded into the username, so user "user" with project 7 is encoded
            // as "user__PRJID__7".
            request.setHeader(HttpHeaders.AUTHORIZATION, basicAuthorization(user + "__PRJID__" + projectId, password));
            // Sent alongside the modified Authorization header.
            request.setHeader("ProjectName", projectName);
        } else {
            super.applyTo(request);
        }
    }
}
