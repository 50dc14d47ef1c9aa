package org.graalvm.wasm;

import org.graalvm.wasm.WasmModule.FunctionType;

/**
 * A function of a module instance, as it is exported, imported and held in tables.
 */
public final class WasmFunctionInstance {
    private final WasmInstance instance;
    private final int index;

    WasmFunctionInstance(WasmInstance instance, int index) {
        this.instance = instance;
        this.index = index;
    }

    public FunctionType type() {
        return instance.module.functions.get(index);
    }
}
