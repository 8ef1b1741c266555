package com.valravik.android.service;

/**
 * A failed SDK call: a missing permission (1001 INTERNET, 1003 ACCESS_NETWORK_STATE), no context
 * or activity (2000), an empty sender id (2001) or a failed connection.
 */
public class PyzeException extends Exception {

    private final int code;

    public PyzeException(int code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        return "PyzeException " + code + ": " + getMessage();
    }
}
