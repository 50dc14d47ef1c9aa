/*
 * Instantiates a decoded WasmModule and exposes its exports to other languages as interop members.
 * The constructor works in a fixed order. It resolves imports through the supplied callback and
 * fills the remaining function and global slots with new objects. It creates a table and a memory
 * when none was imported, then builds the export map. It checks all element and data segments,
 * then writes them, and finally runs the start function. Global initialisers and segment offsets
 * are resolved by constant, which reads globals, so the globals must be in place before those
 * steps.
 */
package org.graalvm.wasm;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.graalvm.wasm.WasmModule.Export;
import org.graalvm.wasm.WasmModule.FunctionType;
import org.graalvm.wasm.WasmModule.GlobalGet;
import org.graalvm.wasm.WasmModule.GlobalType;
import org.graalvm.wasm.WasmModule.Import;
import org.graalvm.wasm.WasmModule.Limits;
import org.graalvm.wasm.WasmModule.Segment;
import org.graalvm.wasm.api.Global;
import org.graalvm.wasm.api.GlobalDescriptor;
import org.graalvm.wasm.api.Sequence;
import org.graalvm.wasm.api.Table;
import org.graalvm.wasm.api.TableDescriptor;
import org.graalvm.wasm.memory.ByteArrayWasmMemory;
import org.graalvm.wasm.memory.UnsafeWasmMemory;
import org.graalvm.wasm.memory.WasmMemory;

/**
 * An instance of a module. Its members are its exports: a function reads as its function object,
 * a global as its current value, a memory as its {@link WasmMemory} and a table as its
 * {@link Table}. An exported mutable global is written through {@link #writeMember}.
 */
@ExportLibrary(InteropLibrary.class)
public final class WasmInstance {
    final WasmModule module;
    final WasmFunctionInstance[] functions;
    final Global[] globals;
    /**
     * Stays null when the module neither imports nor declares a table; any element segment then
     * fails its fit check.
     */
    Table table;
    WasmMemory memory;
    /**
     * A LinkedHashMap, so member names are listed in the module's export order.
     */
    private final Map<String, Object> exports = new LinkedHashMap<>();

    /**
     * Links the module's imports, found by module name and field name, then initialises its
     * globals, fills its table and memory from its segments and runs its start function. A
     * memory it creates is an {@link UnsafeWasmMemory} when unsafeMemory is set.
     *
     * @throws WasmException when an import is missing or of another kind or type, a segment does
     *             not fit, or the start function traps
     */
    public WasmInstance(WasmModule module, BiFunction<String, String, Object> imports, boolean unsafeMemory) {
        this.module = module;
        this.functions = new WasmFunctionInstance[module.functions.size()];
        this.globals = new Global[module.globals.size()];
        // Imports come first in the function and global index spaces. These counters therefore
        // give each imported function or global its index, and the later slots continue from them.
        int function = 0;
        int global = 0;
        for (Import i : module.imports) {
            Object value = imports.apply(i.module(), i.name());
            if (value == null) {
                throw new WasmException("unknown import: " + i.module() + "." + i.name());
            }
            // Non-null only for a global import; the last branch needs it to compare value type
            // and mutability.
            GlobalType type = i.kind() == WasmModule.GLOBAL ? (GlobalType) i.type() : null;
            // A function import needs exactly the same parameter and result types, and a table or
            // memory import must satisfy fits.
            if (value instanceof WasmFunctionInstance f && i.kind() == WasmModule.FUNCTION && f.type().matches((FunctionType) i.type())) {
                functions[function++] = f;
            } else if (value instanceof Table t && i.kind() == WasmModule.TABLE && fits(t.length(), t.descriptor().maximum(), (Limits) i.type())) {
                table = t;
            } else if (value instanceof WasmMemory m && i.kind() == WasmModule.MEMORY && fits(m.size(), m.maxSize(), (Limits) i.type())) {
                memory = m;
            } else if (value instanceof Global g && type != null && g.descriptor().valueType().equals(WasmModule.typeName(type.valueType())) && g.descriptor().mutable() == type.mutable()) {
                globals[global++] = g;
            } else {
                // Reached by a value of the wrong kind, and also by one of the right kind with a
                // wrong type or limits.
                throw new WasmException("incompatible import type: " + i.module() + "." + i.name());
            }
        }
        for (; function < functions.length; function++) {
            // When builtins is non-empty it is read at the function's absolute index, so it must
            // hold an entry for every index up to the last function.
            functions[function] = new WasmFunctionInstance(this, function, module.builtins.isEmpty() ? null : module.builtins.get(function));
        }
        // i counts declared globals from 0, because globalInits holds initialisers only for those,
        // while global continues after the imports. With 2 imported and 3 declared globals, global
        // runs from 2 to 4 and i from 0 to 2.
        for (int i = 0; global < globals.length; global++, i++) {
            GlobalType type = module.globals.get(global);
            globals[global] = new Global(new GlobalDescriptor(WasmModule.typeName(type.valueType()), type.mutable()), constant(module.globalInits.get(i)));
        }
        // The module's own table is created only when none was imported.
        if (table == null && module.table != null) {
            table = new Table(new TableDescriptor("anyfunc", module.table.min(), module.table.max()));
        }
        if (memory == null && module.memory != null) {
            memory = unsafeMemory ? new UnsafeWasmMemory(module.memory.min(), module.memory.max()) : new ByteArrayWasmMemory(module.memory.min(), module.memory.max());
        }
        for (Map.Entry<String, Export> export : module.exports.entrySet()) {
            int index = export.getValue().index();
            // The export kind picks the slot: 0 function, 1 table, 2 memory, 3 global. The bounds
            // checks let an index that is valid for one kind pass the other; for example,
            // exporting global 5 when there are only 3 functions puts null in the function slot
            // instead of throwing.
            Object[] objects = {functions.length > index ? functions[index] : null, table, memory, globals.length > index ? globals[index] : null};
            exports.put(export.getKey(), objects[export.getValue().kind()]);
        }
        // Every segment is checked before any is written.
        for (boolean write : new boolean[]{false, true}) {
            for (Segment segment : module.elements) {
                // The offset is read as unsigned and widened to long, so the sum cannot overflow.
                // An offset of -1 becomes 4294967295, which fails the bounds check instead of
                // wrapping.
                long offset = Integer.toUnsignedLong((Integer) constant(segment.offset()));
                int[] indices = (int[]) segment.init();
                if (table == null || offset + indices.length > table.length()) {
                    throw new WasmException("elements segment does not fit");
                }
                for (int i = 0; write && i < indices.length; i++) {
                    // The bounds check above keeps the int cast of offset within the table's
                    // length.
                    table.set((int) offset + i, functions[indices[i]]);
                }
            }
            for (Segment segment : module.data) {
                long offset = Integer.toUnsignedLong((Integer) constant(segment.offset()));
                byte[] bytes = (byte[]) segment.init();
                if (memory == null || offset + bytes.length > memory.byteSize()) {
                    throw new WasmException("data segment does not fit");
                }
                for (int i = 0; write && i < bytes.length; i++) {
                    memory.storeByte(offset + i, bytes[i]);
                }
            }
        }
        if (module.start >= 0) {
            // Runs only after every segment is written, with no arguments; a start of -1 means
            // there is none.
            functions[module.start].invoke(new long[0]);
        }
    }

