/*
 * Decodes a WebAssembly binary in one forward pass, with a single cursor, offset, that every read
 * helper advances and that fail() reports in its messages. readModule checks the header and then
 * walks the sections in id order, filling the lists of one WasmModule in place. Later sections
 * check their indices against counts that earlier sections have already added, so imports and the
 * function section must be read before exports, start, elements and code refer to them. Each
 * function body goes through readInstructions, which leaves the bytes untouched and records block
 * targets and, optionally, constants in side tables indexed by position from the body start. Every
 * failure is a WasmException.
 */
package org.graalvm.wasm;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.graalvm.wasm.WasmModule.Code;
import org.graalvm.wasm.WasmModule.Export;
import org.graalvm.wasm.WasmModule.FunctionType;
import org.graalvm.wasm.WasmModule.GlobalGet;
import org.graalvm.wasm.WasmModule.GlobalType;
import org.graalvm.wasm.WasmModule.Import;
import org.graalvm.wasm.WasmModule.Limits;
import org.graalvm.wasm.WasmModule.Segment;

/**
 * Decodes the binary format of WebAssembly 1.0 into a {@link WasmModule}. Function bodies are
 * kept as they are, for the interpreter.
 */
public final class BinaryParser {
    /**
     * The whole binary, which is also handed to the module; each Code records start and end
     * positions into it rather than a copy of its body.
     */
    private final byte[] bytes;
    private final WasmModule module;
    /**
     * When true, readInstructions decodes each const immediate into a per-body pool and records
     * its pool index in the jumps slot of that opcode.
     */
    private final boolean storeConstants;
    /**
     * The read cursor shared by every helper; because fail() prints it, a message names the
     * position just past whatever was last consumed.
     */
    private int offset;

    private BinaryParser(byte[] bytes, boolean storeConstants) {
        this.bytes = bytes;
        this.module = new WasmModule(bytes);
        this.storeConstants = storeConstants;
    }

    /**
     * @param policy ALL to store each function's constants in a pool, NONE to leave them in its code
     * @throws WasmException when the binary is malformed, saying what is wrong
     */
    public static WasmModule parse(byte[] bytes, WasmOptions.ConstantsStorePolicy policy) {
        // Only the ALL policy turns the pool on; any other policy leaves constants to be decoded
        // from the code each time it runs.
        return new BinaryParser(bytes, policy == WasmOptions.ConstantsStorePolicy.ALL).readModule();
    }

    /**
     * Returns the exception rather than throwing it, so that callers write throw fail(...) and the
     * compiler sees that the branch ends there.
     */
    private WasmException fail(String message) {
        return new WasmException("Malformed binary at offset " + offset + ": " + message);
    }

