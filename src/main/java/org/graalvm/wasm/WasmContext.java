package org.graalvm.wasm;

import com.oracle.truffle.api.TruffleLanguage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of one use of the language: its options, its output and its module instances by
 * name, which are also its scope's members.
 */
public final class WasmContext {
    final TruffleLanguage.Env env;
    private final Map<String, WasmInstance> instances = new LinkedHashMap<>();
    private final WasmScope scope = new WasmScope(instances);

    WasmContext(TruffleLanguage.Env env) {
        this.env = env;
    }

    /**
     * Instantiates a module, linking its imports against the instances already here, and
     * registers it under that name.
     */
    WasmInstance instantiate(String name, WasmModule module) {
        WasmInstance instance = new WasmInstance(module, (moduleName, field) -> {
            WasmInstance exporter = instances.get(moduleName);
            return exporter == null ? null : exporter.exports().get(field);
        });
        instances.put(name, instance);
        return instance;
    }

    WasmScope scope() {
        return scope;
    }
}
