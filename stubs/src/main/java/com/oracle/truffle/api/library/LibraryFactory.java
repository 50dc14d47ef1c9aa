// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api.library;

public final class LibraryFactory<T extends Library> {
    private final Class<T> library;

    private LibraryFactory(Class<T> library) {
        this.library = library;
    }

    public static <T extends Library> LibraryFactory<T> resolve(Class<T> library) {
        return new LibraryFactory<>(library);
    }

    /** The library's default, which answers for receivers that export nothing. */
    public T getUncached() {
        // Builds a new instance on every call that never consults exports; Truffle's getUncached()
        // returns one shared instance that dispatches on each receiver.
        try {
            return library.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public T getUncached(Object receiver) {
        LibraryExport<?> export = lookup(receiver);
        return export == null ? getUncached() : library.cast(export.createUncached(receiver));
    }

    public T create(Object receiver) {
        LibraryExport<?> export = lookup(receiver);
        return export == null ? getUncached() : library.cast(export.createCached(receiver));
    }

    /**
     * Walks the receiver's class and its superclasses. A class marked with ExportLibrary has its
     * Gen class initialised, which registers its exports; the first export found serves.
     */
    private LibraryExport<?> lookup(Object receiver) {
        // Only the class chain is searched, and DynamicDispatchLibrary is never consulted, as it
        // is in Truffle.
        for (Class<?> c = receiver == null ? null : receiver.getClass(); c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(ExportLibrary.class)) {
                try {
                    Class.forName(c.getName() + "Gen", true, c.getClassLoader());
                } catch (ClassNotFoundException e) {
                    // Its export, if any, was registered some other way.
                }
                LibraryExport<?> export = LibraryExport.lookup(library, c);
                if (export != null) {
                    return export;
                }
            }
        }
        return null;
    }
}
