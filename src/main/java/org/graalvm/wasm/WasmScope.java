/*
 * Exposes the context's module instances through interop as a scope whose members are their names.
 * A member read returns the WasmInstance itself, and an unknown name throws
 * UnknownIdentifierException.
 */
package org.graalvm.wasm;

import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

import java.util.ArrayList;
import java.util.Map;

import org.graalvm.wasm.api.Sequence;

/**
 * The language's top scope: its members are the context's module instances by name.
 */
@ExportLibrary(InteropLibrary.class)
public final class WasmScope {
    /**
     * Kept as passed, not copied, so instances the owner later adds to or removes from this map
     * show up as members.
     */
    private final Map<String, WasmInstance> instances;

    WasmScope(Map<String, WasmInstance> instances) {
        this.instances = instances;
    }

    @ExportMessage
    boolean isScope() {
        return true;
    }

    @ExportMessage
    boolean hasLanguage() {
        return true;
    }

    @ExportMessage
    Class<? extends TruffleLanguage<?>> getLanguage() {
        return WasmLanguage.class;
    }

    @ExportMessage
    Object toDisplayString(@SuppressWarnings("unused") boolean allowSideEffects) {
        return "wasm-global-scope";
    }

    @ExportMessage
    boolean hasMembers() {
        return true;
    }

    @ExportMessage
    Object getMembers(@SuppressWarnings("unused") boolean includeInternal) {
        // Copies the key set at the time of the call, so the returned array doesn't change as
        // instances are added later.
        return new Sequence<>(new ArrayList<>(instances.keySet()));
    }

    @ExportMessage
    boolean isMemberReadable(String member) {
        return instances.containsKey(member);
    }

    @ExportMessage
    Object readMember(String member) throws UnknownIdentifierException {
        // Checked first because Map.get would return null for an unknown name instead of throwing.
        if (!isMemberReadable(member)) {
            throw UnknownIdentifierException.create(member);
        }
        return instances.get(member);
    }
}