    private WasmModule readModule() {
        // The length check comes first so that the two header reads cannot run off a shorter
        // array; readFixed is little-endian, so the first four bytes are compared as one int.
        if (bytes.length < 8 || readFixed(4) != 0x6D736100) {
            throw new WasmException("Not a WebAssembly binary: invalid magic number");
        }
        // The second header word is the version, and only 1 is accepted.
        if (readFixed(4) != 1) {
            throw fail("unknown binary version");
        }
        // lastId holds the last non-custom section id, which makes ids 1 to 11 appear at most once
        // and in rising order; custom sections may come anywhere and do not move it.
        // declaredFunctions counts function section entries only, not imported functions.
        int lastId = 0;
        int declaredFunctions = 0;
        while (offset < bytes.length) {
            int id = readByte();
            int size = readU32();
            int end = offset + size;
            // The size is unsigned but held in an int, so a value above Integer.MAX_VALUE arrives
            // negative and both tests are needed; end is only relied on once this check has
            // passed.
            if (size < 0 || size > bytes.length - offset) {
                throw fail("section size out of bounds");
            }
            // For example, sections 1, 3, 3 fail at the second 3 because 3 <= lastId, and an id of
            // 12 fails outright; id 0 is exempt from both tests.
            if (id != 0 && (id <= lastId || id > 11)) {
                throw fail("unexpected section " + id);
            }
            lastId = id == 0 ? lastId : id;
            // The custom and start sections hold a single item rather than a vector, so no count
            // is read for them; every other section begins with its element count.
            int count = id == 0 || id == 8 ? 1 : readU32();
            for (int i = 0; i < count; i++) {
                switch (id) {
                    case 0:
                        // A custom section's name is read and the rest of its bytes are skipped by
                        // moving the cursor straight to the section end.
                        readName();
                        offset = end;
                        break;
                    case 1:
                        if (readByte() != 0x60) {
                            throw fail("function type expected");
                        }
                        // Parameter types are read before result types because Java evaluates
                        // constructor arguments from left to right.
                        module.types.add(new FunctionType(readValueTypes(), readValueTypes()));
                        break;
                    case 2:
                        readImport();
                        break;
                    case 3:
                        // Each entry is a type index, appended after any imported functions, so a
                        // function index covers imported functions first and then declared ones.
                        module.functions.add(module.types.get(readIndex(module.types.size(), "type")));
                        declaredFunctions++;
                        break;
                    case 4:
                        // readTableType fails if a table already exists, and that includes an
                        // imported one.
                        module.table = readTableType();
                        break;
                    case 5:
                        module.memory = readMemoryType();
                        break;
                    case 6:
                        // The global's type is read first and its initializer second, and the two
                        // lists stay parallel.
                        module.globals.add(readGlobalType());
                        module.globalInits.add(readConstant());
                        break;
                    case 7:
                        String name = readName();
                        int kind = readByte();
                        // limit is the size of the index space for the export's kind; tables and
                        // memories have 1 only if one was declared or imported earlier. An unknown
                        // kind gets 0, so readIndex rejects every index.
                        int limit = kind == WasmModule.FUNCTION ? module.functions.size() : kind == WasmModule.GLOBAL ? module.globals.size()
                                        : kind == WasmModule.TABLE ? (module.table == null ? 0 : 1) : kind == WasmModule.MEMORY ? (module.memory == null ? 0 : 1) : 0;
                        // The index is read while the Export is built, before put; put returns the
                        // earlier mapping, so a non-null result means the name was already
                        // exported.
                        if (module.exports.put(name, new Export(kind, readIndex(limit, "export"))) != null) {
                            throw fail("duplicate export name " + name);
                        }
                        break;
                    case 8:
                        // The start function's index is checked against every function, imported
                        // ones included.
                        module.start = readIndex(module.functions.size(), "function");
                        break;
                    case 9:
                        // Only table index 0 is accepted, whatever the module declares.
                        readIndex(1, "table");
                        Object tableOffset = readConstant();
                        // readLength bounds the count by the bytes that remain before the array is
                        // allocated.
                        int[] indices = new int[readLength()];
                        for (int j = 0; j < indices.length; j++) {
                            indices[j] = readIndex(module.functions.size(), "function");
                        }
                        module.elements.add(new Segment(tableOffset, indices));
                        break;
                    case 10:
                        // i is the entry's position in the code section; readCode rejects it once
                        // there are more bodies than declared functions.
                        readCode(i, declaredFunctions);
                        break;
                    default:
                        // Only id 11, the data section, is left here, because larger ids were
                        // rejected above; its memory index must be 0.
                        readIndex(1, "memory");
                        Object memoryOffset = readConstant();
                        module.data.add(new Segment(memoryOffset, readBytes(readLength())));
                        break;
                }
            }
            // Every section must be consumed exactly, so a reader that stops short of the declared
            // size, or runs past it, fails here.
            if (offset != end) {
                throw fail("section size mismatch");
            }
        }
        // This catches fewer bodies than declared functions, including a missing code section; too
        // many bodies were already rejected in readCode.
        if (module.codes.size() != declaredFunctions) {
            throw fail("function and code section have inconsistent lengths");
        }
        return module;
    }

    /**
     * The import section precedes the function, table, memory and global sections, so imported
     * entries take the lowest indices in each space; every import is also recorded with its kind
     * and its resolved type.
     */
    private void readImport() {
        String moduleName = readName();
        String name = readName();
        int kind = readByte();
        Object type;
        switch (kind) {
            case WasmModule.FUNCTION:
                type = module.types.get(readIndex(module.types.size(), "type"));
                module.functions.add((FunctionType) type);
                break;
            case WasmModule.TABLE:
                // The chained assignment stores the limits on the module and also uses them as the
                // import's type.
                type = module.table = readTableType();
                break;
            case WasmModule.MEMORY:
                type = module.memory = readMemoryType();
                break;
            case WasmModule.GLOBAL:
                type = readGlobalType();
                module.globals.add((GlobalType) type);
                break;
            default:
                throw fail("malformed import kind");
        }
        module.imports.add(new Import(moduleName, name, kind, type));
    }

