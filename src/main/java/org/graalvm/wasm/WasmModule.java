/*
 * Holds the parts of a decoded module as plain lists and records, which BinaryParser fills and
 * WasmInstance reads during instantiation. Imports and exports carry an int kind taken from the
 * four constants below. WasmInstance also uses those constants as indices into its export slot
 * array. The raw bytes are kept because each function body refers to its code by position in them.
 */
package org.graalvm.wasm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

/**
 * A decoded module: what {@link BinaryParser} reads from a binary, before it is instantiated.
 * Functions and globals are numbered as in the binary, imported ones first.
 */
public final class WasmModule {
    /**
     * These values index WasmInstance's export slot array, so they must stay 0 to 3 in this order.
     */
    static final int FUNCTION = 0;
    static final int TABLE = 1;
    static final int MEMORY = 2;
    static final int GLOBAL = 3;

    public record FunctionType(byte[] params, byte[] results) {
        /**
         * The arrays are compared element by element, because record equality would compare array
         * identity.
         */
        public boolean matches(FunctionType other) {
            return Arrays.equals(params, other.params) && Arrays.equals(results, other.results);
        }
    }

    /** The sizes of a table or memory; max is null when there is none. */
    record Limits(int min, Integer max) {
    }

    record GlobalType(byte valueType, boolean mutable) {
    }

    /** The type is a FunctionType, Limits or GlobalType, as the kind says. */
    record Import(String module, String name, int kind, Object type) {
    }

    /**
     * index counts within the index space of its kind, imported entries first.
     */
    record Export(int kind, int index) {
    }

    /**
     * A function body: the types of its declared locals, and its code in bytes[start, end). For
     * the interpreter, jumps[p - start] is, for the block or if at p, the position of its end, or
     * of the if's else, and for an else, the position of its end; maxStack bounds the operand
     * stack and maxDepth the nesting of blocks. When the constants are stored, constants is their
     * pool, and jumps[p - start] is, for the constant instruction at p, its index there; else it
     * is null.
     */
    record Code(byte[] locals, int start, int end, int[] jumps, int maxStack, int maxDepth, long[] constants) {
    }

    /** A constant expression that reads an imported global. */
    record GlobalGet(int index) {
    }

    /** An element or data segment: its offset, a constant, and its function indices or bytes. */
    record Segment(Object offset, Object init) {
    }

    /**
     * Each Code record points into this array through its start and end.
     */
    final byte[] bytes;
    final List<FunctionType> types = new ArrayList<>();
    final List<Import> imports = new ArrayList<>();
    /**
     * The type of every function, imported ones included, so its size is the number of function
     * slots an instance allocates.
     */
    final List<FunctionType> functions = new ArrayList<>();
    final List<Code> codes = new ArrayList<>();
    /**
     * Types of imported and declared globals alike, indexed by global number.
     */
    final List<GlobalType> globals = new ArrayList<>();
    /**
     * Initialisers for the declared globals only, in order; each is a constant value or a
     * GlobalGet.
     */
    final List<Object> globalInits = new ArrayList<>();
    final Map<String, Export> exports = new LinkedHashMap<>();
    final List<Segment> elements = new ArrayList<>();
    final List<Segment> data = new ArrayList<>();
    /** For a builtin module, the Java body of each function; for a decoded one, none. */
    final List<ToLongFunction<long[]>> builtins = new ArrayList<>();
    Limits table;
    Limits memory;
    /**
     * Stays -1 when the module has no start function.
     */
    int start = -1;

    WasmModule(byte[] bytes) {
        this.bytes = bytes;
    }

    static String typeName(byte valueType) {
        // Any byte other than the three listed maps to f64.
        switch (valueType) {
            case 0x7F:
                return "i32";
            case 0x7E:
                return "i64";
            case 0x7D:
                return "f32";
            default:
                return "f64";
        }
    }
}
