// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api.interop;

import java.util.Arrays;

public final class UnsupportedTypeException extends Exception {
    private UnsupportedTypeException(Object[] suppliedValues, String hint) {
        super(hint == null ? "Unsupported values: " + Arrays.toString(suppliedValues) : hint);
    }

    public static UnsupportedTypeException create(Object[] suppliedValues, String hint) {
        return new UnsupportedTypeException(suppliedValues, hint);
    }
}
