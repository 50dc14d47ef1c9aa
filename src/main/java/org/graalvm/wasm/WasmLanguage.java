/*
 * Registers WebAssembly as a Truffle language whose sources are binary modules. parse decodes the
 * bytes into a WasmModule once, using the context's options. It returns a call target that
 * instantiates that module in the context, under the source's name, each time the target is
 * called. A large binary is decoded on a separate thread with a configurable stack size, and the
 * caller blocks until decoding finishes.
 */
package org.graalvm.wasm;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.source.Source;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.graalvm.options.OptionDescriptors;
import org.graalvm.wasm.WasmOptions.ConstantsStorePolicy;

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
        // parse reads its options from this field, so a context must exist before any parsing.
        context = new WasmContext(env);
        return context;
    }

    /**
     * Decodes the source, on a thread of its own with a stack of wasm.AsyncParsingStackSize
     * kilobytes when it is at least wasm.AsyncParsingBinarySize bytes, and waits for it.
     */
    @Override
    protected CallTarget parse(ParsingRequest request) throws InterruptedException {
        Source source = request.getSource();
        byte[] bytes = source.getBytes();
        ConstantsStorePolicy policy = WasmOptions.StoreConstantsPolicy.getValue(context.options);
        FutureTask<WasmModule> parsing = new FutureTask<>(() -> BinaryParser.parse(bytes, policy));
        // Below the threshold the task runs on the calling thread; with a threshold of 1000, a
        // 999-byte binary is decoded inline.
        if (bytes.length < WasmOptions.AsyncParsingBinarySize.getValue(context.options)) {
            parsing.run();
        } else {
            new Thread(null, parsing, "wasm parsing", 1024L * WasmOptions.AsyncParsingStackSize.getValue(context.options)).start();
        }
        WasmModule module;
        try {
            // get blocks until the task has finished, on either path, and only then returns the
            // module.
            module = parsing.get();
        } catch (ExecutionException e) {
            // What the parser threw, as on the calling thread.
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw (RuntimeException) e.getCause();
        }
        // The decoded module is shared, and each call of the target builds a fresh instance from
        // it.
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
