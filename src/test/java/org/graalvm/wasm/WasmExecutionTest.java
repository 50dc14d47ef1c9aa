/*
 * Runs WebAssembly modules end to end and checks results, traps and conversions. Modules are
 * loaded by name through resource and evaluated by a host. Functions are read as members and
 * executed through InteropLibrary, and traps are recognised by the WasmException message. Each
 * call to linked uses a new host, so memory growth in one test doesn't carry into another.
 */
package org.graalvm.wasm;

import static org.graalvm.wasm.WasmLanguageTest.lib;
import static org.graalvm.wasm.WasmLanguageTest.read;
import static org.graalvm.wasm.WasmLanguageTest.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.oracle.truffle.api.StandInHost;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.graalvm.wasm.api.Dictionary;
import org.graalvm.wasm.api.Instance;
import org.graalvm.wasm.api.Module;
import org.graalvm.wasm.memory.WasmMemoryException;
import org.junit.Test;

public class WasmExecutionTest {
    static Object call(Object instance, String name, Object... arguments) throws Exception {
        Object function = read(instance, name);
        return lib(function).execute(function, arguments);
    }

    static String trap(Object instance, String name, Object... arguments) {
        // Returns only the trap message. A call that completes, or that throws any other
        // exception, fails the test.
        return assertThrows(WasmException.class, () -> call(instance, name, arguments)).getMessage();
    }

