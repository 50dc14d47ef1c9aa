/*
 * A function bound by index to a module instance, either a Java builtin or code in the module's
 * bytes. execute turns interop arguments into raw-bit longs, invoke turns a Java stack overflow
 * into a trap, and call interprets the bytecode in place. The interpreter relies on the jumps and
 * constants tables built by the parser, a long operand stack sized by maxStack and a label stack
 * of three ints per open block. Nested calls recurse on the Java stack through the static call
 * helper, and numeric instructions go through unary and binary.
 */
package org.graalvm.wasm;

import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

import java.util.Arrays;
import java.util.function.ToLongFunction;

import org.graalvm.wasm.WasmModule.Code;
import org.graalvm.wasm.WasmModule.FunctionType;
import org.graalvm.wasm.api.Global;
import org.graalvm.wasm.api.Table;
import org.graalvm.wasm.memory.WasmMemory;

/**
 * A function of a module instance, as it is exported, imported and held in tables. Through
 * interop it is executable: numbers in, its result out. {@link #call} interprets its code.
 *
 * Inside the interpreter a value is a long of raw bits: an i32 or an f32 in the low 32 bits, an
 * i64 or an f64 in all 64.
 */
@ExportLibrary(InteropLibrary.class)
public final class WasmFunctionInstance {
    /**
     * The index runs over the module's whole function space, imported functions first and declared
     * ones after them.
     */
    private final WasmInstance instance;
    private final int index;
    /** The Java body of a builtin module's function; null for one with WebAssembly code. */
    private final ToLongFunction<long[]> builtin;

    WasmFunctionInstance(WasmInstance instance, int index, ToLongFunction<long[]> builtin) {
        this.instance = instance;
        this.index = index;
        this.builtin = builtin;
    }

    public FunctionType type() {
        // The type is looked up in module.functions by the same index.
        return instance.module.functions.get(index);
    }

    @ExportMessage
    boolean isExecutable() {
        return true;
    }

    /**
     * Converts each argument to the type of its parameter, calls the function and returns its
     * result: an Integer, Long, Float or Double, or null when it has none.
     */
    @ExportMessage
    Object execute(Object[] arguments) throws ArityException, UnsupportedTypeException {
        // Each argument is converted by its parameter's type name and then reduced to raw bits; a
        // wrong argument count throws ArityException before any conversion.
        byte[] params = type().params();
        if (arguments.length != params.length) {
            throw ArityException.create(params.length, arguments.length);
        }
        long[] values = new long[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = bits(Global.convert(WasmModule.typeName(params[i]), arguments[i]));
        }
        long result = invoke(values);
        byte[] results = type().results();
        // Only the first result type is used, and a function with no results returns null.
        return results.length == 0 ? null : value(results[0], result);
    }

    /** Calls the function from outside WebAssembly, where a runaway recursion ends in a trap. */
    long invoke(long[] arguments) {
        // Every WebAssembly call is a Java call, so deep recursion shows up as StackOverflowError,
        // and this is where it becomes a trap.
        try {
            return call(arguments);
        } catch (StackOverflowError e) {
            throw new WasmException("call stack exhausted");
        }
    }

