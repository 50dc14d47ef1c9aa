/*
 * Unchecked exception that carries only a text message, with no wrapped cause.
 */
package org.graalvm.wasm.memory;

public class WasmMemoryException extends RuntimeException {
    public WasmMemoryException(final String message) {
        super(message);
    }

    private static final long serialVersionUID = -5135952170574982889L;
}
