package org.graalvm.wasm.memory;

/**
 * A memory over a {@code byte[]}, which holds at most 32767 pages.
 */
public final class ByteArrayWasmMemory extends WasmMemory {
    private final byte[] buffer;

    public ByteArrayWasmMemory(int minPages, Integer maxPages) {
        super(maxPages);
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
    public byte loadByte(long address) {
        checkBounds(address, 1);
        return buffer[(int) address];
    }

    @Override
    public void storeByte(long address, byte value) {
        checkBounds(address, 1);
        buffer[(int) address] = value;
    }
}
