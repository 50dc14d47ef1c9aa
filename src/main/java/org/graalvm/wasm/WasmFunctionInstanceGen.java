/*
 * Binds the InteropLibrary messages isExecutable and execute to WasmFunctionInstance by
 * registering an export when this class is initialized. For each receiver the export hands out one
 * of two libraries. The cached one is meant to be adopted into a node tree. The uncached one
 * cannot be adopted and reports megamorphic cost. Both accept a receiver through an exact
 * instanceof check and pass each message to the method of the same name on WasmFunctionInstance.
 * The behaviour therefore lives there, and the two library classes must stay in step.
 */
package org.graalvm.wasm;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

/**
 * Registers WasmFunctionInstance's interop messages: isExecutable and execute. Every other
 * InteropLibrary message keeps its default behaviour.
 */
@GeneratedBy(WasmFunctionInstance.class) final class WasmFunctionInstanceGen {

    /**
     * Used only inside the accepts assertions.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs when this class is initialized. No export for WasmFunctionInstance exists before
        // that.
        LibraryExport.register(WasmFunctionInstance.class, new InteropLibraryExports());
    }

    /**
     * Never instantiated; the class is needed only for its static initializer.
     */
    private WasmFunctionInstanceGen() {
    }

    @GeneratedBy(WasmFunctionInstance.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // false marks this as a regular export, not a default one.
            super(InteropLibrary.class, WasmFunctionInstance.class, false);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // The receiver is checked only by this assertion, and the returned library keeps no
            // per-receiver state, so it works for any WasmFunctionInstance.
            assert receiver instanceof WasmFunctionInstance;
            return new InteropLibraryUncached();
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof WasmFunctionInstance;
            // A fresh library for each call, with no fields of its own.
            return new InteropLibraryCached();
        }

        @GeneratedBy(WasmFunctionInstance.class)
        private static final class InteropLibraryCached extends InteropLibrary {

            @Override
            public boolean accepts(Object receiver) {
                // WasmFunctionInstance is final, so an instanceof check is exact. The assertion
                // forbids a receiver that also returns a dynamic dispatch target.
                assert !(receiver instanceof WasmFunctionInstance) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof WasmFunctionInstance;
            }

            @Override
            public boolean isExecutable(Object receiver) {
                // Precondition: accepts(receiver) is true. With assertions off, a wrong receiver
                // fails in the cast.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The receiver's own isExecutable decides the answer; this library adds no logic
                // of its own.
                return ((WasmFunctionInstance) receiver).isExecutable();
            }

            /**
             * Exceptions from WasmFunctionInstance.execute for a wrong argument count or kind, and
             * the traps of its code, reach the caller unchanged.
             */
            @Override
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmFunctionInstance) receiver).execute(arguments);
            }
        }

        @GeneratedBy(WasmFunctionInstance.class)
        private static final class InteropLibraryUncached extends InteropLibrary {

            @Override
            public boolean isAdoptable() {
                // False tells callers never to adopt this library as a child node. It is used
                // directly instead, and it holds no state.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // MEGAMORPHIC reports that this library serves every accepted receiver without
                // specializing on any of them.
                return NodeCost.MEGAMORPHIC;
            }

            /**
             * TruffleBoundary keeps these bodies out of compiled code, so compiled callers reach
             * them as ordinary calls.
             */
            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof WasmFunctionInstance) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Same exact check as the cached library, so both always accept the same
                // receivers.
                return receiver instanceof WasmFunctionInstance;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmFunctionInstance) receiver).isExecutable();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Same forwarding as the cached execute, so either library gives the same result
                // and the same exceptions.
                return ((WasmFunctionInstance) receiver).execute(arguments);
            }
        }
    }
}
