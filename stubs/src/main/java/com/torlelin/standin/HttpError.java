// Stand-in of the device cloud's server, not the real one: see README.md.
package com.torlelin.standin;

/**
 * Stand-in cloud: a REST reply with an error status and body.
 */
class HttpError extends RuntimeException {
    final int status;
    final String body;

    HttpError(int status, String body) {
        super(status + " " + body);
        this.status = status;
        this.body = body;
    }
}
