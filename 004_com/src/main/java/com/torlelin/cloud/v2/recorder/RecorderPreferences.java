/*
 * Recorder options: whether instrumented mode is preferred and which command names are supported.
 */
package com.torlelin.cloud.v2.recorder;

import java.util.Set;

public class RecorderPreferences {
    boolean preferInstrumented;
    Set<String> supportedCommandNames;
}
