package com.valravik.android.service;

/**
 * The collector's answer to one post. A failed response stands for a payload that did not reach
 * the server and was written to disk instead; it carries no status code. The answer's body is
 * taken but not kept: nothing reads it.
 */
public class PyzeRestAPIResponse {

    /** Code of the PyzeException thrown when the collector can't be reached. */
    private static final int CONNECTION_FAILED = 1000;

    private final boolean failed;
    private final int statusCode;

    public PyzeRestAPIResponse(boolean failed) {
        this.failed = failed;
        this.statusCode = 0;
    }

    public PyzeRestAPIResponse(int statusCode, String body) {
        this.failed = false;
        this.statusCode = statusCode;
    }

    public boolean isFailed() {
        return failed;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public static PyzeException getConnectionFailedException(Exception cause) {
        return new PyzeException(CONNECTION_FAILED, "Connection to the Pyze servers failed: " + cause);
    }
}
