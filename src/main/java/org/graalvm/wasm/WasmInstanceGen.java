/*
 * Connects WasmInstance to Truffle interop. The static block registers an InteropLibrary export,
 * and that export hands out one shared Cached library and one shared Uncached library. Both
 * libraries forward each member message to the WasmInstance method of the same name, after
 * asserting that the receiver is accepted. Neither library stores anything about a receiver, so
 * one object of each serves every WasmInstance. Uncached differs only in running each message
 * behind a Truffle boundary and reporting megamorphic cost.
 */
package org.graalvm.wasm;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(WasmInstance.class)
final class WasmInstanceGen {

    /**
     * Resolved once and used only inside the accepts assertions, to check that a WasmInstance
     * receiver does not also supply its own dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs once, when this class is initialized, and links the WasmInstance class to the
        // export object below.
        LibraryExport.register(WasmInstance.class, new InteropLibraryExports());
    }

    private WasmInstanceGen() {
    }

    @GeneratedBy(WasmInstance.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Shared singletons. createCached and createUncached return these for every receiver,
         * which works because neither library holds per-receiver state.
         */
        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            // Binds this export to InteropLibrary and to WasmInstance as the receiver class.
            super(InteropLibrary.class, WasmInstance.class, false);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // The assert only catches misuse when assertions are enabled; the returned library is
            // the same whatever the receiver.
            assert receiver instanceof WasmInstance;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof WasmInstance;
            return CACHE;
        }

        @GeneratedBy(WasmInstance.class)
        private static final class Cached extends InteropLibrary {

            @Override
            public boolean accepts(Object receiver) {
                // The test is instanceof, so any WasmInstance is accepted, subclasses included.
                // With assertions on, this also fails for such a receiver if it declares dynamic
                // dispatch, which this export does not expect.
                assert !(receiver instanceof WasmInstance) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof WasmInstance;
            }

            @Override
            public boolean isAdoptable() {
                // The single Cached object is shared by all callers, so it reports itself as not
                // adoptable instead of being attached to one node tree.
                return false;
            }

            @Override
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Each message casts after the accepts assertion. With assertions off, a receiver
                // that is not a WasmInstance fails at this cast with ClassCastException instead of
                // the assertion message.
                return ((WasmInstance) receiver).hasMembers();
            }

            @Override
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Exceptions thrown by WasmInstance.readMember, such as UnknownIdentifierException
                // for an absent name, pass straight through to the interop caller.
                return ((WasmInstance) receiver).readMember(member);
            }

            @Override
            public void writeMember(Object receiver, String member, Object value) throws UnsupportedMessageException, UnknownIdentifierException, UnsupportedTypeException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                ((WasmInstance) receiver).writeMember(member, value);
            }

            @Override
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmInstance) receiver).isMemberReadable(member);
            }

            @Override
            public boolean isMemberModifiable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmInstance) receiver).isMemberModifiable(member);
            }

            @Override
            public boolean isMemberInsertable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmInstance) receiver).isMemberInsertable(member);
            }

            @Override
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // includeInternal is passed through unchanged; WasmInstance alone decides what
                // internal members it adds.
                return ((WasmInstance) receiver).getMembers(includeInternal);
            }

        }

        @GeneratedBy(WasmInstance.class)
        private static final class Uncached extends InteropLibrary {

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // Same instanceof test and dispatch assertion as Cached, but behind a boundary so
                // compiled code calls it instead of inlining it.
                assert !(receiver instanceof WasmInstance) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof WasmInstance;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reported as megamorphic because this one object handles every WasmInstance
                // without specializing on any of them.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasMembers(Object receiver) {
                // Like every message of Uncached, this is marked TruffleBoundary, so compiled
                // callers stop here and the WasmInstance method is not inlined into them.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmInstance) receiver).hasMembers();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmInstance) receiver).readMember(member);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void writeMember(Object receiver, String member, Object value) throws UnsupportedMessageException, UnknownIdentifierException, UnsupportedTypeException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                ((WasmInstance) receiver).writeMember(member, value);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmInstance) receiver).isMemberReadable(member);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberModifiable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmInstance) receiver).isMemberModifiable(member);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberInsertable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmInstance) receiver).isMemberInsertable(member);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Same pass-through of includeInternal as in Cached, so both paths return the same
                // members for a given instance.
                return ((WasmInstance) receiver).getMembers(includeInternal);
            }

        }
    }
}
