package org.graalvm.wasm;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.source.Source;

import org.graalvm.options.OptionDescriptors;

/**
 * The WebAssembly language: a source is a binary module, and evaluating it instantiates the module
 * in the context under the source's name.
 */
@TruffleLanguage.Registration(id = "wasm", name = "WebAssembly", defaultMimeType = "application/wasm", byteMimeTypes = {"application/wasm",}, contextPolicy = TruffleLanguage.ContextPolicy.EXCLUSIVE, interactive = false)
public final class WasmLanguage extends TruffleLanguage<WasmContext> {
    /** The one context of this instance, as the policy is EXCLUSIVE. */
    private WasmContext context;

    @Override
    protected WasmContext createContext(Env env) {
        context = new WasmContext();
        return context;
    }

    @Override
    protected CallTarget parse(ParsingRequest request) {
        Source source = request.getSource();
        WasmModule module = BinaryParser.parse(source.getBytes());
        return arguments -> context.instantiate(source.getName(), module);
    }

    @Override
    protected Object getScope(WasmContext wasmContext) {
        return wasmContext.scope();
    }

    @Override
    protected OptionDescriptors getOptionDescriptors() {
        return new WasmOptionsOptionDescriptors();
    }
}
