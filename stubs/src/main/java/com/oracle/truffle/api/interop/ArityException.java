// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api.interop;

public final class ArityException extends Exception {
    private ArityException(int expectedArity, int actualArity) {
        super("Expected " + expectedArity + " arguments, got " + actualArity + ".");
    }

    public static ArityException create(int expectedArity, int actualArity) {
        return new ArityException(expectedArity, actualArity);
    }
}
