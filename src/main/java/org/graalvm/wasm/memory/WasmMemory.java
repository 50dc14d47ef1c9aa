/*
 * Defines the page-based memory that the two subclasses implement. They supply size, resize and
 * the typed loads and stores, while this class handles growth limits, bounds checks and the
 * interop view. grow validates the request against the maximum before asking resize, and every
 * subclass access calls checkBounds first. Interop reads and writes single bytes, so host code
 * sees the memory as a flat byte array.
 */
package org.graalvm.wasm.memory;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

/**
 * A linear memory: pages of 64 KiB between a minimum and an optional maximum. Through interop
 * it is an array of bytes as large as the memory.
 */
@ExportLibrary(InteropLibrary.class)
public abstract class WasmMemory {
    public static final int PAGE_SIZE = 65536;

    /**
     * Null means no declared maximum; grow then caps the memory at 65536 pages, which is 4 GiB.
     */
    private final Integer maxPages;

    protected WasmMemory(Integer maxPages) {
        this.maxPages = maxPages;
    }

    /** The maximum in pages, or null for none. */
    public final Integer maxSize() {
        return maxPages;
    }

    /** The size in pages. */
    public abstract int size();

    public final long byteSize() {
        // Computed in long because 32768 pages times 65536 is 2^31, which is past int range.
        return (long) size() * PAGE_SIZE;
    }

    /**
     * Grows the memory by that many pages, unsigned, up to its maximum or 65536 pages.
     *
     * @return the old size in pages, or -1 when the memory cannot grow that far
     */
    public final int grow(int deltaPages) {
        int oldSize = size();
        // The delta is read as unsigned, so -1 means 4294967295 pages. From 1 page the new size is
        // 4294967296, above any cap, so grow returns -1.
        long newSize = oldSize + Integer.toUnsignedLong(deltaPages);
        // The cap check runs first, so the cast to int never truncates. resize may still refuse,
        // as the byte array variant does beyond 32767 pages.
        if (newSize > (maxPages == null ? 65536 : maxPages) || !resize((int) newSize)) {
            return -1;
        }
        return oldSize;
    }

    /** Sets the size in pages, keeping the bytes and zeroing the new ones; false when it can't. */
    protected abstract boolean resize(int pages);

    // The loads and stores are little-endian.

    public abstract byte loadByte(long address);

    public abstract short loadShort(long address);

    public abstract int loadInt(long address);

    public abstract long loadLong(long address);

    public abstract void storeByte(long address, byte value);

    public abstract void storeShort(long address, short value);

    public abstract void storeInt(long address, int value);

    public abstract void storeLong(long address, long value);

    /** Throws unless the bytes [address, address + length) are inside the memory. */
    protected final void checkBounds(long address, int length) {
        // Subtracting from the size avoids overflow in address + length. With one page and a
        // length of 4, addresses 0 through 65532 pass and 65533 fails.
        if (address < 0 || address > byteSize() - length) {
            throw new WasmMemoryException("out of bounds memory access");
        }
    }

    @ExportMessage
    boolean hasArrayElements() {
        return true;
    }

    @ExportMessage
    long getArraySize() {
        return byteSize();
    }

    @ExportMessage
    boolean isArrayElementReadable(long index) {
        return index >= 0 && index < byteSize();
    }

    @ExportMessage
    boolean isArrayElementModifiable(long index) {
        return isArrayElementReadable(index);
    }

    @ExportMessage
    boolean isArrayElementInsertable(@SuppressWarnings("unused") long index) {
        return false;
    }

    @ExportMessage
    Object readArrayElement(long index) throws InvalidArrayIndexException {
        if (!isArrayElementReadable(index)) {
            throw InvalidArrayIndexException.create(index);
        }
        // Returns the byte boxed as a signed Byte, so a stored 0xFF reads back as -1.
        return loadByte(index);
    }

    @ExportMessage
    void writeArrayElement(long index, Object value, InteropLibrary valueLib) throws UnsupportedMessageException, UnsupportedTypeException, InvalidArrayIndexException {
        if (!isArrayElementModifiable(index)) {
            throw InvalidArrayIndexException.create(index);
        }
        // fitsInByte accepts only -128 through 127, so 200 is rejected even though its low byte
        // would do.
        if (!valueLib.fitsInByte(value)) {
            throw UnsupportedTypeException.create(new Object[]{value}, "Only a value that fits in a byte can be written to a memory.");
        }
        storeByte(index, valueLib.asByte(value));
    }
}
