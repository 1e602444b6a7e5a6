/*
 * A callback that receives an exception together with the Cloud that reported it.
 */
package com.torlelin.cloud.v2;

public interface CloudErrorListener {
    public void errorOccurred(Cloud cloud, Exception ex);
}