    /**
     * Runs the function's code on arguments of its parameter types.
     *
     * @return the result, or 0 when the function has none
     * @throws WasmException on a trap
     */
    long call(long[] arguments) {
        WasmTracing.trace("enter function %d with %d arguments", index, arguments.length);
        // A builtin skips the interpreter entirely.
        if (builtin != null) {
            return builtin.applyAsLong(arguments);
        }
        WasmModule module = instance.module;
        // codes holds only the declared functions, which follow the imported ones; with 2 imports
        // and 3 bodies, functions.size() is 5 and function 3 maps to codes.get(1).
        Code code = module.codes.get(index - (module.functions.size() - module.codes.size()));
        // constants is null unless the parser built a pool.
        long[] constants = code.constants();
        byte[] bytes = module.bytes;
        int[] jumps = code.jumps();
        int start = code.start();
        // Locals are the arguments followed by the declared locals, which copyOf pads with zero.
        long[] locals = Arrays.copyOf(arguments, arguments.length + code.locals().length);
        long[] stack = new long[code.maxStack()];
        int sp = 0;
        // Three ints a label: the stack height where its block starts, the number of values that
        // a branch to it keeps, and where the branch goes: a loop's start, else the block's end.
        // The first label is the function's own.
        int[] labels = new int[3 * code.maxDepth()];
        // A branch to the function label keeps as many values as the function has results and
        // jumps to the final end byte; that end then pops the label and the loop stops.
        labels[1] = type().results().length;
        labels[2] = code.end() - 1;
        // lp counts the ints in use, starting just past the function's own label.
        int lp = 3;
        int pc = start;
        while (pc < code.end()) {
            int opcode = bytes[pc++] & 0xFF;
            switch (opcode) {
                case 0x00:
                    throw new WasmException("unreachable");
                case 0x01:
                    break;
                case 0x02:
                case 0x03:
                case 0x04: {
                    int jump = jumps[pc - 1 - start];
                    // The block type byte is skipped, and 0x40 means no result while anything else
                    // means one value.
                    int arity = bytes[pc++] == 0x40 ? 0 : 1;
                    // The if condition is popped before the label is pushed, so the label's height
                    // excludes it.
                    boolean skip = opcode == 0x04 && (int) stack[--sp] == 0;
                    labels[lp++] = sp;
                    // A branch to a loop keeps no values and goes back to just after its block
                    // type; a branch to a block or an if goes to its end, and for an if with an
                    // else that end is read from the else's slot.
                    labels[lp++] = opcode == 0x03 ? 0 : arity;
                    labels[lp++] = opcode == 0x03 ? pc : bytes[jump] == 0x05 ? jumps[jump - start] : jump;
                    if (skip) {
                        // A false condition jumps past the else into the else arm, or straight to
                        // the end when there is none, where the end pops the label.
                        pc = bytes[jump] == 0x05 ? jump + 1 : jump;
                    }
                    break;
                }
                case 0x05:
                    // The then arm reached its else, so it jumps to the end stored in the else's
                    // slot, and that end pops the label.
                    pc = jumps[pc - 1 - start];
                    break;
                case 0x0B:
                    // The function's final end also passes here, leaving lp at 0 as the loop
                    // exits.
                    lp -= 3;
                    break;
                case 0x0C:
                case 0x0D:
                case 0x0E:
                case 0x0F: {
                    int depth;
                    if (opcode == 0x0F) {
                        // return targets the function label; lp / 3 - 1 is its depth, so lp drops
                        // back to 3.
                        depth = lp / 3 - 1;
                    } else if (opcode == 0x0E) {
                        // The count is read, the index popped and the count itself skipped;
                        // targets are then skipped until the index is reached or none remain. An
                        // index beyond count, or one whose unsigned value exceeds 2^31, never
                        // equals i and so reaches the default.
                        int count = u32(bytes, pc);
                        int choice = (int) stack[--sp];
                        pc = skip(bytes, pc);
                        for (int i = 0; i < count && i != choice; i++) {
                            pc = skip(bytes, pc);
                        }
                        depth = u32(bytes, pc);
                    } else if (opcode == 0x0D && (int) stack[--sp] == 0) {
                        pc = skip(bytes, pc);
                        break;
                    } else {
                        depth = u32(bytes, pc);
                    }
                    // Inner labels are dropped but the target stays: a block's end pops it when
                    // the branch arrives there, and a loop's body runs again inside it.
                    lp -= 3 * depth;
                    int height = labels[lp - 3];
                    int arity = labels[lp - 2];
                    // The top arity values move down to the label's height; with height 2, arity 1
                    // and sp 5, stack[4] goes to stack[2] and sp becomes 3.
                    System.arraycopy(stack, sp - arity, stack, height, arity);
                    sp = height + arity;
                    pc = labels[lp - 1];
                    break;
                }
                case 0x10:
                    sp = call(instance.functions[u32(bytes, pc)], stack, sp);
                    pc = skip(bytes, pc);
                    break;
                case 0x11: {
                    FunctionType expected = module.types.get(u32(bytes, pc));
                    // The +1 skips the reserved zero byte after the type index.
                    pc = skip(bytes, pc) + 1;
                    int element = (int) stack[--sp];
                    Table table = instance.table;
                    // The unsigned comparison also treats a negative element index as out of
                    // range.
                    if (Integer.compareUnsigned(element, table.length()) >= 0) {
                        throw new WasmException("undefined element");
                    }
                    WasmFunctionInstance function = (WasmFunctionInstance) table.get(element);
                    if (function == null) {
                        throw new WasmException("uninitialized element");
                    }
                    if (!function.type().matches(expected)) {
                        throw new WasmException("indirect call type mismatch");
                    }
                    sp = call(function, stack, sp);
                    break;
                }
                case 0x1A:
                    sp--;
                    break;
                case 0x1B:
                    sp -= 2;
                    // The condition and the second operand are popped; when the condition is 0 the
                    // second overwrites the first, otherwise the first stays on top.
                    if ((int) stack[sp + 1] == 0) {
                        stack[sp - 1] = stack[sp];
                    }
                    break;
                case 0x20:
                    stack[sp++] = locals[u32(bytes, pc)];
                    pc = skip(bytes, pc);
                    break;
                case 0x21:
                    locals[u32(bytes, pc)] = stack[--sp];
                    pc = skip(bytes, pc);
                    break;
                case 0x22:
                    locals[u32(bytes, pc)] = stack[sp - 1];
                    pc = skip(bytes, pc);
                    break;
                case 0x23:
                    // Globals hold boxed values, so reading one turns it back into bits.
                    stack[sp++] = bits(instance.globals[u32(bytes, pc)].getValue());
                    pc = skip(bytes, pc);
                    break;
                case 0x24: {
                    int global = u32(bytes, pc);
                    // setValue is given a boxed value of the global's declared type.
                    instance.globals[global].setValue(value(module.globals.get(global).valueType(), stack[--sp]));
                    pc = skip(bytes, pc);
                    break;
                }
                case 0x3F:
                    stack[sp++] = instance.memory.size();
                    pc++;
                    break;
                case 0x40:
                    // The page delta on top of the stack is replaced by the result of grow; pc++
                    // skips the reserved byte.
                    stack[sp - 1] = instance.memory.grow((int) stack[sp - 1]);
                    pc++;
                    break;
                case 0x41:
                    // With a pool, the index sits in the opcode's jumps slot; otherwise the
                    // immediate is decoded, and the int cast sign-extends it exactly as the pool
                    // does.
                    stack[sp++] = constants != null ? constants[jumps[pc - 1 - start]] : (int) s64(bytes, pc);
                    pc = skip(bytes, pc);
                    break;
                case 0x42:
                    stack[sp++] = constants != null ? constants[jumps[pc - 1 - start]] : s64(bytes, pc);
                    pc = skip(bytes, pc);
                    break;
                case 0x43:
                    stack[sp++] = constants != null ? constants[jumps[pc - 1 - start]] : (int) fixed(bytes, pc, 4);
                    pc += 4;
                    break;
                case 0x44:
                    stack[sp++] = constants != null ? constants[jumps[pc - 1 - start]] : fixed(bytes, pc, 8);
                    pc += 8;
                    break;
                default:
                    // Of the opcodes up to 0x3E, only the loads and stores from 0x28 get here,
                    // because the parser rejects the others.
                    if (opcode <= 0x3E) {
                        // A load or a store: the alignment, then the offset.
                        pc = skip(bytes, pc);
                        // Both parts are widened as unsigned longs, so base 0xFFFFFFFF plus offset
                        // 4 gives 0x1_0000_0003 instead of wrapping.
                        long offset = Integer.toUnsignedLong(u32(bytes, pc));
                        pc = skip(bytes, pc);
                        // A load replaces its address with the value it reads; a store pops both
                        // the address and the value.
                        if (opcode <= 0x35) {
                            stack[sp - 1] = load(instance.memory, opcode, Integer.toUnsignedLong((int) stack[sp - 1]) + offset);
                        } else {
                            sp -= 2;
                            store(instance.memory, opcode, Integer.toUnsignedLong((int) stack[sp]) + offset, stack[sp + 1]);
                        }
                    } else if (opcode == 0x45 || opcode == 0x50 || opcode >= 0x67 && opcode <= 0x69 || opcode >= 0x79 && opcode <= 0x7B || opcode >= 0x8B && opcode <= 0x91 ||
                                    opcode >= 0x99 && opcode <= 0x9F || opcode >= 0xA7) {
                        stack[sp - 1] = unary(opcode, stack[sp - 1]);
                    } else {
                        sp--;
                        stack[sp - 1] = binary(opcode, stack[sp - 1], stack[sp]);
                    }
            }
        }
        // The result is the top of the stack, or 0 when the function leaves nothing.
        return sp == 0 ? 0 : stack[sp - 1];
    }