    /**
     * index is the body's position in the code section, and it must fall below declaredFunctions.
     */
    private void readCode(int index, int declaredFunctions) {
        if (index >= declaredFunctions) {
            throw fail("function and code section have inconsistent lengths");
        }
        // size covers the local declarations as well as the instructions.
        int size = readU32();
        int end = offset + size;
        int groups = readU32();
        byte[] locals = new byte[0];
        for (int i = 0; i < groups; i++) {
            int count = readU32();
            // count is unsigned, so a negative value means more than 2^31; the long sum keeps the
            // running total from overflowing, and the whole function is capped at 50,000 locals.
            if (count < 0 || locals.length + (long) count > 50_000) {
                throw fail("too many locals");
            }
            byte type = readValueType();
            int from = locals.length;
            // Each group grows the array and fills the new tail with its type, so groups (3, t)
            // and (2, u) yield t, t, t, u, u.
            locals = Arrays.copyOf(locals, from + count);
            Arrays.fill(locals, from, locals.length, type);
        }
        // This is checked after the locals have been read, so end <= offset also rejects a body
        // whose declarations ran past its size; the body's last byte must be the end opcode 0x0B.
        if (size < 0 || end > bytes.length || end <= offset || bytes[end - 1] != 0x0B) {
            throw fail("function body must end with the end opcode");
        }
        // The instructions start at the cursor, just after the local declarations.
        module.codes.add(readInstructions(locals, offset, end));
    }

    /**
     * Reads the instructions of a body to find where its blocks end and how deep they nest, and
     * stores its constants when it is asked to.
     */
    private Code readInstructions(byte[] locals, int start, int end) {
        // jumps is indexed by an opcode's position minus start. For a block, loop or if it ends up
        // holding the position of the matching end; an if that has an else holds the else's
        // position instead, and the else's slot holds the end. A const slot holds its pool index.
        int[] jumps = new int[end - start];
        // A stack of the positions of unclosed openers, with depth as its height; it is sized to
        // the body, since every opener takes at least a byte.
        int[] open = new int[end - start];
        // The body length is an upper bound on the number of constants, and the array is trimmed
        // to the real count on return.
        long[] constants = storeConstants ? new long[end - start] : null;
        int constantCount = 0;
        int depth = 0;
        int maxDepth = 0;
        int instructions = 0;
        while (offset < end) {
            int at = offset;
            int opcode = readByte();
            instructions++;
            // A block type is either 0x40 for no result or a single value type; otherwise the
            // cursor steps back so that readValueType rereads and checks that byte.
            if (opcode >= 0x02 && opcode <= 0x04) {
                if (readByte() != 0x40) {
                    offset--;
                    readValueType();
                }
                // The opener's own position is pushed, so bytes[open[k]] gives its opcode later.
                open[depth++] = at;
                maxDepth = Math.max(maxDepth, depth);
            } else if (opcode == 0x05) {
                // An else is allowed only directly inside an if that does not yet have one.
                if (depth == 0 || bytes[open[depth - 1]] != 0x04 || jumps[open[depth - 1] - start] != 0) {
                    throw fail("unexpected else");
                }
                jumps[open[depth - 1] - start] = at;
            } else if (opcode == 0x0B && depth > 0) {
                // Positions relative to start: an if at 10, an else at 15 and an end at 20 leave
                // jumps[10] = start + 15 and jumps[15] = start + 20, so the if finds its else and
                // the else finds its end.
                int opener = open[--depth];
                int elsePosition = jumps[opener - start];
                jumps[(bytes[opener] == 0x04 && elsePosition != 0 ? elsePosition : opener) - start] = at;
            } else if (opcode == 0x0B) {
                if (offset != end) {
                    throw fail("unexpected end");
                }
            } else if (opcode == 0x0C || opcode == 0x0D || opcode >= 0x20 && opcode <= 0x24) {
                readU32();
            } else if (opcode == 0x0E) {
                // A count comes first and then count + 1 labels, the last being the default, which
                // is why the loop continues down to 0.
                for (int targets = readU32(); targets >= 0; targets--) {
                    readU32();
                }
            } else if (opcode == 0x10) {
                readIndex(module.functions.size(), "function");
            } else if (opcode == 0x11) {
                // The type index is checked and then a reserved zero byte must follow.
                readIndex(module.types.size(), "type");
                readZero();
            } else if (opcode >= 0x28 && opcode <= 0x3E) {
                // Loads and stores carry an alignment and then an offset.
                readU32();
                readU32();
            } else if (opcode == 0x3F || opcode == 0x40) {
                // Both instructions carry one reserved zero byte.
                readZero();
            } else if (opcode >= 0x41 && opcode <= 0x44) {
                // As the interpreter holds them: an i32 or f32 sign-extended from its 32 bits.
                long value = opcode <= 0x42 ? readSigned(opcode == 0x41 ? 32 : 64).longValue() : opcode == 0x43 ? (int) readFixed(4) : readFixed(8);
                if (storeConstants) {
                    // The pool index goes into the opcode's jumps slot, where the interpreter
                    // reads it back.
                    jumps[at - start] = constantCount;
                    constants[constantCount++] = value;
                }
            } else if (opcode > 0xBF || opcode > 0x1B && opcode < 0x45 || opcode > 0x11 && opcode < 0x1A || opcode > 0x05 && opcode < 0x0B) {
                throw fail("illegal opcode 0x" + Integer.toHexString(opcode));
            }
        }
        // offset != end means the last immediate ran past the body; depth != 0 means a block was
        // never closed.
        if (offset != end || depth != 0) {
            throw fail("function body must end with the end opcode");
        }
        // maxDepth + 1 leaves room for the function's own label, which the interpreter places
        // below those of every block.
        return new Code(locals, start, end, jumps, instructions, maxDepth + 1, storeConstants ? Arrays.copyOf(constants, constantCount) : null);
    }