    /** What StandInHost's main prints for those arguments. */
    static String printed(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so a failing main doesn't
        // leave output captured.
        System.setOut(new PrintStream(printed));
        try {
            StandInHost.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    static Object linked(String... names) throws Exception {
        StandInHost host = new StandInHost();
        Object instance = null;
        // Evaluates each module in order in one host and returns the last, so a later module can
        // link against what earlier ones export.
        for (String name : names) {
            instance = host.eval(resource(name));
        }
        return instance;
    }

    @Test
    public void testComputing() throws Exception {
        Object program = linked("program");
        assertEquals(6765, call(program, "fib", 20));
        assertEquals(2432902008176640000L, call(program, "fact", 20));
        // Mixed argument types are accepted: 3 and 4.0 give the hypotenuse 5.0, and 1.5 times 2.5f
        // gives 3.75f.
        assertEquals(5.0, call(program, "hypot", 3, 4.0));
        assertEquals(3.75f, call(program, "mulf", 1.5, 2.5f));
        assertEquals(101, call(program, "dispatch", 1));
        assertEquals(-1, call(program, "dispatch", 7));
        assertEquals(4294967292L, call(program, "widths"));
        assertEquals(4 * -2L + 254 + 65534 + 4294967294L + 254, read(program, "total"));
        // grow returns the old size, 1, after adding 2 pages. size then reports 3, and the last
        // four bytes, at 196604, read as zero because new pages are zeroed.
        assertEquals(1, call(program, "grow", 2));
        assertEquals(3, call(program, "size"));
        assertEquals(0, call(program, "load", 3 * 65536 - 4));

        // The command-line path prints 20! for the same module; the output is checked after
        // trimming the line end.
        assertEquals("2432902008176640000", printed(resource("program").toString(), "fact", "20").trim());
    }

    @Test
    public void testStartFunction() throws Exception {
        Object caller = linked("exporter", "caller");
        // Read without any call first, so these values were set during instantiation.
        assertEquals(1, read(caller, "ready"));
        assertEquals((byte) 42, lib(read(caller, "memory")).readArrayElement(read(caller, "memory"), 0));
    }

    @Test
    public void testCallIndirect() throws Exception {
        Object caller = linked("exporter", "caller");
        assertEquals(5, call(caller, "apply", 0, 2, 3));
        assertEquals("indirect call type mismatch", trap(caller, "apply", 1, 2, 3));
        assertEquals("uninitialized element", trap(caller, "apply", 2, 2, 3));
        assertEquals("undefined element", trap(caller, "apply", 3, 2, 3));
        assertEquals("undefined element", trap(caller, "apply", -1, 2, 3));
    }

    @Test
    public void testTraps() throws Exception {
        Object program = linked("program");
        assertEquals("unreachable", trap(program, "crash"));
        assertEquals("integer divide by zero", trap(program, "div", 1, 0));
        // Integer.MIN_VALUE / -1 has no i32 result, so it traps rather than wrapping.
        assertEquals("integer overflow", trap(program, "div", Integer.MIN_VALUE, -1));
        assertEquals("invalid conversion to integer", trap(program, "trunc", Double.NaN));
        assertEquals("call stack exhausted", trap(program, "forever", 0));
        // This instance is fresh, with one page, so a 4-byte load at 65533 reaches past 65536.
        assertThrows(WasmMemoryException.class, () -> call(program, "load", 65533));
        // Arity and argument type errors surface as interop exceptions, not as traps; 0.5 doesn't
        // fit an i32.
        assertThrows(ArityException.class, () -> call(program, "div", 1));
        assertThrows(UnsupportedTypeException.class, () -> call(program, "div", 1, 0.5));
    }

    @Test
    public void testImportedFunctions() throws Exception {
        assertEquals(5, call(linked("exporter", "caller"), "sum", 2, 3));

        Object exporter = linked("exporter");
        Dictionary fields = new Dictionary();
        fields.addMembers(new Object[]{"add", read(exporter, "add")});
        Dictionary importObject = new Dictionary();
        importObject.addMembers(new Object[]{"exporter", fields});
        // Links the caller by hand: the import object maps "exporter" to a Dictionary holding
        // "add", which Instance reads as importObject.exporter.add.
        Instance instance = new Instance(new Module(Files.readAllBytes(resource("caller"))), importObject);
        Object exports = read(instance, "exports");
        assertEquals(7, call(exports, "sum", 3, 4));
        // Exported globals arrive as objects whose "value" member holds the number.
        assertEquals(1, read(read(exports, "ready"), "value"));
    }

    @Test
    public void testIntegerRules() throws Exception {
        Object rules = linked("rules");
        assertEquals(-2, call(rules, "i32.div_s", -7, 3));
        // -7 read unsigned is 4294967289, and 4294967289 / 3 is 1431655763 with remainder 0, which
        // the i32.rem_u line also checks.
        assertEquals(1431655763, call(rules, "i32.div_u", -7, 3));
        assertEquals(-1, call(rules, "i32.rem_s", -7, 3));
        // The remainder of MIN_VALUE by -1 is 0 rather than a trap, unlike div_s on the same
        // operands.
        assertEquals(0, call(rules, "i32.rem_s", Integer.MIN_VALUE, -1));
        assertEquals(0, call(rules, "i32.rem_u", -7, 3));
        assertEquals("integer divide by zero", trap(rules, "i32.rem_u", 1, 0));
        assertEquals("integer divide by zero", trap(rules, "i64.rem_s", 1, 0));
        assertEquals("integer overflow", trap(rules, "i64.div_s", Long.MIN_VALUE, -1));
        assertEquals(0L, call(rules, "i64.rem_s", Long.MIN_VALUE, -1));
        // -1 read unsigned is 2^64 - 1; halved, it gives Long.MAX_VALUE with remainder 1.
        assertEquals(Long.MAX_VALUE, call(rules, "i64.div_u", -1, 2));
        assertEquals(1L, call(rules, "i64.rem_u", -1, 2));
        // Shift counts are taken modulo the width, so shifting by 33 shifts by 1.
        assertEquals(2, call(rules, "i32.shl", 1, 33));
        assertEquals(-1, call(rules, "i32.shr_s", -2, 1));
        assertEquals(Integer.MAX_VALUE, call(rules, "i32.shr_u", -2, 1));
        assertEquals(1L, call(rules, "i64.shr_u", Long.MIN_VALUE, 63));
        // 0x80000001 rotated left by 1 moves the top bit to the bottom, giving 3.
        assertEquals(3, call(rules, "i32.rotl", Integer.MIN_VALUE + 1, 1));
        assertEquals(Integer.MIN_VALUE, call(rules, "i32.rotr", 1, 33));
        assertEquals(1L, call(rules, "i64.rotl", Long.MIN_VALUE, 1));
        assertEquals(List.of(32, 32, 0, 64L, 64L), List.of(call(rules, "i32.clz", 0), call(rules, "i32.ctz", 0), call(rules, "i32.popcnt", 0), call(rules, "i64.clz", 0), call(rules, "i64.popcnt", -1)));
        assertEquals(0, call(rules, "i32.lt_u", -1, 1));
        // 1 is below -1 when both are read unsigned. Comparisons return an i32 0 or 1, even for
        // i64 operands.
        assertEquals(1, call(rules, "i64.lt_u", 1, -1));
    }

    @Test
    public void testFloatRules() throws Exception {
        Object rules = linked("rules");
        // min and max order -0.0 below 0.0, and a NaN operand makes the result NaN.
        assertEquals(-0.0f, call(rules, "f32.min", 0.0f, -0.0f));
        assertEquals(0.0f, call(rules, "f32.max", -0.0f, 0.0f));
        assertEquals(Float.NaN, call(rules, "f32.min", Float.NaN, 1));
        assertEquals(Double.NaN, call(rules, "f64.max", 1, Double.NaN));
        assertEquals(-0.0, call(rules, "f64.min", 0.0, -0.0));
        assertEquals(-1.5f, call(rules, "f32.copysign", 1.5, -0.0));
        assertEquals(-0.0f, call(rules, "f32.neg", 0));
        assertEquals(Double.NEGATIVE_INFINITY, call(rules, "f64.div", -1, 0));
        assertEquals(0, call(rules, "f64.lt", Double.NaN, 1));
        // nearest rounds ties to even, so 2.5 gives 2 and -3.5 gives -4. It also keeps the sign of
        // -0.5, giving -0.0.
        assertEquals(2.0f, call(rules, "f32.nearest", 2.5));
        assertEquals(-4.0, call(rules, "f64.nearest", -3.5));
        assertEquals(-0.0, call(rules, "f64.nearest", -0.5));
        assertEquals(-0.0f, call(rules, "f32.trunc", -0.75));
        assertEquals(-0.0, call(rules, "f64.ceil", -0.5));
        assertEquals(-1.0, call(rules, "f64.floor", -0.5));
        assertEquals(Float.NaN, call(rules, "f32.sqrt", -1));
        // abs clears only the sign bit, so the NaN payload bit 1 survives.
        assertEquals(0x7FF8000000000001L, Double.doubleToRawLongBits((Double) call(rules, "f64.abs", Double.longBitsToDouble(0xFFF8000000000001L))));
        // neg flips only the sign bit of a NaN. 0x7FC00000 becomes 0xFFC00000, and the signalling
        // pattern 0x7FA00000 becomes 0xFFA00000 with every other bit kept.
        assertEquals(0xFFC00000, call(rules, "i32.reinterpret_f32", call(rules, "f32.neg", Float.NaN)));
        assertEquals(0xFFA00000, call(rules, "i32.reinterpret_f32", call(rules, "f32.neg", Float.intBitsToFloat(0x7FA00000))));
    }

    @Test
    public void testConversionRules() throws Exception {
        Object rules = linked("rules");
        // Truncation is toward zero, so -2147483648.9 and 2147483647.9 still fit, while
        // 2147483648.0 overflows.
        assertEquals(-2147483648, call(rules, "i32.trunc_f64_s", -2147483648.9));
        assertEquals(2147483647, call(rules, "i32.trunc_f64_s", 2147483647.9));
        assertEquals("integer overflow", trap(rules, "i32.trunc_f64_s", 2147483648.0));
        assertEquals(-1, call(rules, "i32.trunc_f64_u", 4294967295.5));
        // -0.9 truncates to -0, which fits as unsigned, but -1 does not.
        assertEquals(0, call(rules, "i32.trunc_f64_u", -0.9));
        assertEquals("integer overflow", trap(rules, "i32.trunc_f64_u", -1));
        assertEquals("integer overflow", trap(rules, "i32.trunc_f32_u", 4294967296.0));
        assertEquals("invalid conversion to integer", trap(rules, "i32.trunc_f32_u", Float.NaN));
        assertEquals(Long.MIN_VALUE, call(rules, "i64.trunc_f64_s", -0x1p63));
        assertEquals("integer overflow", trap(rules, "i64.trunc_f64_s", 0x1p63));
        assertEquals("integer overflow", trap(rules, "i64.trunc_f32_s", Float.NEGATIVE_INFINITY));
        assertEquals(-2048L, call(rules, "i64.trunc_f64_u", 0x1p64 - 2048));
        assertEquals("integer overflow", trap(rules, "i64.trunc_f64_u", 0x1p64));
        assertEquals(4294967296.0f, call(rules, "f32.convert_i32_u", -1));
        assertEquals(0x1p64f, call(rules, "f32.convert_i64_u", -1));
        // Read unsigned, the argument is 2^63 + 2^39 + 1. Floats near 2^63 are 2^40 apart, so the
        // value lies just past the midpoint and rounds up to 2^63 + 2^40, which is
        // 9223373136366403584.
        assertEquals(9223373136366403584.0f, call(rules, "f32.convert_i64_u", Long.MIN_VALUE + 0x8000000001L));
        // 2^63 + 1 needs 64 significant bits, more than a double's 53, so it rounds to 2^63.
        assertEquals(0x1p63, call(rules, "f64.convert_i64_u", Long.MIN_VALUE + 1));
        // 1e39 exceeds the largest float, about 3.4e38, so demotion gives infinity.
        assertEquals(Float.POSITIVE_INFINITY, call(rules, "f32.demote_f64", 1e39));
        assertEquals(-1L, Double.doubleToRawLongBits((Double) call(rules, "f64.reinterpret_i64", -1)));
        assertEquals(4294967295L, call(rules, "i64.extend_i32_u", -1));
        assertEquals(-1, call(rules, "i32.wrap_i64", 0xFFFFFFFFL));
    }

    @Test
    public void testMemoryAndControlRules() throws Exception {
        Object rules = linked("rules");
        assertEquals(0L, call(rules, "i64.load offset", 0));
        assertThrows(WasmMemoryException.class, () -> call(rules, "i64.load offset", 1));
        assertThrows(WasmMemoryException.class, () -> call(rules, "i64.load offset", -1));
        // Only the low 16 bits, 0xBEEF, are stored and read back.
        assertEquals(0xBEEF, call(rules, "i32.store16", 100, 0x1234BEEF));
        assertEquals(1, call(rules, "memory.grow", 1));
        assertEquals(-1, call(rules, "memory.grow", 1));
        // A delta of -1 is read as unsigned, far beyond any maximum, so grow reports -1.
        assertEquals(-1, call(rules, "memory.grow", -1));
        assertEquals(20, call(rules, "select", 0));
        assertEquals(10, call(rules, "select", -1));
        assertEquals(1, call(rules, "if", 5));
        assertEquals(2, call(rules, "if", 0));
        assertEquals(4, call(rules, "return", 10));
    }
}
