// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api.library;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LibraryExport<T extends Library> {
    private static final Map<Class<?>, List<LibraryExport<?>>> EXPORTS = new ConcurrentHashMap<>();

    private final Class<? extends T> library;

    /**
     * The receiver class and default flag are ignored here; Truffle keeps both for dispatch.
     */
    protected LibraryExport(Class<? extends T> library, Class<?> receiverClass, boolean isDefaultExport) {
        this.library = library;
    }

    protected abstract T createUncached(Object receiver);

    protected abstract T createCached(Object receiver);

    public static void register(Class<?> receiverClass, LibraryExport<?>... exports) {
        EXPORTS.computeIfAbsent(receiverClass, c -> new CopyOnWriteArrayList<>()).addAll(List.of(exports));
    }

    static LibraryExport<?> lookup(Class<?> library, Class<?> receiverClass) {
        for (LibraryExport<?> export : EXPORTS.getOrDefault(receiverClass, List.of())) {
            if (export.library == library) {
                return export;
            }
        }
        return null;
    }
}
