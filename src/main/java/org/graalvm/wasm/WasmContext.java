/*
 * Holds the module instances of one context in an insertion-ordered map, and the WasmScope is
 * built over that same map, so instances added later show up in the scope. The constructor reads
 * the options and instantiates each requested builtin module. instantiate links a new module's
 * imports by looking up exporters among the instances registered so far, so a module must be
 * instantiated after the modules it imports from.
 */
package org.graalvm.wasm;

import com.oracle.truffle.api.TruffleLanguage.Env;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.graalvm.options.OptionValues;
import org.graalvm.wasm.WasmModule.Export;
import org.graalvm.wasm.WasmModule.FunctionType;

/**
 * The state of one use of the language: its module instances by name, which are also its
 * scope's members, and its options.
 */
public final class WasmContext {
    /**
     * Insertion-ordered, and shared with the scope below rather than copied.
     */
    private final Map<String, WasmInstance> instances = new LinkedHashMap<>();
    private final WasmScope scope = new WasmScope(instances);
    final OptionValues options;

    /**
     * Instantiates the builtin modules that wasm.Builtins names, each under its linking name.
     *
     * @throws WasmException when an entry is not linking-name:builtin-module-name, or names an
     *             unknown builtin module
     */
    WasmContext(Env env) {
        this.options = env.getOptions();
        String builtins = WasmOptions.Builtins.getValue(options);
        // An empty option means no builtins; for example, a:spectest,b:spectest builds two
        // separate spectest modules registered under a and b.
        for (String entry : builtins.isEmpty() ? new String[0] : builtins.split(",")) {
            int colon = entry.indexOf(':');
            if (colon < 0) {
                throw new WasmException("wasm.Builtins: expected <linking-name>:<builtin-module-name>, got " + entry);
            }
            if (!entry.substring(colon + 1).equals("spectest")) {
                throw new WasmException("wasm.Builtins: unknown builtin module " + entry.substring(colon + 1));
            }
            // Each entry gets its own module and its own auto-flushing print stream over
            // env.out().
            instantiate(entry.substring(0, colon), spectest(new PrintStream(env.out(), true)));
        }
    }

    /**
     * The builtin module spectest: print_i32, print_i64, print_f32 and print_f64 write their
     * argument and a newline.
     */
    private static WasmModule spectest(PrintStream out) {
        WasmModule module = new WasmModule(new byte[0]);
        // The loop order fixes the four functions at indices 0 to 3; the export index is read
        // before add, so it equals the index of the function about to be added.
        for (byte type : new byte[]{0x7F, 0x7E, 0x7D, 0x7C}) {
            module.exports.put("print_" + WasmModule.typeName(type), new Export(WasmModule.FUNCTION, module.functions.size()));
            module.functions.add(new FunctionType(new byte[]{type}, new byte[0]));
            // The builtin receives raw bits, converts its single argument to a boxed value of its
            // type for printing, and returns 0 because it has no result.
            module.builtins.add(arguments -> {
                out.println(WasmFunctionInstance.value(type, arguments[0]));
                return 0;
            });
        }
        return module;
    }

    /**
     * Instantiates a module, linking its imports against the instances already here, and
     * registers it under that name.
     */
    WasmInstance instantiate(String name, WasmModule module) {
        // The resolver answers (module, field) from the instances registered so far, and yields
        // null for an unknown module or field.
        WasmInstance instance = new WasmInstance(module, (moduleName, field) -> {
            WasmInstance exporter = instances.get(moduleName);
            return exporter == null ? null : exporter.exports().get(field);
        }, WasmOptions.UseUnsafeMemory.getValue(options));
        // Map.put replaces an earlier instance registered under the same name.
        instances.put(name, instance);
        return instance;
    }

    WasmScope scope() {
        return scope;
    }
}
