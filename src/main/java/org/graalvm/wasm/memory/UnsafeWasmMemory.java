/*
 * Backs a linear memory with native memory reached through a raw base address. The constructor
 * grows from zero pages to the minimum through the same resize that grow uses. resize reallocates
 * the block and zeroes the added bytes, and every access checks bounds before adding its offset to
 * the base.
 */
package org.graalvm.wasm.memory;

import java.lang.reflect.Field;
import java.nio.ByteOrder;

import sun.misc.Unsafe;

/**
 * A memory outside the Java heap, allocated through {@code sun.misc.Unsafe}. Its loads and stores
 * are little-endian; Unsafe's are in the platform's order, so they are swapped where it differs.
 */
public final class UnsafeWasmMemory extends WasmMemory {
    private static final Unsafe UNSAFE;
    /**
     * Computed once. On little-endian platforms it is false and the reverseBytes calls are
     * skipped.
     */
    private static final boolean SWAP = ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN;

    static {
        try {
            // The instance is read by reflection from the static field theUnsafe; any failure
            // makes class initialization fail.
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Zero until the constructor's first resize; reallocateMemory with a zero address performs a
     * fresh allocation.
     */
    private long address;
    private int pages;

    public UnsafeWasmMemory(int minPages, Integer maxPages) {
        super(maxPages);
        // Starting from zero pages, this allocates minPages pages and zeroes all of them. A
        // failure to allocate becomes WasmMemoryException.
        if (!resize(minPages)) {
            throw new WasmMemoryException("a memory of " + minPages + " pages is too large");
        }
    }

    @Override
    public int size() {
        return pages;
    }

    @Override
    protected boolean resize(int newPages) {
        // Read before pages changes, so it marks where the newly added bytes begin.
        long oldBytes = byteSize();
        long newBytes = (long) newPages * PAGE_SIZE;
        try {
            address = UNSAFE.reallocateMemory(address, newBytes);
        } catch (OutOfMemoryError e) {
            return false;
        }
        // reallocateMemory leaves added bytes undefined. Growing from 1 to 3 pages zeroes 131072
        // bytes starting at offset 65536.
        UNSAFE.setMemory(address + oldBytes, newBytes - oldBytes, (byte) 0);
        pages = newPages;
        return true;
    }

    @Override
    public byte loadByte(long address) {
        checkBounds(address, 1);
        // this.address is the native base; the parameter is the offset into the memory.
        return UNSAFE.getByte(this.address + address);
    }

    @Override
    public short loadShort(long address) {
        checkBounds(address, 2);
        short value = UNSAFE.getShort(this.address + address);
        return SWAP ? Short.reverseBytes(value) : value;
    }

    @Override
    public int loadInt(long address) {
        checkBounds(address, 4);
        int value = UNSAFE.getInt(this.address + address);
        return SWAP ? Integer.reverseBytes(value) : value;
    }

    @Override
    public long loadLong(long address) {
        checkBounds(address, 8);
        long value = UNSAFE.getLong(this.address + address);
        return SWAP ? Long.reverseBytes(value) : value;
    }

    @Override
    public void storeByte(long address, byte value) {
        checkBounds(address, 1);
        UNSAFE.putByte(this.address + address, value);
    }

    @Override
    public void storeShort(long address, short value) {
        checkBounds(address, 2);
        UNSAFE.putShort(this.address + address, SWAP ? Short.reverseBytes(value) : value);
    }

    @Override
    public void storeInt(long address, int value) {
        checkBounds(address, 4);
        UNSAFE.putInt(this.address + address, SWAP ? Integer.reverseBytes(value) : value);
    }

    @Override
    public void storeLong(long address, long value) {
        checkBounds(address, 8);
        UNSAFE.putLong(this.address + address, SWAP ? Long.reverseBytes(value) : value);
    }
}
