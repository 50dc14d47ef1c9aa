/*
 * Connects Dictionary to InteropLibrary. Loading the class registers a LibraryExport whose cached
 * and uncached libraries both forward each message to the matching Dictionary method after casting
 * the receiver. Each kind is a single shared instance, returned for every receiver, because
 * neither keeps any state. Acceptance is a plain instanceof test, so one library serves every
 * Dictionary receiver that reaches this export, subclasses included.
 */
package org.graalvm.wasm.api;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

/**
 * Registers Dictionary's interop messages: hasMembers, readMember, getMembers and isMemberReadable.
 * Accepting with instanceof, it also serves the subclasses that have no export of their own.
 */
@GeneratedBy(Dictionary.class)
final class DictionaryGen {
    /**
     * Used only inside the accepts assertions, to confirm that a receiver doesn't declare dynamic
     * dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs once when the class is initialized, making the export known to library lookup for
        // Dictionary receivers.
        LibraryExport.register(Dictionary.class, new InteropLibraryExports());
    }

    private DictionaryGen() {
    }

    @GeneratedBy(Dictionary.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {
        /**
         * Shared, since accepts keeps no per-receiver state; hence neither is adoptable.
         */
        private static final InteropLibraryUncached UNCACHED = new InteropLibraryUncached();
        private static final InteropLibraryCached CACHE = new InteropLibraryCached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, Dictionary.class, false);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // This is only asserted. With assertions off, a receiver that is not a Dictionary
            // still gets UNCACHED and fails later, on the cast inside the message.
            assert receiver instanceof Dictionary;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof Dictionary;
            return CACHE;
        }

        @GeneratedBy(Dictionary.class)
        private static final class InteropLibraryCached extends InteropLibrary {
            @Override
            public boolean accepts(Object receiver) {
                // The assertion enforces static export: a Dictionary whose DynamicDispatchLibrary
                // names some other export would be handled wrongly here.
                assert !(receiver instanceof Dictionary) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Uses instanceof rather than an exact class check, so subclasses are accepted
                // too.
                return receiver instanceof Dictionary;
            }

            @Override
            public boolean isAdoptable() {
                // Returning false keeps the shared instance from being adopted into one node tree,
                // which would tie it to a single parent.
                return false;
            }

            @Override
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Every message body has the same shape: assert acceptance, cast, and call the
                // Dictionary method. Overrides in subclasses therefore run through ordinary
                // virtual dispatch.
                return ((Dictionary) receiver).hasMembers();
            }

            @Override
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Exceptions from readMember pass straight through; the declared
                // UnsupportedMessageException is never thrown on this path.
                return ((Dictionary) receiver).readMember(member);
            }

            @Override
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((Dictionary) receiver).getMembers(includeInternal);
            }

            @Override
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((Dictionary) receiver).isMemberReadable(member);
            }
        }

        @GeneratedBy(Dictionary.class)
        private static final class InteropLibraryUncached extends InteropLibrary {
            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // Makes the same check as the cached accepts; the TruffleBoundary keeps the
                // instanceof and the assertion out of compiled code.
                assert !(receiver instanceof Dictionary) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof Dictionary;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reports megamorphic because this one instance stands for every receiver, with no
                // specialization.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The uncached messages mirror the cached ones. Each sits behind a
                // TruffleBoundary, so partial evaluation doesn't inline the Dictionary call.
                return ((Dictionary) receiver).hasMembers();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((Dictionary) receiver).readMember(member);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((Dictionary) receiver).getMembers(includeInternal);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((Dictionary) receiver).isMemberReadable(member);
            }
        }
    }
}
