/*
 * Backs a linear memory with a single Java byte array and grows it by copying into a larger one.
 * Every load and store first calls checkBounds from WasmMemory, then reads or writes through
 * little-endian VarHandle views. Multi-byte values therefore need no alignment and have the same
 * byte order on every platform.
 */
package org.graalvm.wasm.memory;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A memory over a {@code byte[]}, which holds at most 32767 pages.
 */
public final class ByteArrayWasmMemory extends WasmMemory {
    /**
     * Views over a byte[] that read or write 2, 4 or 8 bytes at any offset in little-endian order.
     */
    private static final VarHandle SHORT = MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle INT = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle LONG = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);

    private byte[] buffer;

    public ByteArrayWasmMemory(int minPages, Integer maxPages) {
        super(maxPages);
        // Integer.MAX_VALUE / 65536 is 32767. So 32767 pages make 2147418112 bytes, and one more
        // page would overflow the array length.
        if (minPages > Integer.MAX_VALUE / PAGE_SIZE) {
            throw new WasmMemoryException("a memory of " + minPages + " pages is too large");
        }
        this.buffer = new byte[minPages * PAGE_SIZE];
    }

    @Override
    public int size() {
        return buffer.length / PAGE_SIZE;
    }

    @Override
    protected boolean resize(int pages) {
        if (pages > Integer.MAX_VALUE / PAGE_SIZE) {
            return false;
        }
        try {
            // Arrays.copyOf keeps the old bytes and pads with zeros, which is what resize
            // promises. An OutOfMemoryError becomes false, so grow returns -1.
            buffer = Arrays.copyOf(buffer, pages * PAGE_SIZE);
        } catch (OutOfMemoryError e) {
            return false;
        }
        return true;
    }

    @Override
    public byte loadByte(long address) {
        checkBounds(address, 1);
        // The cast is lossless because checkBounds has confirmed that the address is below the
        // array length.
        return buffer[(int) address];
    }

    @Override
    public short loadShort(long address) {
        checkBounds(address, 2);
        return (short) SHORT.get(buffer, (int) address);
    }

    @Override
    public int loadInt(long address) {
        checkBounds(address, 4);
        return (int) INT.get(buffer, (int) address);
    }

    @Override
    public long loadLong(long address) {
        checkBounds(address, 8);
        return (long) LONG.get(buffer, (int) address);
    }

    @Override
    public void storeByte(long address, byte value) {
        checkBounds(address, 1);
        buffer[(int) address] = value;
    }

    @Override
    public void storeShort(long address, short value) {
        checkBounds(address, 2);
        SHORT.set(buffer, (int) address, value);
    }

    @Override
    public void storeInt(long address, int value) {
        checkBounds(address, 4);
        INT.set(buffer, (int) address, value);
    }

    @Override
    public void storeLong(long address, long value) {
        checkBounds(address, 8);
        LONG.set(buffer, (int) address, value);
    }
}
