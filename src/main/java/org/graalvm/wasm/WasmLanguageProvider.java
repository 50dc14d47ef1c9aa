/*
 * Lets the Truffle engine find and create the WebAssembly language: it names the language class,
 * builds WasmLanguage instances and supplies a file-type detector.
 */
package org.graalvm.wasm;

import com.oracle.truffle.api.TruffleFile;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GeneratedBy;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Provides the WebAssembly language as a {@link TruffleLanguage.Provider}, the API to create an
 * instance of the language.
 */
@GeneratedBy(WasmLanguage.class)
@TruffleLanguage.Registration(id = "wasm", name = "WebAssembly", defaultMimeType = "application/wasm", byteMimeTypes = {"application/wasm",}, contextPolicy = TruffleLanguage.ContextPolicy.EXCLUSIVE, interactive = false)
public final class WasmLanguageProvider implements TruffleLanguage.Provider {
    @Override
    public String getLanguageClassName() {
        // Given as a string, which must match WasmLanguage's fully qualified name exactly.
        return "org.graalvm.wasm.WasmLanguage";
    }

    @Override
    public TruffleLanguage<?> create() {
        return new WasmLanguage();
    }

    @Override
    public List<TruffleFile.FileTypeDetector> createFileTypeDetectors() {
        // One detector, a new WasmFileDetector on each call.
        return Arrays.asList(new WasmFileDetector());
    }

    @Override
    public Collection<String> getServicesClassNames() {
        // Empty, so this language declares no services.
        return Collections.emptySet();
    }
}
