/*
 * An unchecked exception that carries only a message, thrown here by the parser, the context and
 * the interpreter.
 */
package org.graalvm.wasm;

/**
 * A malformed binary, a link error or a trap. Unchecked, like {@code WasmMemoryException}.
 */
public final class WasmException extends RuntimeException {
    public WasmException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 2308537209335471571L;
}
