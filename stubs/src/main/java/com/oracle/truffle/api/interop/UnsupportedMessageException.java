// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api.interop;

public final class UnsupportedMessageException extends Exception {
    private UnsupportedMessageException() {
        super("Message not supported.");
    }

    public static UnsupportedMessageException create() {
        return new UnsupportedMessageException();
    }
}