    /** Calls a function on the arguments on top of the stack, and pushes its result. */
    private static int call(WasmFunctionInstance function, long[] stack, int sp) {
        // The arguments are the top params.length slots; the result, if any, goes where the first
        // argument was, and the new height is returned.
        FunctionType type = function.type();
        int top = sp - type.params().length;
        long result = function.call(Arrays.copyOfRange(stack, top, sp));
        if (type.results().length > 0) {
            stack[top++] = result;
        }
        return top;
    }

    private static long load(WasmMemory memory, int opcode, long address) {
        switch (opcode) {
            case 0x28:
            case 0x2A:
            case 0x34:
                return memory.loadInt(address);
            case 0x29:
            case 0x2B:
                return memory.loadLong(address);
            case 0x2C:
            case 0x30:
                return memory.loadByte(address);
            case 0x2D:
            case 0x31:
                return memory.loadByte(address) & 0xFF;
            case 0x2E:
            case 0x32:
                return memory.loadShort(address);
            case 0x2F:
            case 0x33:
                return memory.loadShort(address) & 0xFFFF;
            default:
                // Only the zero-extending 32-bit load into i64 reaches here.
                return memory.loadInt(address) & 0xFFFFFFFFL;
        }
    }

    /**
     * The narrow stores keep the low bits of the value, which is why the 32-bit store into memory
     * from i64 shares the storeInt case.
     */
    private static void store(WasmMemory memory, int opcode, long address, long value) {
        switch (opcode) {
            case 0x36:
            case 0x38:
            case 0x3E:
                memory.storeInt(address, (int) value);
                break;
            case 0x37:
            case 0x39:
                memory.storeLong(address, value);
                break;
            case 0x3A:
            case 0x3C:
                memory.storeByte(address, (byte) value);
                break;
            default:
                memory.storeShort(address, (short) value);
        }
    }