    private static boolean fits(int size, Integer max, Limits limits) {
        // Compares as unsigned. The actual size must be at least the import's min. If the import
        // gives a max, the actual max must exist and be no larger. For example, limits (1, 10)
        // accept size 2 with max 8 but reject a memory that has no max.
        return Integer.compareUnsigned(size, limits.min()) >= 0 && (limits.max() == null || max != null && Integer.compareUnsigned(max, limits.max()) <= 0);
    }

    private Object constant(Object expression) {
        // A GlobalGet reads the current value of a global that is already set; any other
        // expression is returned as the constant itself.
        return expression instanceof GlobalGet g ? globals[g.index()].getValue() : expression;
    }

    /**
     * The export objects by name; a global is its {@link Global} cell.
     */
    public Map<String, Object> exports() {
        return exports;
    }

    @ExportMessage
    boolean hasMembers() {
        return true;
    }

    @ExportMessage
    Object getMembers(@SuppressWarnings("unused") boolean includeInternal) {
        // A snapshot of the names in export order; it is a copy, so later changes to the map do
        // not show in it.
        return new Sequence<>(new ArrayList<>(exports.keySet()));
    }

    @ExportMessage
    boolean isMemberReadable(String member) {
        return exports.containsKey(member);
    }

    @ExportMessage
    Object readMember(String member) throws UnknownIdentifierException {
        if (!isMemberReadable(member)) {
            throw UnknownIdentifierException.create(member);
        }
        Object export = exports.get(member);
        // A global is read from its cell on every call, so a write made through any holder of that
        // cell shows here.
        return export instanceof Global g ? g.getValue() : export;
    }

    @ExportMessage
    boolean isMemberModifiable(String member) {
        // Only mutable globals are modifiable; functions, tables and memories never are.
        return exports.get(member) instanceof Global g && g.descriptor().mutable();
    }

    @ExportMessage
    boolean isMemberInsertable(@SuppressWarnings("unused") String member) {
        return false;
    }

    @ExportMessage
    void writeMember(String member, Object value) throws UnsupportedMessageException, UnknownIdentifierException, UnsupportedTypeException {
        if (!isMemberReadable(member)) {
            throw UnknownIdentifierException.create(member);
        }
        // A known name that is not a global cannot be written.
        if (!(exports.get(member) instanceof Global g)) {
            throw UnsupportedMessageException.create();
        }
        // The write goes to the Global cell itself, so every instance that imported or exported
        // that cell sees the new value.
        g.writeMember("value", value);
    }
}
