// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api.interop;

public final class InvalidArrayIndexException extends Exception {
    private InvalidArrayIndexException(long index) {
        super("Invalid array index " + index + ".");
    }

    public static InvalidArrayIndexException create(long index) {
        return new InvalidArrayIndexException(index);
    }
}