    /** The numeric instructions of one operand: the tests, counts, float signs and roundings, and conversions. */
    private static long unary(int opcode, long x) {
        // The same long is viewed as an int, a float from its low bits, and a double.
        int i = (int) x;
        float f = Float.intBitsToFloat(i);
        double d = Double.longBitsToDouble(x);
        switch (opcode) {
            case 0x45:
                return i == 0 ? 1 : 0;
            case 0x50:
                return x == 0 ? 1 : 0;
            case 0x67:
                return Integer.numberOfLeadingZeros(i);
            case 0x68:
                return Integer.numberOfTrailingZeros(i);
            case 0x69:
                return Integer.bitCount(i);
            case 0x79:
                return Long.numberOfLeadingZeros(x);
            case 0x7A:
                return Long.numberOfTrailingZeros(x);
            case 0x7B:
                return Long.bitCount(x);
            case 0x8B:
                return i & 0x7FFFFFFF;
            case 0x8C:
                return i ^ 0x80000000;
            case 0x8D:
                return f32((float) Math.ceil(f));
            case 0x8E:
                return f32((float) Math.floor(f));
            case 0x8F:
                // Truncation toward zero takes the ceiling of negatives and the floor of
                // everything else.
                return f32((float) (f < 0 ? Math.ceil(f) : Math.floor(f)));
            case 0x90:
                // rint rounds halves to even.
                return f32((float) Math.rint(f));
            case 0x91:
                return f32((float) Math.sqrt(f));
            case 0x99:
                return x & Long.MAX_VALUE;
            case 0x9A:
                return x ^ Long.MIN_VALUE;
            case 0x9B:
                return f64(Math.ceil(d));
            case 0x9C:
                return f64(Math.floor(d));
            case 0x9D:
                return f64(d < 0 ? Math.ceil(d) : Math.floor(d));
            case 0x9E:
                return f64(Math.rint(d));
            case 0x9F:
                return f64(Math.sqrt(d));
            case 0xA7:
                return i;
            case 0xA8:
                // The valid input lies strictly between -2^31 - 1 and 2^31, so -2147483648.5
                // passes and truncates to Integer.MIN_VALUE, while -2147483649 traps.
                return (int) truncatable(f, -0x1p31 - 1, 0x1p31);
            case 0xA9:
                // Going through long keeps the low 32 bits, so 4294967295.0 becomes the bits
                // 0xFFFFFFFF.
                return (int) (long) truncatable(f, -1, 0x1p32);
            case 0xAA:
                return (int) truncatable(d, -0x1p31 - 1, 0x1p31);
            case 0xAB:
                return (int) (long) truncatable(d, -1, 0x1p32);
            case 0xAC:
                return i;
            case 0xAD:
                return i & 0xFFFFFFFFL;
            case 0xAE:
                // The lower bound is the double just below -2^63, so -2^63 itself passes.
                return (long) truncatable(f, -0x1.0000000000001p63, 0x1p63);
            case 0xAF:
                return unsignedLong(truncatable(f, -1, 0x1p64));
            case 0xB0:
                return (long) truncatable(d, -0x1.0000000000001p63, 0x1p63);
            case 0xB1:
                return unsignedLong(truncatable(d, -1, 0x1p64));
            case 0xB2:
                return f32(i);
            case 0xB3:
                return f32(i & 0xFFFFFFFFL);
            case 0xB4:
                return f32(x);
            case 0xB5:
                // Halved with the lost bit kept, so that the one rounding is right.
                return f32(x >= 0 ? x : (float) ((x >>> 1) | (x & 1)) * 2);
            case 0xB6:
                return f32((float) d);
            case 0xB7:
                return f64(i);
            case 0xB8:
                return f64(i & 0xFFFFFFFFL);
            case 0xB9:
                return f64(x);
            case 0xBA:
                // As in the f32 case above, a value with the top bit set is halved with its lost
                // bit kept and then doubled.
                return f64(x >= 0 ? x : (double) ((x >>> 1) | (x & 1)) * 2);
            case 0xBB:
                return f64(f);
            default:
                // The reinterpretations keep the bits.
                return x;
        }
    }

