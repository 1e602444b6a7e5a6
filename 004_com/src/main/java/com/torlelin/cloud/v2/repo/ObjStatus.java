package com.torlelin.cloud.v2.repo;

/**
 * Result of a repository check: OK, a warning or an error, with its message.
 */
public class ObjStatus {

    /**
     * OK has no message; a warning differs from it only by having one.
     */
    public static final ObjStatus OK = new ObjStatus(false, 0, null);

    private final boolean error;
    private final int code;
    private final String message;

    private ObjStatus(boolean error, int code, String message) {
        this.error = error;
        this.code = code;
        this.message = message;
    }

    public static ObjStatus error(String message) {
        // Code 0 is also the code of OK and warnings, so isError, not getCode, tells them apart.
        return new ObjStatus(true, 0, message);
    }

    public static ObjStatus error(int code, String message) {
        return new ObjStatus(true, code, message);
    }

    /**
     * A warning is not an error: isError returns false.
     */
    public static ObjStatus warning(String message) {
        return new ObjStatus(false, 0, message);
    }

    public boolean isError() {
        return error;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
