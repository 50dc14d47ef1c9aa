// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public final class CompilerDirectives {
    private CompilerDirectives() {
    }

    /** This host only interprets, so there is no compiled code to invalidate. */
    public static void transferToInterpreterAndInvalidate() {
    }

    public static <T> T castExact(Object value, Class<T> exactClass) {
        return exactClass.cast(value);
    }

    /**
     * Unlike the framework's annotation, this one has no elements and no run-time retention.
     */
    @Target(ElementType.METHOD)
    public @interface TruffleBoundary {
    }

    @Target(ElementType.FIELD)
    public @interface CompilationFinal {
    }
}
