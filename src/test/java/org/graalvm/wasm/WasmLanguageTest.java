/*
 * Tests the WebAssembly language only through Truffle interop. Modules from src/test/resources are
 * loaded by StandInHost or built with the org.graalvm.wasm.api classes, and every check reads,
 * writes or lists members and array elements. WasmOptionsTest reuses the static helpers at the
 * top, so both classes share their signatures. Each test makes its own host, and a module that
 * imports from another needs that module evaluated first in the same host.
 */
package org.graalvm.wasm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.oracle.truffle.api.StandInHost;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.graalvm.wasm.api.Dictionary;
import org.graalvm.wasm.api.Global;
import org.graalvm.wasm.api.GlobalDescriptor;
import org.graalvm.wasm.api.Instance;
import org.graalvm.wasm.api.Module;
import org.graalvm.wasm.api.Table;
import org.graalvm.wasm.api.TableDescriptor;
import org.graalvm.wasm.api.WebAssemblyInstantiatedSource;
import org.graalvm.wasm.memory.ByteArrayWasmMemory;
import org.junit.Test;

public class WasmLanguageTest {
    /**
     * Uses the uncached library, so any receiver works without a prepared node.
     */
    static InteropLibrary lib(Object receiver) {
        return LibraryFactory.resolve(InteropLibrary.class).getUncached(receiver);
    }

    static Object read(Object receiver, String member) throws Exception {
        return lib(receiver).readMember(receiver, member);
    }

    /**
     * Asks for the size again on every step; a receiver that is not an array fails at the first
     * getArraySize.
     */
    static List<Object> elements(Object array) throws Exception {
        List<Object> elements = new ArrayList<>();
        for (long i = 0; i < lib(array).getArraySize(array); i++) {
            elements.add(lib(array).readArrayElement(array, i));
        }
        return elements;
    }

    static List<Object> members(Object receiver) throws Exception {
        // Passing false leaves internal members out, so only the public names come back, in the
        // order the receiver reports them.
        return elements(lib(receiver).getMembers(receiver, false));
    }

    static Path resource(String name) {
        // The path is relative to the working directory, so the tests must run from the project
        // root; for example, exporter maps to src/test/resources/exporter.wasm.
        return Path.of("src/test/resources", name + ".wasm");
    }

    @Test
    public void testExportsAndGlobals() throws Exception {
        Object instance = new StandInHost().eval(resource("exporter"));
        InteropLibrary lib = lib(instance);
        // List equality checks order too, and the boxed types below matter: counter must read as
        // Integer 41 and limit as Long 7.
        assertEquals(List.of("memory", "counter", "limit", "add", "table"), members(instance));
        assertEquals(41, read(instance, "counter"));
        assertEquals(7L, read(instance, "limit"));
        assertTrue(read(instance, "table") instanceof Table);
        lib.writeMember(instance, "counter", 42);
        assertEquals(42, read(instance, "counter"));
        assertFalse(lib.isMemberModifiable(instance, "limit"));
        // Each refusal has its own exception. The read-only limit and the function add give
        // UnsupportedMessageException, a double written into counter gives
        // UnsupportedTypeException, and an unknown name gives UnknownIdentifierException.
        assertThrows(UnsupportedMessageException.class, () -> lib.writeMember(instance, "limit", 8L));
        assertThrows(UnsupportedMessageException.class, () -> lib.writeMember(instance, "add", 8));
        assertThrows(UnsupportedTypeException.class, () -> lib.writeMember(instance, "counter", 1.5));
        assertThrows(UnknownIdentifierException.class, () -> read(instance, "nope"));
        assertFalse(lib.isMemberInsertable(instance, "nope"));
    }

    @Test
    public void testMemoryArray() throws Exception {
        Object memory = read(new StandInHost().eval(resource("exporter")), "memory");
        InteropLibrary lib = lib(memory);
        // The memory has 65536 bytes, and only the first six are compared: Hello and a zero byte.
        assertEquals(65536L, lib.getArraySize(memory));
        assertEquals(List.of((byte) 'H', (byte) 'e', (byte) 'l', (byte) 'l', (byte) 'o', (byte) 0), elements(memory).subList(0, 6));
        // An int -7 written at the last index, 65535, reads back as the byte -7. Index 65536, one
        // past the end, and index -1 are refused, and 300, outside the byte range, is refused by
        // type.
        lib.writeArrayElement(memory, 65535, -7);
        assertEquals((byte) -7, lib.readArrayElement(memory, 65535));
        assertFalse(lib.isArrayElementInsertable(memory, 65536));
        assertThrows(InvalidArrayIndexException.class, () -> lib.readArrayElement(memory, 65536));
        assertThrows(InvalidArrayIndexException.class, () -> lib.writeArrayElement(memory, -1, 1));
        assertThrows(UnsupportedTypeException.class, () -> lib.writeArrayElement(memory, 0, 300));
    }

