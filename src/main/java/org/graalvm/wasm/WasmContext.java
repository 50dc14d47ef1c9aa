package org.graalvm.wasm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of one use of the language: its module instances by name, which are also its
 * scope's members.
 */
public final class WasmContext {
    private final Map<String, WasmInstance> instances = new LinkedHashMap<>();
    private final WasmScope scope = new WasmScope(instances);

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
