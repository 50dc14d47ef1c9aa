/*
 * Describes the five wasm options to the GraalVM options system. get maps one full option name to
 * a new descriptor carrying its key, help text, category and stability, and iterator yields all
 * five. Both methods build new descriptor objects on every call, and each option's text and flags
 * appear in both places.
 */
package org.graalvm.wasm;

import com.oracle.truffle.api.dsl.GeneratedBy;

import java.util.Arrays;
import java.util.Iterator;

import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionStability;

@GeneratedBy(WasmOptions.class)
final class WasmOptionsOptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String optionName) {
        // Names include the "wasm." prefix, so a bare "Builtins" does not match any case.
        switch (optionName) {
            case "wasm.AsyncParsingBinarySize":
                // Three options, AsyncParsingBinarySize, AsyncParsingStackSize and Builtins, are
                // USER and STABLE; StoreConstantsPolicy and UseUnsafeMemory are EXPERT and
                // EXPERIMENTAL.
                return OptionDescriptor.newBuilder(WasmOptions.AsyncParsingBinarySize, "wasm.AsyncParsingBinarySize").deprecated(false).help("The minimal binary size for which to use async parsing.").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
            case "wasm.AsyncParsingStackSize":
                return OptionDescriptor.newBuilder(WasmOptions.AsyncParsingStackSize, "wasm.AsyncParsingStackSize").deprecated(false).help("The stack size in kilobytes to use during async parsing, or zero to use defaults.").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
            case "wasm.Builtins":
                return OptionDescriptor.newBuilder(WasmOptions.Builtins, "wasm.Builtins").deprecated(false).help("A comma-separated list of builtin modules to use: <linking-name>:<builtin-module-name>.").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
            case "wasm.StoreConstantsPolicy":
                return OptionDescriptor.newBuilder(WasmOptions.StoreConstantsPolicy, "wasm.StoreConstantsPolicy").deprecated(false).help("Whenever to store the constants in a pool or not.").category(OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build();
            case "wasm.UseUnsafeMemory":
                return OptionDescriptor.newBuilder(WasmOptions.UseUnsafeMemory, "wasm.UseUnsafeMemory").deprecated(false).help("Use sun.misc.Unsafe-based memory.").category(OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build();
        }
        // An unknown name, including one with different letter case, gets null rather than an
        // exception.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Lists the same five descriptors as get, in the same order. A changed or added option has
        // to be edited in both places, or lookup by name and listing will disagree.
        return Arrays.asList(
                        OptionDescriptor.newBuilder(WasmOptions.AsyncParsingBinarySize, "wasm.AsyncParsingBinarySize").deprecated(false).help("The minimal binary size for which to use async parsing.").category(OptionCategory.USER).stability(
                                        OptionStability.STABLE).build(),
                        OptionDescriptor.newBuilder(WasmOptions.AsyncParsingStackSize, "wasm.AsyncParsingStackSize").deprecated(false).help("The stack size in kilobytes to use during async parsing, or zero to use defaults.").category(OptionCategory.USER).stability(
                                        OptionStability.STABLE).build(),
                        OptionDescriptor.newBuilder(WasmOptions.Builtins, "wasm.Builtins").deprecated(false).help("A comma-separated list of builtin modules to use: <linking-name>:<builtin-module-name>.").category(OptionCategory.USER).stability(
                                        OptionStability.STABLE).build(),
                        OptionDescriptor.newBuilder(WasmOptions.StoreConstantsPolicy, "wasm.StoreConstantsPolicy").deprecated(false).help("Whenever to store the constants in a pool or not.").category(
                                        OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build(),
                        OptionDescriptor.newBuilder(WasmOptions.UseUnsafeMemory, "wasm.UseUnsafeMemory").deprecated(false).help("Use sun.misc.Unsafe-based memory.").category(OptionCategory.EXPERT).stability(
                                        OptionStability.EXPERIMENTAL).build()).iterator();
    }
}