    /** The numeric instructions of two operands: the comparisons and the arithmetic. */
    private static long binary(int opcode, long x, long y) {
        // The i32 operations work on ints that wrap; the widened result is sign-extended, and only
        // its low 32 bits count.
        int a = (int) x;
        int b = (int) y;
        float f = Float.intBitsToFloat(a);
        float g = Float.intBitsToFloat(b);
        double d = Double.longBitsToDouble(x);
        double e = Double.longBitsToDouble(y);
        switch (opcode) {
            case 0x46:
                return bool(a == b);
            case 0x47:
                return bool(a != b);
            case 0x48:
                return bool(a < b);
            case 0x49:
                return bool(Integer.compareUnsigned(a, b) < 0);
            case 0x4A:
                return bool(a > b);
            case 0x4B:
                return bool(Integer.compareUnsigned(a, b) > 0);
            case 0x4C:
                return bool(a <= b);
            case 0x4D:
                return bool(Integer.compareUnsigned(a, b) <= 0);
            case 0x4E:
                return bool(a >= b);
            case 0x4F:
                return bool(Integer.compareUnsigned(a, b) >= 0);
            case 0x51:
                return bool(x == y);
            case 0x52:
                return bool(x != y);
            case 0x53:
                return bool(x < y);
            case 0x54:
                return bool(Long.compareUnsigned(x, y) < 0);
            case 0x55:
                return bool(x > y);
            case 0x56:
                return bool(Long.compareUnsigned(x, y) > 0);
            case 0x57:
                return bool(x <= y);
            case 0x58:
                return bool(Long.compareUnsigned(x, y) <= 0);
            case 0x59:
                return bool(x >= y);
            case 0x5A:
                return bool(Long.compareUnsigned(x, y) >= 0);
            case 0x5B:
                return bool(f == g);
            case 0x5C:
                return bool(f != g);
            case 0x5D:
                return bool(f < g);
            case 0x5E:
                return bool(f > g);
            case 0x5F:
                return bool(f <= g);
            case 0x60:
                return bool(f >= g);
            case 0x61:
                return bool(d == e);
            case 0x62:
                return bool(d != e);
            case 0x63:
                return bool(d < e);
            case 0x64:
                return bool(d > e);
            case 0x65:
                return bool(d <= e);
            case 0x66:
                return bool(d >= e);
            case 0x6A:
                return a + b;
            case 0x6B:
                return a - b;
            case 0x6C:
                return a * b;
            case 0x6D:
                // Only MIN_VALUE / -1 overflows; the remainder cases do not test for it because
                // Java's % already gives 0 there.
                return a == Integer.MIN_VALUE && b == -1 ? overflow() : a / nonZero(b);
            case 0x6E:
                return Integer.divideUnsigned(a, nonZero(b));
            case 0x6F:
                return a % nonZero(b);
            case 0x70:
                return Integer.remainderUnsigned(a, nonZero(b));
            case 0x71:
                return a & b;
            case 0x72:
                return a | b;
            case 0x73:
                return a ^ b;
            case 0x74:
                // Java masks int shift counts to 5 bits and long counts to 6, which gives the
                // modulo shift counts these instructions use.
                return a << b;
            case 0x75:
                return a >> b;
            case 0x76:
                return a >>> b;
            case 0x77:
                return Integer.rotateLeft(a, b);
            case 0x78:
                return Integer.rotateRight(a, b);
            case 0x7C:
                return x + y;
            case 0x7D:
                return x - y;
            case 0x7E:
                return x * y;
            case 0x7F:
                return x == Long.MIN_VALUE && y == -1 ? overflow() : x / nonZero(y);
            case 0x80:
                return Long.divideUnsigned(x, nonZero(y));
            case 0x81:
                return x % nonZero(y);
            case 0x82:
                return Long.remainderUnsigned(x, nonZero(y));
            case 0x83:
                return x & y;
            case 0x84:
                return x | y;
            case 0x85:
                return x ^ y;
            case 0x86:
                return x << y;
            case 0x87:
                return x >> y;
            case 0x88:
                return x >>> y;
            case 0x89:
                return Long.rotateLeft(x, (int) y);
            case 0x8A:
                return Long.rotateRight(x, (int) y);
            case 0x92:
                return f32(f + g);
            case 0x93:
                return f32(f - g);
            case 0x94:
                return f32(f * g);
            case 0x95:
                return f32(f / g);
            case 0x96:
                return f32(Math.min(f, g));
            case 0x97:
                return f32(Math.max(f, g));
            case 0x98:
                return f32(Math.copySign(f, g));
            case 0xA0:
                return f64(d + e);
            case 0xA1:
                return f64(d - e);
            case 0xA2:
                return f64(d * e);
            case 0xA3:
                return f64(d / e);
            case 0xA4:
                return f64(Math.min(d, e));
            case 0xA5:
                return f64(Math.max(d, e));
            default:
                // Only the last two-operand opcode, f64 copysign, reaches this default.
                return f64(Math.copySign(d, e));
        }
    }

