// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api.library;

public class DynamicDispatchLibrary extends Library {
    /** The class whose exports serve the receiver, or null for the receiver's own class. */
    public Class<?> dispatch(Object receiver) {
        return null;
    }
}
