/*
 * Envelope message whose JSON key "message" holds the recorder notification payload, read through
 * Gson.
 */
package com.torlelin.cloud.v2.recorder;

import com.torlelin.cloud.v2.screen.AbstractMessage;
import com.google.gson.annotations.SerializedName;

public class RecorderNotificationWrapper extends AbstractMessage
{
    @SerializedName("message")
    public RecorderNotification notification;
}
