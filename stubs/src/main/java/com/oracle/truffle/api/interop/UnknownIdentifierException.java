// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api.interop;

public final class UnknownIdentifierException extends Exception {
    private UnknownIdentifierException(String identifier) {
        super("Unknown identifier: " + identifier);
    }

    public static UnknownIdentifierException create(String identifier) {
        return new UnknownIdentifierException(identifier);
    }
}
