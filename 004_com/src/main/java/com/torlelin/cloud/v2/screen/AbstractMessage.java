/*
 * Empty abstract base type shared by the notification classes that the message dispatcher
 * delivers.
 */
package com.torlelin.cloud.v2.screen;

public abstract class AbstractMessage {
}
