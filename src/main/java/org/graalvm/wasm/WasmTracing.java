package org.graalvm.wasm;

import com.oracle.truffle.api.TruffleLogger;

/**
 * Tracing hooks for the "wasm" logger. All trace methods do nothing.
 */
public final class WasmTracing {
    private static final TruffleLogger logger = TruffleLogger.getLogger("wasm");

    private WasmTracing() {
    }

    /**
     * Every body is empty. Callers still evaluate their argument expressions before the call.
     */
    public static void trace(String message) {
    }

    public static void trace(String message, int value) {
    }

    public static void trace(String message, long value) {
    }

    public static void trace(String message, float value) {
    }

    public static void trace(String message, double value) {
    }

    public static void trace(String message, Object value) {
    }

    public static void trace(String message, int v0, int v1) {
    }

    public static void trace(String message, long v0, long v1) {
    }

    public static void trace(String message, float v0, float v1) {
    }

    public static void trace(String message, double v0, double v1) {
    }

    public static void trace(String message, int v0, float v1) {
    }

    public static void trace(String message, int v0, double v1) {
    }

    public static void trace(String message, Object v0, int v1) {
    }

    public static void trace(String message, Object v0, Object v1) {
    }

    public static void trace(String message, int v0, int v1, int v2) {
    }

    public static void trace(String message, int v0, long v1, long v2) {
    }

    public static void trace(String message, long v0, long v1, long v2) {
    }

    public static void trace(String message, float v0, float v1, float v2) {
    }

    public static void trace(String message, long v0, int v1, float v2) {
    }

    public static void trace(String message, long v0, int v1, int v2) {
    }

    public static void trace(String message, double v0, double v1, double v2) {
    }

    public static void trace(String message, long v0, long v1, double v2) {
    }

    /**
     * Overloads are split by primitive type and arity so callers can pass values without boxing. A
     * call shape with no matching overload falls back to an Object variant or fails to compile.
     */
    public static void trace(String message, int v0, int v1, int v2, int v3) {
    }

    public static void trace(String message, int v0, long v1, long v2, long v3) {
    }

    public static void trace(String message, long v0, long v1, long v2, long v3) {
    }
}
