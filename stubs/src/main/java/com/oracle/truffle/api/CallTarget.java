// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api;

public interface CallTarget {
    Object call(Object... arguments);
}
