/*
 * Tests how --wasm options passed to StandInHost change module behavior. It uses call and printed
 * from WasmExecutionTest and the interop helpers from WasmLanguageTest. Each test builds its own
 * hosts, so options never carry over between tests. Only testTracing touches shared state, the
 * wasm logger, and it restores that state in a finally block.
 */
package org.graalvm.wasm;

import static org.graalvm.wasm.WasmExecutionTest.call;
import static org.graalvm.wasm.WasmExecutionTest.printed;
import static org.graalvm.wasm.WasmLanguageTest.lib;
import static org.graalvm.wasm.WasmLanguageTest.read;
import static org.graalvm.wasm.WasmLanguageTest.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.oracle.truffle.api.StandInHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.graalvm.wasm.memory.UnsafeWasmMemory;
import org.graalvm.wasm.memory.WasmMemoryException;
import org.junit.Test;

public class WasmOptionsTest {
    @Test
    public void testBuiltins() throws Exception {
        // Each entry has the form name:builtin; here spectest and env are both served by the
        // spectest builtin, and %n matches the platform line separator.
        String output = printed("--wasm.Builtins=spectest:spectest,env:spectest", resource("printer").toString(), "show", "42");
        assertEquals(String.format("42%n2.5%n-9000000000%n0.1%n"), output);
        // A bad builtin passes the constructor's option check and fails only at eval, as does an
        // entry with no colon.
        WasmException unknown = assertThrows(WasmException.class, () -> new StandInHost("--wasm.Builtins=x:nope").eval(resource("printer")));
        assertTrue(unknown.getMessage().contains("unknown builtin module nope"));
        assertThrows(WasmException.class, () -> new StandInHost("--wasm.Builtins=spectest").eval(resource("printer")));
    }

    @Test
    public void testUnsafeMemory() throws Exception {
        Object program = new StandInHost("--wasm.UseUnsafeMemory=true").eval(resource("program"));
        assertEquals(4294967292L, call(program, "widths"));
        // The memory size checked below is three 65536-byte pages, so the first grow returned 1
        // with one page before it, and the second returned -1 and left the size unchanged.
        assertEquals(1, call(program, "grow", 2));
        assertEquals(-1, call(program, "grow", 1));
        Object memory = read(program, "memory");
        assertTrue(memory instanceof UnsafeWasmMemory);
        assertEquals(3L * 65536, lib(memory).getArraySize(memory));
        // After -128 is written to the last byte, the four-byte load at 3 * 65536 - 4 gives
        // Integer.MIN_VALUE, which needs the three bytes before it to be zero and the load to be
        // little-endian. A load starting one byte later would run past the end, and that throws.
        lib(memory).writeArrayElement(memory, 3 * 65536 - 1, -128);
        assertEquals(Integer.MIN_VALUE, call(program, "load", 3 * 65536 - 4));
        assertEquals((byte) -2, lib(memory).readArrayElement(memory, 8));
        assertThrows(WasmMemoryException.class, () -> call(program, "load", 3 * 65536 - 3));
    }

    @Test
    public void testAsyncParsing() throws Exception {
        // These options must not change results: fib(20) still gives 6765, and a malformed file
        // fails with the same message as under a default host.
        StandInHost host = new StandInHost("--wasm.AsyncParsingBinarySize=0", "--wasm.AsyncParsingStackSize=512");
        assertEquals(6765, call(host.eval(resource("program")), "fib", 20));
        Path malformed = Files.write(Files.createTempFile("malformed", ".wasm"), new byte[]{0, 'a', 's', 'm', 1, 0, 0, 0, 1, 2, 1, 0x60});
        String message = assertThrows(WasmException.class, () -> new StandInHost().eval(malformed)).getMessage();
        assertEquals(message, assertThrows(WasmException.class, () -> host.eval(malformed)).getMessage());
        Files.delete(malformed);
    }

    @Test
    public void testStoreConstantsPolicy() throws Exception {
        for (String policy : new String[]{"ALL", "NONE"}) {
            // The expected values are Java constant expressions, so -123456 - 2147483647 wraps to
            // the int 2147360193. List.equals also compares the boxed types, which are Integer,
            // Long, Float and Double.
            Object constants = new StandInHost("--wasm.StoreConstantsPolicy=" + policy).eval(resource("constants"));
            List<Object> results = List.of(call(constants, "i32"), call(constants, "i64"), call(constants, "f32"), call(constants, "f64"));
            assertEquals(List.of(-123456 - 2147483647, 0x7fffffffffffL + Long.MIN_VALUE, -1.25f * 0x1p100f, 2.5 - -0.1), results);
        }
        assertThrows(IllegalArgumentException.class, () -> new StandInHost("--wasm.StoreConstantsPolicy=SOME"));
    }

    @Test
    public void testTracing() throws Exception {
        Logger logger = Logger.getLogger("wasm");
        List<String> messages = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler records the wasm logger's messages, and the finally block removes it and
        // resets the level so later tests log nothing extra.
        logger.addHandler(handler);
        try {
            Object program = new StandInHost().eval(resource("program"));
            call(program, "fib", 1);
            // Nothing is logged at the default level, while at FINEST one call of fib(1) logs
            // exactly one line.
            assertEquals(List.of(), messages);
            logger.setLevel(Level.FINEST);
            call(program, "fib", 1);
            assertEquals(List.of("enter function 0 with 1 arguments"), messages);
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(null);
        }
    }
}
