/*
 * Message holding a single content string, read through its getter.
 */
package com.torlelin.cloud.v2.screen;

public class CommandNotification extends AbstractMessage {

    private String content;

    public String getContent() {
        return content;
    }
}
