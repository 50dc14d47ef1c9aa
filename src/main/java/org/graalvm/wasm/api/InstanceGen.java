/*
 * Makes Instance objects visible to Truffle interop as objects whose members can be listed and
 * read, by forwarding hasMembers, getMembers, isMemberReadable and readMember to the Instance.
 * Class initialization registers the export, which then supplies one of two libraries. The cached
 * library captures the receiver's exact class and casts with castExact. The uncached library is
 * never adopted, sits behind TruffleBoundary, and calls through Dictionary. In both, each message
 * asserts accepts, which holds only for receivers whose class is exactly the captured one, so an
 * Instance subclass gets no match from a library built for Instance.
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

@GeneratedBy(Instance.class) final class InstanceGen {

    /**
     * Only the accepts assertions read this, to check that an accepted Instance does not also
     * supply a dynamic dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // One-time registration during class initialization; interop messages for Instance find
        // these implementations only after it runs.
        LibraryExport.register(Instance.class, new InteropLibraryExports());
    }

    private InstanceGen() {
    }

    @GeneratedBy(Instance.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // Binds the export to InteropLibrary and to exactly the Instance class, as a regular
            // export rather than a default one.
            super(InteropLibrary.class, Instance.class, false);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof Instance;
            // Only the receiver's class is kept; the Instance itself is not stored.
            return new InteropLibraryUncached(receiver);
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof Instance;
            // The result accepts only objects of this receiver's exact class, so it can be reused
            // for any Instance of that class.
            return new InteropLibraryCached(receiver);
        }

        @GeneratedBy(Instance.class)
        private static final class InteropLibraryCached extends InteropLibrary {

            /**
             * Exact runtime class of the Instance seen at creation, compared by identity in
             * accepts.
             */
            private final Class<? extends Instance> receiverClass_;

            InteropLibraryCached(Object receiver) {
                this.receiverClass_ = ((Instance) receiver).getClass();
            }

            @Override
            public boolean accepts(Object receiver) {
                assert receiver.getClass() != receiverClass_ || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Identity of classes, not instanceof; for a receiver whose class differs, this
                // returns false and no cast is attempted.
                return receiver.getClass() == receiverClass_;
            }

            @Override
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // castExact allows the compiler to bind this call to receiverClass_'s hasMembers
                // directly.
                return CompilerDirectives.castExact(receiver, receiverClass_).hasMembers();
            }

            @Override
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Exceptions from the Instance's readMember are not caught, so an unknown name
                // surfaces to the caller as thrown.
                return CompilerDirectives.castExact(receiver, receiverClass_).readMember(member);
            }

            @Override
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // includeInternal goes through unchanged, so the Instance decides what the member
                // list holds.
                return CompilerDirectives.castExact(receiver, receiverClass_).getMembers(includeInternal);
            }

            @Override
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Delegates to the Instance's own answer for this name.
                return CompilerDirectives.castExact(receiver, receiverClass_).isMemberReadable(member);
            }
        }

        @GeneratedBy(Instance.class)
        private static final class InteropLibraryUncached extends InteropLibrary {

            private final Class<? extends Instance> receiverClass_;

            InteropLibraryUncached(Object receiver) {
                this.receiverClass_ = ((Instance) receiver).getClass();
            }

            @Override
            public boolean isAdoptable() {
                // Never adopted as a child node, so it can be used without a node tree.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reports the generic cost level, since nothing here specializes on a receiver
                // class.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert receiver.getClass() != receiverClass_ || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Same test as the cached accepts, kept behind the boundary so its dispatch lookup
                // stays out of compiled code.
                return receiver.getClass() == receiverClass_;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Casts to Dictionary rather than to the exact class, which requires an accepted
                // Instance to be a Dictionary; the call is then an ordinary virtual one.
                return ((Dictionary) receiver).hasMembers();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Errors from readMember propagate unchanged, as on the cached path.
                return ((Dictionary) receiver).readMember(member);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Passes includeInternal through to Dictionary's getMembers.
                return ((Dictionary) receiver).getMembers(includeInternal);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Delegates to Dictionary's isMemberReadable under the boundary.
                return ((Dictionary) receiver).isMemberReadable(member);
            }
        }
    }
}
