/*
 * Declares the language's option keys and their defaults. Module reads only the default of
 * StoreConstantsPolicy, so a policy set in the context's options does not reach modules built
 * through it.
 */
package org.graalvm.wasm;

import org.graalvm.options.OptionKey;

/**
 * The language's options; {@link WasmOptionsOptionDescriptors} describes them.
 */
public final class WasmOptions {
    public static final OptionKey<Integer> AsyncParsingBinarySize = new OptionKey<>(100_000);

    public static final OptionKey<Integer> AsyncParsingStackSize = new OptionKey<>(0);

    public static final OptionKey<String> Builtins = new OptionKey<>("");

    public static final OptionKey<ConstantsStorePolicy> StoreConstantsPolicy = new OptionKey<>(ConstantsStorePolicy.NONE);

    public static final OptionKey<Boolean> UseUnsafeMemory = new OptionKey<>(false);

    /**
     * ALL stores each function's constants in a pool; NONE decodes them from the code each time.
     */
    public enum ConstantsStorePolicy {
        ALL,
        NONE
    }

    /**
     * Holds only static keys, so it is never instantiated.
     */
    private WasmOptions() {
    }
}
