/*
 * Lets interop callers both read and write the members of Global objects. Besides hasMembers,
 * getMembers, isMemberReadable and readMember, it forwards isMemberModifiable, isMemberInsertable
 * and writeMember to the Global itself. The static initializer registers the export, and the
 * export hands out either a cached library or an uncached one. The cached library pins the
 * receiver's exact class and casts to it. The uncached library is never adopted, runs behind
 * TruffleBoundary, and calls hasMembers and getMembers through Dictionary but the other messages
 * through Global. Every message asserts accepts first, and no state is kept between calls beyond
 * the captured class.
 */
package org.graalvm.wasm.api;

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

@GeneratedBy(Global.class) final class GlobalGen {

    /**
     * Read only inside the accepts assertions, to confirm that an accepted Global does not also
     * name a dynamic dispatch target that would send its messages to another export.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Executed once, on class initialization; this call is what ties Global to the
        // InteropLibrary implementations below.
        LibraryExport.register(Global.class, new InteropLibraryExports());
    }

    private GlobalGen() {
    }

    @GeneratedBy(Global.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // The false flag registers a regular, non-default export bound to exactly the Global
            // receiver class.
            super(InteropLibrary.class, Global.class, false);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof Global;
            // Used when an uncached library is requested; the receiver here only decides which
            // class the library will accept later.
            return new InteropLibraryUncached(receiver);
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof Global;
            // Each cached library serves one receiver class, so a call site seeing objects of two
            // classes needs two such libraries.
            return new InteropLibraryCached(receiver);
        }

        @GeneratedBy(Global.class)
        private static final class InteropLibraryCached extends InteropLibrary {

            /**
             * Exact class of the Global the library was created for; instances of any subclass do
             * not match it.
             */
            private final Class<? extends Global> receiverClass_;

            InteropLibraryCached(Object receiver) {
                this.receiverClass_ = ((Global) receiver).getClass();
            }

            @Override
            public boolean accepts(Object receiver) {
                assert receiver.getClass() != receiverClass_ || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Class identity, not instanceof: a Global subclass instance yields false here, so
                // it is never cast by castExact to the wrong type.
                return receiver.getClass() == receiverClass_;
            }

            @Override
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // castExact lets the compiler bind this call to receiverClass_'s hasMembers
                // without a virtual lookup.
                return CompilerDirectives.castExact(receiver, receiverClass_).hasMembers();
            }

            @Override
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The includeInternal flag is forwarded untouched; the Global alone decides which
                // names appear in the result.
                return CompilerDirectives.castExact(receiver, receiverClass_).getMembers(includeInternal);
            }

            @Override
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return CompilerDirectives.castExact(receiver, receiverClass_).isMemberReadable(member);
            }

            @Override
            public boolean isMemberModifiable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Lets a caller learn whether writeMember on this name can succeed; the Global
                // alone decides.
                return CompilerDirectives.castExact(receiver, receiverClass_).isMemberModifiable(member);
            }

            @Override
            public boolean isMemberInsertable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Forwarded like the other queries; whether any name counts as insertable is
                // decided by Global's own method.
                return CompilerDirectives.castExact(receiver, receiverClass_).isMemberInsertable(member);
            }

            @Override
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Exceptions thrown by Global's readMember pass straight through to the interop
                // caller.
                return CompilerDirectives.castExact(receiver, receiverClass_).readMember(member);
            }

            @Override
            public void writeMember(Object receiver, String member, Object value) throws UnsupportedMessageException, UnknownIdentifierException, UnsupportedTypeException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // All three declared exceptions from Global's writeMember, including
                // UnsupportedTypeException for a value the Global rejects, reach the caller
                // unchanged; nothing is retried or rolled back here.
                CompilerDirectives.castExact(receiver, receiverClass_).writeMember(member, value);
            }
        }

        @GeneratedBy(Global.class)
        private static final class InteropLibraryUncached extends InteropLibrary {

            private final Class<? extends Global> receiverClass_;

            InteropLibraryUncached(Object receiver) {
                this.receiverClass_ = ((Global) receiver).getClass();
            }

            @Override
            public boolean isAdoptable() {
                // Never adopted into a node tree, so this variant works without a parent node.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Megamorphic is the generic cost level, matching a library that does not
                // specialize on the receiver.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert receiver.getClass() != receiverClass_ || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Identical exact-class test to the cached variant; the boundary keeps the
                // assertion's dispatch lookup out of compiled code.
                return receiver.getClass() == receiverClass_;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Goes through Dictionary here, unlike the member-specific calls below, which cast
                // to Global; the cast requires an accepted Global to be a Dictionary.
                return ((Dictionary) receiver).hasMembers();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Result comes from Dictionary's getMembers with includeInternal passed as given.
                return ((Dictionary) receiver).getMembers(includeInternal);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // From here on, the receiver is cast to Global, so these calls reach Global's own
                // methods by virtual dispatch.
                return ((Global) receiver).isMemberReadable(member);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberModifiable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Same answer as the cached path would give for this name; only the dispatch
                // differs.
                return ((Global) receiver).isMemberModifiable(member);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberInsertable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Delegates to Global's isMemberInsertable under the boundary.
                return ((Global) receiver).isMemberInsertable(member);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // UnsupportedMessageException and UnknownIdentifierException from Global's
                // readMember propagate unchanged.
                return ((Global) receiver).readMember(member);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void writeMember(Object receiver, String member, Object value) throws UnsupportedMessageException, UnknownIdentifierException, UnsupportedTypeException {
                // The write that follows forwards member and value as given, and any of its three
                // declared exceptions propagate to the caller.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                ((Global) receiver).writeMember(member, value);
            }
        }
    }
}