    private static long bool(boolean value) {
        return value ? 1 : 0;
    }

    private static long f32(float value) {
        return Float.floatToRawIntBits(value);
    }

    private static long f64(double value) {
        return Double.doubleToRawLongBits(value);
    }

    private static int nonZero(int divisor) {
        if (divisor == 0) {
            throw new WasmException("integer divide by zero");
        }
        return divisor;
    }

    private static long nonZero(long divisor) {
        if (divisor == 0) {
            throw new WasmException("integer divide by zero");
        }
        return divisor;
    }

    private static long overflow() {
        throw new WasmException("integer overflow");
    }

    /** A float that truncates to an integer strictly between low and high, else a trap. */
    private static double truncatable(double value, double low, double high) {
        if (Double.isNaN(value)) {
            throw new WasmException("invalid conversion to integer");
        }
        // NaN would also fail this test, but it was already trapped above with its own message.
        if (!(value > low && value < high)) {
            throw new WasmException("integer overflow");
        }
        return value;
    }

    /** The unsigned 64-bit integer that a float in (-1, 2^64) truncates to. */
    private static long unsignedLong(double value) {
        // Values of 2^63 and above are lowered by 2^63 before the cast and then regain the top
        // bit; 2^63 + 2048 gives 0x8000000000000800.
        return value < 0x1p63 ? (long) value : (long) (value - 0x1p63) ^ Long.MIN_VALUE;
    }