    private void readZero() {
        if (readByte() != 0) {
            throw fail("zero byte expected");
        }
    }

    /**
     * A table is an element type byte followed by limits no larger than Integer.MAX_VALUE.
     */
    private Limits readTableType() {
        if (module.table != null) {
            throw fail("multiple tables");
        }
        if (readByte() != 0x70) {
            throw fail("malformed element type");
        }
        return readLimits(Integer.MAX_VALUE);
    }

    /**
     * Memory limits are capped at 65536, the largest page count the format allows.
     */
    private Limits readMemoryType() {
        if (module.memory != null) {
            throw fail("multiple memories");
        }
        return readLimits(65536);
    }

    /**
     * Flag 0 gives a minimum only and flag 1 gives a minimum and a maximum.
     */
    private Limits readLimits(int most) {
        int flags = readByte();
        if (flags > 1) {
            throw fail("malformed limits flags");
        }
        int min = readU32();
        Integer max = flags == 1 ? readU32() : null;
        // The comparisons are unsigned because readU32 returns a u32 in an int; a minimum of 2^31
        // arrives negative yet still compares above most.
        if (Integer.compareUnsigned(min, most) > 0 || max != null && Integer.compareUnsigned(max, most) > 0) {
            throw fail("size must be at most " + most);
        }
        // Both values are at most most, which is at most Integer.MAX_VALUE, so they are
        // non-negative here and a signed comparison is enough.
        if (max != null && min > max) {
            throw fail("size minimum must not be greater than maximum");
        }
        return new Limits(min, max);
    }

    /**
     * A value type followed by a mutability byte that must be 0 or 1.
     */
    private GlobalType readGlobalType() {
        byte type = readValueType();
        int mutability = readByte();
        if (mutability > 1) {
            throw fail("malformed mutability");
        }
        return new GlobalType(type, mutability == 1);
    }

