/*
 * Callback pair notified when a connection problem begins and when it is resolved.
 */
package com.torlelin.cloud.v2.screen;

public interface ConnectionProblemListener {
    void onConnectionProblem();
    void onConnectionProblemResolved();
}
