/*
 * Exposes GlobalDescriptor objects to Truffle interop as read-only member containers by forwarding
 * hasMembers, getMembers, isMemberReadable and readMember to the object's own methods. The static
 * initializer registers an export for the GlobalDescriptor class when the class is initialized.
 * The export then builds one of two libraries per request. The cached one captures the receiver's
 * exact class and casts to it. The uncached one runs behind TruffleBoundary and calls through
 * Dictionary. Before forwarding, every message asserts accepts, which holds only when the
 * receiver's runtime class is identical to the captured class.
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

@GeneratedBy(GlobalDescriptor.class) final class GlobalDescriptorGen {

    /**
     * Resolved once per class and read only inside the accepts assertions, where it confirms that
     * an accepted receiver does not also supply a dynamic dispatch target that would route its
     * messages to a different export.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs once, when the class is initialized; until this registration happens, interop
        // lookups for GlobalDescriptor cannot find the implementations below.
        LibraryExport.register(GlobalDescriptor.class, new InteropLibraryExports());
    }

    private GlobalDescriptorGen() {
    }

    @GeneratedBy(GlobalDescriptor.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // Binds this export to InteropLibrary and to exactly the GlobalDescriptor receiver
            // class; the false argument marks it as a regular export rather than a default one.
            super(InteropLibrary.class, GlobalDescriptor.class, false);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof GlobalDescriptor;
            // The receiver only fixes which class the new library will accept; the library keeps
            // no reference to the receiver itself.
            return new InteropLibraryUncached(receiver);
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof GlobalDescriptor;
            // The returned library is specialized to this receiver's class, so a call site that
            // later sees an object of another class gets false from accepts and cannot reuse it.
            return new InteropLibraryCached(receiver);
        }

        @GeneratedBy(GlobalDescriptor.class)
        private static final class InteropLibraryCached extends InteropLibrary {

            /**
             * Captured from the receiver at creation; a subclass of GlobalDescriptor counts as a
             * different class here and is rejected by accepts.
             */
            private final Class<? extends GlobalDescriptor> receiverClass_;

            InteropLibraryCached(Object receiver) {
                this.receiverClass_ = ((GlobalDescriptor) receiver).getClass();
            }

            @Override
            public boolean accepts(Object receiver) {
                // Compares classes by identity rather than with instanceof. For example, an
                // instance of a GlobalDescriptor subclass returns false even though it is a
                // GlobalDescriptor.
                assert receiver.getClass() != receiverClass_ || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver.getClass() == receiverClass_;
            }

            @Override
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // castExact lets the compiler treat the receiver as exactly receiverClass_, so the
                // call to hasMembers can be bound directly instead of being dispatched virtually.
                return CompilerDirectives.castExact(receiver, receiverClass_).hasMembers();
            }

            @Override
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Any UnsupportedMessageException or UnknownIdentifierException thrown by the
                // descriptor's readMember reaches the interop caller unchanged; nothing is caught
                // or translated here.
                return CompilerDirectives.castExact(receiver, receiverClass_).readMember(member);
            }

            @Override
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // includeInternal is passed through as given, so the descriptor alone decides
                // which names the returned member object contains.
                return CompilerDirectives.castExact(receiver, receiverClass_).getMembers(includeInternal);
            }

            @Override
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return CompilerDirectives.castExact(receiver, receiverClass_).isMemberReadable(member);
            }
        }

        @GeneratedBy(GlobalDescriptor.class)
        private static final class InteropLibraryUncached extends InteropLibrary {

            private final Class<? extends GlobalDescriptor> receiverClass_;

            InteropLibraryUncached(Object receiver) {
                this.receiverClass_ = ((GlobalDescriptor) receiver).getClass();
            }

            @Override
            public boolean isAdoptable() {
                // Returning false means this library is never adopted as a child of a node, so it
                // can be used where no node tree is at hand.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reports the generic cost level, because this variant does not specialize on any
                // receiver class beyond the accepts check.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // The same exact-class test as the cached variant; the boundary keeps this
                // assertion's dispatch lookup out of compiled code.
                assert receiver.getClass() != receiverClass_ || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver.getClass() == receiverClass_;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Casts to Dictionary instead of the exact class, so hasMembers is an ordinary
                // virtual call; the cast requires an accepted GlobalDescriptor to be a Dictionary.
                return ((Dictionary) receiver).hasMembers();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Exceptions from readMember propagate unchanged, as on the cached path.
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
