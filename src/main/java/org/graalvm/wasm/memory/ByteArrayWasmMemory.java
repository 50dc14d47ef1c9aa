package org.graalvm.wasm.memory;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A memory over a {@code byte[]}, which holds at most 32767 pages.
 */
public final class ByteArrayWasmMemory extends WasmMemory {
    private static final VarHandle SHORTS = MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle INTS = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle LONGS = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);

    private byte[] buffer;

    public ByteArrayWasmMemory(int minPages, Integer maxPages) {
        super(maxPages);
        if (!resize(minPages)) {
            throw new WasmMemoryException("a memory of " + minPages + " pages is too large");
        }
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
        buffer = buffer == null ? new byte[pages * PAGE_SIZE] : Arrays.copyOf(buffer, pages * PAGE_SIZE);
        return true;
    }

    @Override
    public byte loadByte(long address) {
        checkBounds(address, 1);
        return buffer[(int) address];
    }

    @Override
    public short loadShort(long address) {
        checkBounds(address, 2);
        return (short) SHORTS.get(buffer, (int) address);
    }

    @Override
    public int loadInt(long address) {
        checkBounds(address, 4);
        return (int) INTS.get(buffer, (int) address);
    }

    @Override
    public long loadLong(long address) {
        checkBounds(address, 8);
        return (long) LONGS.get(buffer, (int) address);
    }

    @Override
    public void storeByte(long address, byte value) {
        checkBounds(address, 1);
        buffer[(int) address] = value;
    }

    @Override
    public void storeShort(long address, short value) {
        checkBounds(address, 2);
        SHORTS.set(buffer, (int) address, value);
    }

    @Override
    public void storeInt(long address, int value) {
        checkBounds(address, 4);
        INTS.set(buffer, (int) address, value);
    }

    @Override
    public void storeLong(long address, long value) {
        checkBounds(address, 8);
        LONGS.set(buffer, (int) address, value);
    }
}