    /** The bits of an Integer, Long, Float or Double. */
    private static long bits(Object value) {
        // A float's bits are widened from an int, so they are sign-extended and only the low 32
        // bits count.
        if (value instanceof Float f) {
            return Float.floatToRawIntBits(f);
        } else if (value instanceof Double d) {
            return Double.doubleToRawLongBits(d);
        }
        return ((Number) value).longValue();
    }

    /** The Integer, Long, Float or Double of those bits, as the value type says. */
    static Object value(byte valueType, long bits) {
        switch (valueType) {
            case 0x7F:
                return (int) bits;
            case 0x7E:
                return bits;
            case 0x7D:
                return Float.intBitsToFloat((int) bits);
            default:
                return Double.longBitsToDouble(bits);
        }
    }

    /** The unsigned LEB128 integer at pc. */
    private static int u32(byte[] bytes, int pc) {
        // There is no bound or length check, because the parser has already validated every
        // immediate; bytes FF FF FF FF 0F give -1 as the int shifts drop the excess bits.
        int value = 0;
        for (int shift = 0;; shift += 7) {
            byte b = bytes[pc++];
            value |= (b & 0x7F) << shift;
            if (b >= 0) {
                return value;
            }
        }
    }

    /** The signed LEB128 integer at pc. */
    private static long s64(byte[] bytes, int pc) {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = bytes[pc++];
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
        } while (b < 0);
        // Sign extension is the same as in BinaryParser.readSigned.
        return shift < 64 && (b & 0x40) != 0 ? value | -1L << shift : value;
    }

    /** The position after the LEB128 integer at pc. */
    private static int skip(byte[] bytes, int pc) {
        int next = pc;
        // A negative byte has its continuation bit set.
        while (bytes[next++] < 0) {
            // Continuation bytes.
        }
        return next;
    }

    /** The little-endian integer of that many bytes at pc. */
    private static long fixed(byte[] bytes, int pc, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            // The 0xFFL mask keeps a negative byte from sign-extending into the higher bytes.
            value |= (bytes[pc + i] & 0xFFL) << (8 * i);
        }
        return value;
    }
}
