/*
 * Message carrying an app string and an action string, exposed only through getters.
 */
package com.torlelin.cloud.v2.screen;

public class AppBlockNotification extends AbstractMessage {
    private String app;
    private String action;

    public String getAction() {
        return action;
    }

    public String getApp() {
        return app;
    }
}
