// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api.source;

public final class Source {
    private final String name;
    private final byte[] bytes;

    public Source(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    public String getName() {
        return name;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
