/*
 * Writes trace messages to the "wasm" Truffle logger at FINEST. Every overload first checks
 * whether FINEST is enabled and formats the message only then, so disabled tracing costs one level
 * check. The overloads take primitive parameters in fixed shapes of one to four values. This means
 * callers pass ints, longs, floats and doubles without boxing or building a varargs array; boxing
 * happens only inside String.format, once logging is on.
 */
package org.graalvm.wasm;

import com.oracle.truffle.api.TruffleLogger;

import java.util.logging.Level;

/**
 * Tracing hooks for the "wasm" logger: each formats its message with its values, as
 * {@link String#format} does, and logs it at FINEST when that level is on.
 */
public final class WasmTracing {
    /**
     * One logger shared by all overloads. Its name decides which logging level configuration
     * controls these messages.
     */
    private static final TruffleLogger logger = TruffleLogger.getLogger("wasm");

    private WasmTracing() {
    }

    /**
     * The message is logged as given, with no formatting, so a literal % needs no escaping here.
     */
    public static void trace(String message) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, message);
        }
    }

    public static void trace(String message, int value) {
        if (logger.isLoggable(Level.FINEST)) {
            // For example, trace("offset %d", 16) logs "offset 16". The placeholders must match
            // the argument types: "%d" with a float throws IllegalFormatConversionException,
            // though only once FINEST is enabled.
            logger.log(Level.FINEST, String.format(message, value));
        }
    }

    public static void trace(String message, long value) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, value));
        }
    }

    public static void trace(String message, float value) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, value));
        }
    }

    public static void trace(String message, double value) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, value));
        }
    }

    /**
     * Takes any object; %s prints its toString(), and a null value prints as "null".
     */
    public static void trace(String message, Object value) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, value));
        }
    }

    /**
     * Values fill the placeholders in order, so trace("%d..%d", 2, 5) logs "2..5".
     */
    public static void trace(String message, int v0, int v1) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1));
        }
    }

    public static void trace(String message, long v0, long v1) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1));
        }
    }

    public static void trace(String message, float v0, float v1) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1));
        }
    }

    public static void trace(String message, double v0, double v1) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1));
        }
    }

    /**
     * Mixed-type overloads exist so that combinations such as an int with a float avoid boxing
     * too; a combination that is not provided falls to an overload Java can widen to, or fails to
     * compile.
     */
    public static void trace(String message, int v0, float v1) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1));
        }
    }

    public static void trace(String message, int v0, double v1) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1));
        }
    }

    /**
     * Pairs an object with an int, such as a name and an index.
     */
    public static void trace(String message, Object v0, int v1) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1));
        }
    }

    public static void trace(String message, Object v0, Object v1) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1));
        }
    }

    /**
     * Three-value shapes follow the same pattern: the guard is checked first and formatting runs
     * only at FINEST.
     */
    public static void trace(String message, int v0, int v1, int v2) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1, v2));
        }
    }

    public static void trace(String message, int v0, long v1, long v2) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1, v2));
        }
    }

    public static void trace(String message, long v0, long v1, long v2) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1, v2));
        }
    }

    public static void trace(String message, float v0, float v1, float v2) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1, v2));
        }
    }

    /**
     * Here %d fits v0 and v1 and a float placeholder such as %f fits v2. For example, "%d %d %f"
     * with 1, 2, 0.5f logs "1 2 0.500000".
     */
    public static void trace(String message, long v0, int v1, float v2) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1, v2));
        }
    }

    public static void trace(String message, long v0, int v1, int v2) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1, v2));
        }
    }

    public static void trace(String message, double v0, double v1, double v2) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1, v2));
        }
    }

    /**
     * The double is the last argument, so a pattern such as "%d %d %f" fits it.
     */
    public static void trace(String message, long v0, long v1, double v2) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1, v2));
        }
    }

    /**
     * Four ints, formatted left to right into the message's placeholders.
     */
    public static void trace(String message, int v0, int v1, int v2, int v3) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1, v2, v3));
        }
    }

    public static void trace(String message, int v0, long v1, long v2, long v3) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1, v2, v3));
        }
    }

    /**
     * The widest shape offered is four values; a message needing more placeholders than arguments
     * throws MissingFormatArgumentException when FINEST is on.
     */
    public static void trace(String message, long v0, long v1, long v2, long v3) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, String.format(message, v0, v1, v2, v3));
        }
    }
}
