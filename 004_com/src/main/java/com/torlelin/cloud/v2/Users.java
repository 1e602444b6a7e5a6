package com.torlelin.cloud.v2;

import com.torlelin.cloud.v2.pojo.User;

import java.util.List;

public class Users {
    private final Cloud cloud;

    public Users(Cloud cloud) {
        this.cloud = cloud;
    }

    public List<User> get() {
        // The short timeout is read from the cloud's configuration on every call.
        return cloud.getRestClient().getList(User.USERS_INFO_PATH, User.class, cloud.getTimeouts().shortOperation);
    }
}
