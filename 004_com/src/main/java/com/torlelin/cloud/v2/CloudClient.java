/*
 * Entry points to the cloud API: the user, the project id and role, and a factory for each
 * resource accessor.
 */
package com.torlelin.cloud.v2;

import com.torlelin.cloud.v2.pojo.Role;

public interface CloudClient {
    String getUser();

    long getProjectId();

    Role getProjectRole();

    Applications applications();

    Devices devices();

    DeviceGroups deviceGroups();

    CurrentUser currentUser();

    Projects projects();

    Requests requests();

    Reporter reporter(String projectBaseUrl);

    Users users();

}
