/*
 * Recognizes WebAssembly files by their .wasm name suffix alone, never their content, and reports
 * no encoding for them.
 */
package org.graalvm.wasm;

import com.oracle.truffle.api.TruffleFile;

import java.nio.charset.Charset;

/**
 * A {@code .wasm} file is a WebAssembly binary.
 */
public final class WasmFileDetector implements TruffleFile.FileTypeDetector {
    @Override
    public String findMimeType(TruffleFile file) {
        String name = file.getName();
        return name != null && name.endsWith(".wasm") ? "application/wasm" : null;
    }

    @Override
    public Charset findEncoding(TruffleFile file) {
        // A binary has no encoding.
        return null;
    }
}
