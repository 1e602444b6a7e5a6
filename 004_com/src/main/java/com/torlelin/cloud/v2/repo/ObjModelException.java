/*
 * An IOException that carries an ObjStatus and takes its message from that status, so callers may
 * catch it as IOException or read the status.
 */
package com.torlelin.cloud.v2.repo;

import java.io.IOException;

public class ObjModelException extends IOException {

    private final ObjStatus status;

    public ObjModelException(ObjStatus status) {
        super(status.getMessage());
        this.status = status;
    }

    public ObjStatus getStatus() {
        return status;
    }

}
