/*
 * Connects WasmScope to Truffle interop as a read-only scope object. The static block registers an
 * InteropLibrary export, and each call to createCached or createUncached builds a new library
 * bound to the exact runtime class of the given receiver. accepts then admits only receivers of
 * that same class. Every message is forwarded to the WasmScope method of the same name after the
 * accepts assertion. Cached casts with castExact on the recorded class so compiled code can rely
 * on that exact type; Uncached casts plainly and runs each message behind a Truffle boundary.
 */
package org.graalvm.wasm;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(WasmScope.class)
final class WasmScopeGen {

    /**
     * Used only by the accepts assertions, to check that a matching receiver does not also declare
     * dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs once, at class initialization, and links the WasmScope class to this export.
        LibraryExport.register(WasmScope.class, new InteropLibraryExports());
    }

    private WasmScopeGen() {
    }

    @GeneratedBy(WasmScope.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, WasmScope.class, false);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof WasmScope;
            // A fresh library on each call, unlike the shared singletons of the WasmInstance
            // export, because each one records its own receiver's class.
            return new Uncached(receiver);
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof WasmScope;
            return new Cached(receiver);
        }

        @GeneratedBy(WasmScope.class)
        private static final class Cached extends InteropLibrary {

            /**
             * Exact runtime class of the receiver this library was created for. It is fixed for
             * the library's lifetime and is the only thing accepts compares.
             */
            private final Class<? extends WasmScope> receiverClass;

            Cached(Object receiver) {
                this.receiverClass = ((WasmScope) receiver).getClass();
            }

            @Override
            public boolean accepts(Object receiver) {
                // The dispatch check runs only for a receiver of the recorded class; any other
                // class is rejected below without it.
                assert receiver.getClass() != receiverClass || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // The test is exact class equality, not instanceof. A library created for a
                // WasmScope object therefore rejects an instance of any subclass, and that
                // receiver needs a library of its own.
                return receiver.getClass() == this.receiverClass;
            }

            @Override
            public boolean hasLanguage(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // castExact tells the compiler the receiver is exactly receiverClass, which
                // accepts has already guaranteed, so calls on it need no further type checks.
                return ((WasmScope) CompilerDirectives.castExact(receiver, this.receiverClass)).hasLanguage();
            }

            @Override
            public Class<? extends TruffleLanguage<?>> getLanguage(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // A scope that does not support getLanguage throws UnsupportedMessageException,
                // which reaches the caller unchanged.
                return ((WasmScope) CompilerDirectives.castExact(receiver, this.receiverClass)).getLanguage();
            }

            @Override
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmScope) CompilerDirectives.castExact(receiver, this.receiverClass)).hasMembers();
            }

            @Override
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Member names go to WasmScope unchanged; an absent name surfaces as its
                // UnknownIdentifierException.
                return ((WasmScope) CompilerDirectives.castExact(receiver, this.receiverClass)).readMember(member);
            }

            @Override
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmScope) CompilerDirectives.castExact(receiver, this.receiverClass)).isMemberReadable(member);
            }

            @Override
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // includeInternal is passed through as given; WasmScope decides which members
                // count as internal.
                return ((WasmScope) CompilerDirectives.castExact(receiver, this.receiverClass)).getMembers(includeInternal);
            }

            @Override
            public boolean isScope(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Whether the object claims to be a scope is left entirely to WasmScope.isScope.
                return ((WasmScope) CompilerDirectives.castExact(receiver, this.receiverClass)).isScope();
            }

            @Override
            public Object toDisplayString(Object receiver, boolean allowSideEffects) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // allowSideEffects is forwarded as given, so WasmScope decides what the display
                // string may compute.
                return ((WasmScope) CompilerDirectives.castExact(receiver, this.receiverClass)).toDisplayString(allowSideEffects);
            }

        }

        @GeneratedBy(WasmScope.class)
        private static final class Uncached extends InteropLibrary {

            private final Class<? extends WasmScope> receiverClass;

            Uncached(Object receiver) {
                this.receiverClass = ((WasmScope) receiver).getClass();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert receiver.getClass() != receiverClass || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Same exact-class rule as Cached, placed behind a boundary so compiled code calls
                // it instead of inlining it.
                return receiver.getClass() == this.receiverClass;
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable, so this library is never attached as a child of a node tree.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reports megamorphic cost because this path does not specialize.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasLanguage(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // A plain cast is used here instead of castExact, since the exact-type hint only
                // matters to compiled code, which stops at the boundary.
                return ((WasmScope) receiver).hasLanguage();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Class<? extends TruffleLanguage<?>> getLanguage(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Like every message of Uncached, this is behind a Truffle boundary and otherwise
                // matches Cached, so both paths give the same answer for a given receiver.
                return ((WasmScope) receiver).getLanguage();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmScope) receiver).hasMembers();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmScope) receiver).readMember(member);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmScope) receiver).isMemberReadable(member);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // includeInternal is handled exactly as in Cached.
                return ((WasmScope) receiver).getMembers(includeInternal);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isScope(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmScope) receiver).isScope();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object toDisplayString(Object receiver, boolean allowSideEffects) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // allowSideEffects is passed through as in the cached path.
                return ((WasmScope) receiver).toDisplayString(allowSideEffects);
            }

        }
    }
}