    @Test
    public void testScope() throws Exception {
        StandInHost host = new StandInHost();
        Object exporter = host.eval(resource("exporter"));
        Object importer = host.eval(resource("importer"));
        // The scope lists each evaluated module by its file name without .wasm, in evaluation
        // order, and holds the very objects eval returned.
        Object scope = host.getScope("wasm");
        assertTrue(lib(scope).isScope(scope));
        assertEquals(WasmLanguage.class, lib(scope).getLanguage(scope));
        assertEquals(List.of("exporter", "importer"), members(scope));
        assertSame(exporter, read(scope, "exporter"));
        assertSame(importer, read(scope, "importer"));
    }

    @Test
    public void testLinking() throws Exception {
        StandInHost host = new StandInHost();
        Object exporter = host.eval(resource("exporter"));
        Object importer = host.eval(resource("importer"));
        // A write through the importer shows up in the exporter, so the two share one counter and
        // one memory.
        lib(importer).writeMember(importer, "counter", 5);
        assertEquals(5, read(exporter, "counter"));
        Object memory = read(importer, "memory");
        lib(memory).writeArrayElement(memory, 0, (int) 'J');
        assertEquals((byte) 'J', elements(read(exporter, "memory")).get(0));
    }

    @Test
    public void testErrors() {
        // On its own in a fresh host, the importer finds no exporter, and the test pins the whole
        // message.
        WasmException missing = assertThrows(WasmException.class, () -> new StandInHost().eval(resource("importer")));
        assertEquals("unknown import: exporter.counter", missing.getMessage());
        // Option errors come from the constructor, before any eval: once for a name the language
        // does not define, and once for the value yes where UseUnsafeMemory takes true or false.
        assertThrows(IllegalArgumentException.class, () -> new StandInHost("--wasm.Nope=1"));
        assertThrows(IllegalArgumentException.class, () -> new StandInHost("--wasm.UseUnsafeMemory=yes"));
        // The Module constructor parses at once, and text such as (module) is not a binary, so it
        // is refused.
        WasmException notWasm = assertThrows(WasmException.class, () -> new Module("(module)".getBytes()));
        assertTrue(notWasm.getMessage().contains("Not a WebAssembly binary"));
        // Each byte array is made to fail a different length check, and only part of each message
        // is matched.
        byte[] truncated = {0, 'a', 's', 'm', 1, 0, 0, 0, 1, 2, 1, 0x60};
        assertTrue(assertThrows(WasmException.class, () -> new Module(truncated)).getMessage().contains("unexpected end"));
        byte[] oversizedSection = {0, 'a', 's', 'm', 1, 0, 0, 0, 0, (byte) 0xF8, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 7, 0};
        assertTrue(assertThrows(WasmException.class, () -> new Module(oversizedSection)).getMessage().contains("section size out of bounds"));
        byte[] oversizedVector = {0, 'a', 's', 'm', 1, 0, 0, 0, 1, 9, 1, 0x60, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 7, 0x7F, 0};
        assertTrue(assertThrows(WasmException.class, () -> new Module(oversizedVector)).getMessage().contains("unexpected end"));
    }

    @Test
    public void testApi() throws Exception {
        Global counter = new Global(new GlobalDescriptor("i32", true), 3);
        Dictionary fields = new Dictionary();
        // An API-made mutable global with initial value 3, and a memory, are passed in as the
        // fields the importer expects under the module name exporter.
        fields.addMembers(new Object[]{"counter", counter, "memory", new ByteArrayWasmMemory(1, null)});
        Dictionary importObject = new Dictionary();
        importObject.addMembers(new Object[]{"exporter", fields});
        Module module = new Module(Files.readAllBytes(resource("importer")));
        Instance instance = new Instance(module, importObject);
        Object exports = read(instance, "exports");
        // The instance exports the very Global passed in, and a write to its value member is seen
        // on the next read.
        assertSame(counter, read(exports, "counter"));
        lib(counter).writeMember(counter, "value", 9);
        assertEquals(9, read(counter, "value"));
        assertEquals(List.of("counter", "memory"), members(exports));

        // An int 2 given to an f64 global reads back as Double 2.0, and an immutable global
        // refuses writes.
        Global constant = new Global(new GlobalDescriptor("f64", false), 2);
        assertEquals(2.0, read(constant, "value"));
        assertThrows(UnsupportedMessageException.class, () -> lib(constant).writeMember(constant, "value", 1.0));
        assertEquals(List.of("value", "mutable"), members(constant.descriptor()));
        assertEquals("f64", read(constant.descriptor(), "value"));

        Table table = new Table(new TableDescriptor("anyfunc", 2, 10));
        // length reads back the initial size 2 given to the descriptor.
        assertEquals(2, read(table, "length"));
        assertEquals(List.of("element", "initial", "maximum"), members(table.descriptor()));
        assertThrows(IllegalArgumentException.class, () -> new TableDescriptor("externref", 1, null));

        WebAssemblyInstantiatedSource source = new WebAssemblyInstantiatedSource(module, instance);
        assertEquals(List.of("module", "instance"), members(source));
        assertSame(module, read(source, "module"));
        assertSame(instance, read(source, "instance"));
        // An empty import object leaves the importer's imports unresolved, so instantiation fails.
        assertThrows(WasmException.class, () -> new Instance(module, new Dictionary()));
    }
}