    /** i32.const, i64.const, f32.const, f64.const or global.get of an imported global, then end. */
    private Object readConstant() {
        int opcode = readByte();
        Object value;
        switch (opcode) {
            case 0x41:
                value = readSigned(32);
                break;
            case 0x42:
                value = readSigned(64);
                break;
            case 0x43:
                value = Float.intBitsToFloat((int) readFixed(4));
                break;
            case 0x44:
                value = Double.longBitsToDouble(readFixed(8));
                break;
            case 0x23:
                // Only imported globals may be named here; imports come before the global, element
                // and data sections, so the count is complete whenever this runs.
                int imported = (int) module.imports.stream().filter(i -> i.kind() == WasmModule.GLOBAL).count();
                value = new GlobalGet(readIndex(imported, "global"));
                break;
            default:
                throw fail("constant expression required");
        }
        // The expression must be exactly one instruction followed by end.
        if (readByte() != 0x0B) {
            throw fail("constant expression required");
        }
        return value;
    }

    private byte[] readValueTypes() {
        byte[] types = new byte[readLength()];
        for (int i = 0; i < types.length; i++) {
            types[i] = readValueType();
        }
        return types;
    }

    /**
     * readByte returns 0 to 255, but the cast to byte makes values of 0x80 and above negative, so
     * they fail the lower bound together with everything below 0x7C.
     */
    private byte readValueType() {
        byte type = (byte) readByte();
        if (type < 0x7C || type > 0x7F) {
            throw fail("malformed value type");
        }
        return type;
    }

    /**
     * A negative index stands for one of 2^31 or more, which exceeds every limit, and the message
     * prints it unsigned.
     */
    private int readIndex(int limit, String what) {
        int index = readU32();
        if (index < 0 || index >= limit) {
            throw fail("unknown " + what + " " + Integer.toUnsignedString(index));
        }
        return index;
    }

    /** A vector's length: each element takes a byte at least, so the bytes left must hold it. */
    private int readLength() {
        int length = readU32();
        // A negative length is an unsigned value above 2^31, which is too large for any remaining
        // input.
        if (length < 0 || length > bytes.length - offset) {
            throw fail("unexpected end");
        }
        return length;
    }

    private String readName() {
        return new String(readBytes(readLength()), StandardCharsets.UTF_8);
    }

    /**
     * There is no bound check here; every caller passes a length that readLength has already
     * fitted to the remaining bytes.
     */
    private byte[] readBytes(int length) {
        offset += length;
        return Arrays.copyOfRange(bytes, offset - length, offset);
    }

    /**
     * Every read goes through here, so running off the input always fails with unexpected end; the
     * mask returns 0 to 255.
     */
    private int readByte() {
        if (offset >= bytes.length) {
            throw fail("unexpected end");
        }
        return bytes[offset++] & 0xFF;
    }

    /**
     * The result is little-endian, so bytes 01 00 00 00 give 1.
     */
    private long readFixed(int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value |= (long) readByte() << (8 * i);
        }
        return value;
    }

    /**
     * Takes up to five 7-bit groups; the fifth may carry only the top four bits, so FF FF FF FF 0F
     * gives 0xFFFFFFFF, returned as -1.
     */
    private int readU32() {
        long value = 0;
        for (int shift = 0;; shift += 7) {
            int b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                if (shift == 28 && b > 0x0F) {
                    throw fail("integer too large");
                }
                return (int) value;
            }
            if (shift == 28) {
                throw fail("integer representation too long");
            }
        }
    }

    /** A signed LEB128 integer of that many bits: an Integer for 32, a Long for 64. */
    private Number readSigned(int bits) {
        // Five bytes at most for 32 bits and ten for 64, after which shift passes bits and the
        // loop fails.
        long value = 0;
        int shift = 0;
        int b;
        do {
            if (shift >= bits) {
                throw fail("integer representation too long");
            }
            b = readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        // Sign-extends from bit 6 of the last byte unless all 64 bits are already filled.
        if (shift < 64 && (b & 0x40) != 0) {
            value |= -1L << shift;
        }
        // Bytes 80 80 80 80 08 give 2^31 with no sign extension, which does not fit an int and
        // fails; the tenth byte of a 64-bit value may only have a payload of all zeros or all
        // ones.
        if (bits == 32 ? value != (int) value : shift == 70 && (b & 0x7F) != 0 && (b & 0x7F) != 0x7F) {
            throw fail("integer too large");
        }
        // The 32-bit result is boxed as an Integer and the 64-bit one as a Long.
        return bits == 32 ? (Number) (int) value : (Number) value;
    }
}
