/*
 * Accessor for the logged-in user, sending short-timeout requests through the Cloud's Rest client.
 * It covers the user's profile and projects, the server capabilities, the test access key, and
 * whether the user may upload or delete applications.
 */
package com.torlelin.cloud.v2;

import com.torlelin.cloud.v2.pojo.Capabilities;
import com.torlelin.cloud.v2.pojo.Project;
import com.torlelin.cloud.v2.pojo.Role;
import com.torlelin.cloud.v2.pojo.User;
import com.google.gson.annotations.SerializedName;

public class CurrentUser {
    private final Cloud cloud;

    public CurrentUser(Cloud cloud) {
        this.cloud = cloud;
    }

    public User get() {
        return cloud.getRestClient().get(User.USER_PATH, User.class, cloud.getTimeouts().shortOperation);
    }

    public Project[] getProjects() {
        // Fetches the full user on every call; nothing is cached.
        User user = get();
        return user.getProjects();
    }

    public Capabilities capabilities() {
        return cloud.getRestClient().get("/api/v2/status/capabilities", Capabilities.class, cloud.getTimeouts().shortOperation);
    }

    public String getAccessKey() {
        AccessKeyData data = cloud.getRestClient().get("/api/v2/test-requests/key", AccessKeyData.class, cloud.getTimeouts().shortOperation);
        // Both a missing response body and a missing key field come back as null.
        if (data == null || data.key == null)
            return null;
        else
            return data.key;
    }

    private static class AccessKeyData {
        public String key;
    }

    private static class CanUploadDeleteApplications {
        static final boolean DEFAULT = true;
        @SerializedName("CanUploadDeleteApplications")
        Boolean value;
    }

    public boolean canUploadDeleteApplications() {
        Role currentRole = cloud.getProjectRole();
        // Any known role other than USER is allowed without a server request. A null role falls
        // through to the query.
        if (currentRole != null && currentRole != Role.USER)
            return true;

        try {
            CanUploadDeleteApplications result = cloud.getRestClient().get("/api/v2/projects/" + cloud.getProjectId() + "/canUploadDeleteApplications",
                    CanUploadDeleteApplications.class, cloud.getTimeouts().shortOperation);
            // An empty answer, or one with the field missing, counts as allowed, because DEFAULT
            // is true.
            return result == null || result.value == null
                    ? CanUploadDeleteApplications.DEFAULT
                    : result.value;
        } catch (CloudException e) {
            // A 404 means the endpoint is not available, so the default applies. Any other status
            // is rethrown.
            if (e.getStatusCode() == 404)
                return CanUploadDeleteApplications.DEFAULT;
            else
                throw e;
        }
    }
}
