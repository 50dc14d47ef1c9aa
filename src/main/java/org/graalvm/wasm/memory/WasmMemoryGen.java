/*
 * Connects WasmMemory to Truffle's InteropLibrary, so that interop array messages sent to a memory
 * object land on WasmMemory's own methods. The static initializer registers an export that builds
 * either a Cached node, bound to the exact receiver class, or an Uncached variant. Size,
 * readability and read queries pass straight through. Writes also need an InteropLibrary for the
 * value, which the cached node keeps in a list of at most three entries; when no entry accepts a
 * value and the list is full, the node drops the list for good and resolves the value's library on
 * each call. Every specialization state change happens under the node's lock, in
 * executeAndSpecialize.
 */
package org.graalvm.wasm.memory;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.util.concurrent.locks.Lock;

// @formatter:off
@GeneratedBy(WasmMemory.class)
@SuppressWarnings("javadoc")
final class WasmMemoryGen {

    /**
     * Resolved once per class load and used only inside assertions, to check that a receiver does
     * no dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    /**
     * Resolved once; supplies both the cached value libraries stored in the write list and the
     * uncached ones fetched per call.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    static{
        // Runs when this class is initialized, making the export known to the library system for
        // WasmMemory receivers.
        LibraryExport.register(WasmMemory.class, new InteropLibraryExports());
    }

    private WasmMemoryGen() {
    }

    /**
     * Builds library instances for one WasmMemory receiver; both factory methods only assert the
     * receiver type, so a wrong receiver is caught only when assertions are enabled.
     */
    @GeneratedBy(WasmMemory.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, WasmMemory.class, false);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver_) {
            assert receiver_ instanceof WasmMemory;
            return new Uncached(receiver_);
        }

        @Override
        protected InteropLibrary createCached(Object receiver_) {
            assert receiver_ instanceof WasmMemory;
            return new Cached(receiver_);
        }

        /**
         * Node-backed library bound to one receiver class; array queries forward directly, while
         * writes go through a self-specializing cache described by stateBits.
         */
        @GeneratedBy(WasmMemory.class)
        private static final class Cached extends InteropLibrary {

            /**
             * Captured from the first receiver; accepts compares exact classes, so a node made for
             * one class rejects instances of its subclasses.
             */
            private final Class<? extends WasmMemory> receiverClass;
            /**
             * Bit 0 means the value-library list is active and bit 1 means the uncached write path
             * is active; zero means no write has specialised yet. Changed only under the lock in
             * executeAndSpecialize.
             */
            @CompilerDirectives.CompilationFinal private volatile int stateBits;
            /**
             * Bit 0 is set once the cached path has been abandoned. Nothing clears it.
             */
            @CompilerDirectives.CompilationFinal private volatile int excludeBits;
            /**
             * Head of the list of value libraries, newest first; null before the first write and
             * again after the switch to the uncached path.
             */
            @Child private WriteArrayElement0Data writeArrayElement0Cache;

            Cached(Object receiver_) {
                this.receiverClass = ((WasmMemory) receiver_).getClass();

            }

            @Override
            public boolean accepts(Object receiver_) {
                // For a receiver of the bound class, the assertion requires that
                // DynamicDispatchLibrary reports no dispatch target.
                assert receiver_.getClass() != receiverClass || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_.getClass() == this.receiverClass;
            }

            @Override
            public boolean hasArrayElements(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                // castExact relies on accepts having matched the class and lets compiled code
                // treat the receiver as exactly that type, so the call can be bound directly.
                return CompilerDirectives.castExact(receiver_, this.receiverClass).hasArrayElements();
            }

            @Override
            public long getArraySize(Object receiver_) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                // Any UnsupportedMessageException from WasmMemory passes through unchanged.
                return CompilerDirectives.castExact(receiver_, this.receiverClass).getArraySize();
            }

            public boolean isArrayElementReadable(Object receiver_, long member) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return CompilerDirectives.castExact(receiver_, this.receiverClass).isArrayElementReadable(member);
            }
            
            public boolean isArrayElementModifiable(Object receiver_, long member) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return CompilerDirectives.castExact(receiver_, this.receiverClass).isArrayElementModifiable(member);
            }

            public boolean isArrayElementInsertable(Object receiver_, long member) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return CompilerDirectives.castExact(receiver_, this.receiverClass).isArrayElementInsertable(member);
            }

            @Override
            public Object readArrayElement(Object receiver_, long member) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return CompilerDirectives.castExact(receiver_, this.receiverClass).readArrayElement(member);
            }

            /**
             * ExplodeLoop unrolls the walk over the list, which never exceeds three entries.
             * Order: try each cached value library, then the uncached path if active, otherwise
             * respecialize.
             */
            @ExplodeLoop
            public void writeArrayElement(Object receiver_, long member, Object value_) throws UnsupportedMessageException, UnsupportedTypeException, InvalidArrayIndexException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                WasmMemory receiver = CompilerDirectives.castExact(receiver_, this.receiverClass);
                // Read once so both checks below see the same state.
                int state = stateBits;
                if (state != 0) {
                    if ((state & 0b1) != 0 /* is-state_0 writeArrayElement(WasmMemory, long, Object, InteropLibrary) */) {
                        // The first entry whose library accepts the value performs the write; if
                        // none accepts it, the loop ends and control reaches the bit 1 check.
                        for (WriteArrayElement0Data s1_ = this.writeArrayElement0Cache; s1_ != null; s1_ = s1_.next) {
                            if (s1_.valueLib.accepts(value_)) {
                                    receiver.writeArrayElement(member, value_, s1_.valueLib);
                                    return;
                            }
                        }
                    }
                    // Once set, bit 1 handles every value, so after the switch no write reaches
                    // executeAndSpecialize again.
                    if ((state & 0b10) != 0 /* is-state_0 writeArrayElement(WasmMemory, long, Object, InteropLibrary) */) {
                            writeArrayElement1Boundary(state, receiver, member, value_);
                            return;
                    }
                }
                // Reached before any specialization, or when no entry accepts the value and the
                // uncached path is off; compiled code is invalidated because the state is about to
                // change.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                executeAndSpecialize(receiver, member, value_);
            }
            
            /**
             * The boundary keeps the per-call library lookup and the write out of compiled code.
             */
            @CompilerDirectives.TruffleBoundary
            private void writeArrayElement1Boundary(int state, WasmMemory receiver, long member, Object value_) throws UnsupportedMessageException, UnsupportedTypeException, InvalidArrayIndexException {
                // Marks this node as the encapsulating node for the uncached call; the finally
                // restores the previous one even if the write throws.
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node encapsulatingNode_ = encapsulating_.set(this);
                try{
                    receiver.writeArrayElement(member, value_, INTEROP_LIBRARY_.getUncached(value_));
                } finally {
                    encapsulating_.set(encapsulatingNode_);
                }
            }

            /**
             * Chooses and records the specialization for this value, then performs the write. The
             * lock serialises state changes and is released before the actual write, so the write
             * never runs while it is held.
             */
            private void executeAndSpecialize(WasmMemory receiver, long member, Object value_) throws InvalidArrayIndexException, UnsupportedMessageException, UnsupportedTypeException {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state = stateBits;
                    int exclude = excludeBits;
                    // A nonzero exclude means the list was already abandoned, so go straight to
                    // the uncached path.
                    if (exclude == 0) {
                        int count0_ = 0;
                        WriteArrayElement0Data s0_ = this.writeArrayElement0Cache;
                        // The existing list is searched only when bit 0 is set; on a miss, count0_
                        // ends equal to the list length.
                        if ((state & 0b1) != 0 /* is-state_ writeArrayElement(WasmMemory, long, Object, InteropLibrary) */) {
                            while (s0_ != null) {
                                if (s0_.valueLib.accepts(value_)) {
                                    break;
                                }
                                s0_ = s0_.next;
                                count0_++;
                            }
                        }
                        if (s0_ == null) {
                            // Limit of three: misses with 0, 1 and 2 entries each add one, and a
                            // miss with 3 entries falls through to the uncached path.
                            if (count0_ < 3) {
                                // insert adopts the new entry as a child of this node; its next is
                                // the current head, so the new entry becomes the head and is tried
                                // first.
                                s0_ = super.insert(new WriteArrayElement0Data(writeArrayElement0Cache));
                                // A cached library created for this value, adopted under the
                                // entry.
                                s0_.valueLib = s0_.insertAccessor(INTEROP_LIBRARY_.create(value_));
                                // The head is replaced only after valueLib is set, and bit 0 is
                                // added so the fast path walks the list.
                                writeArrayElement0Cache = s0_;
                                stateBits = state = state | 0b1 /* add-state_0 writeArrayElement(WasmMemory, long, Object, InteropLibrary) */;
                            }
                        }
                        if (s0_ != null) {
                            // Unlock before the write and clear hasLock so the outer finally does
                            // not unlock a second time.
                            lock.unlock();
                            hasLock = false;
                            receiver.writeArrayElement(member, value_, s0_.valueLib);
                            return;
                        }
                    }
                    // Reached when exclude was already set, or when the list is full and none of
                    // its entries accepts the value.
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node encapsulatingNode_ = encapsulating_.set(this);
                    try {
                        InteropLibrary uncachedValueLib_ = INTEROP_LIBRARY_.getUncached(value_);
                        // Set the exclude bit, drop the whole list and swap state bit 0 for bit 1;
                        // for example, state 0b1 becomes 0b10.
                        exclude = exclude | 0b1; /* add-exclude writeArrayElement(WasmMemory, long, Object, InteropLibrary) */
                        excludeBits = exclude;
                        writeArrayElement0Cache = null;
                        state = state & 0xfffffffe /* remove-state_0 writeArrayElement(WasmMemory, long, Object, InteropLibrary) */;
                        stateBits = state = state | 0b10 /* add-state_0 writeArrayElement(WasmMemory, long, Object, InteropLibrary) */;
                        // Same release before the write as above; a write that throws still leaves
                        // the new state in place.
                        lock.unlock();
                        hasLock = false;
                        receiver.writeArrayElement(member, value_, uncachedValueLib_);
                    } finally {
                        encapsulating_.set(encapsulatingNode_);
                    }
                } finally {
                    // Unlocks only on paths that left before releasing, such as an exception
                    // thrown while creating or inserting a cached library.
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            /**
             * Reports UNINITIALIZED with no state bits, MONOMORPHIC when a single bit is set and
             * the list has at most one entry, and POLYMORPHIC otherwise. For example, state 0b1
             * with two entries gives POLYMORPHIC, and state 0b10 with the list cleared gives
             * MONOMORPHIC.
             */
            @Override
            public NodeCost getCost() {
                int state = stateBits;
                if (state == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    // state & (state - 1) clears the lowest set bit, so the result is zero only
                    // when exactly one bit is set; for example, 0b10 & 0b01 is 0.
                    if ((state & (state - 1)) == 0 /* is-single-state_ */) {
                        WriteArrayElement0Data s0_ = this.writeArrayElement0Cache;
                        if (s0_ == null || s0_.next == null) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            /**
             * One list entry holding a value library and the link to the older entry; it reports
             * cost NONE so only the owning library's cost counts.
             */
            @GeneratedBy(WasmMemory.class)
            private static final class WriteArrayElement0Data extends Node {

                @Child WriteArrayElement0Data next;
                @Child InteropLibrary valueLib;

                WriteArrayElement0Data(WriteArrayElement0Data next) {
                    this.next = next;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                <T extends Node> T insertAccessor(T node) {
                    // Exposes Node's protected insert so the owning library can adopt valueLib as
                    // a child of this entry.
                    return super.insert(node);
                }
            }
        }
        /**
         * Library used outside a node tree: not adoptable, reports MEGAMORPHIC, runs every message
         * behind a TruffleBoundary and holds no specialization state.
         */
        @GeneratedBy(WasmMemory.class)
        private static final class Uncached extends InteropLibrary {

            private final Class<? extends WasmMemory> receiverClass;

            Uncached(Object receiver_) {
                this.receiverClass = ((WasmMemory) receiver_).getClass();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiver_) {
                assert receiver_.getClass() != receiverClass || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // The same exact-class comparison as in Cached.
                return receiver_.getClass() == this.receiverClass;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean hasArrayElements(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmMemory) receiver_).hasArrayElements();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public long getArraySize(Object receiver_) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmMemory) receiver_).getArraySize();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isArrayElementReadable(Object receiver_, long member) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmMemory) receiver_).isArrayElementReadable(member);
            }
            
            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isArrayElementModifiable(Object receiver_, long member) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmMemory) receiver_).isArrayElementModifiable(member);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isArrayElementInsertable(Object receiver_, long member) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmMemory) receiver_).isArrayElementInsertable(member);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object readArrayElement(Object receiver_, long member) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((WasmMemory) receiver_).readArrayElement(member);
            }

            /**
             * Fetches the value's uncached library on every write instead of keeping one per kind
             * of value.
             */
            @CompilerDirectives.TruffleBoundary
            public void writeArrayElement(Object receiver_, long member, Object value_) throws InvalidArrayIndexException, UnsupportedMessageException, UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                ((WasmMemory) receiver_).writeArrayElement(member, value_, INTEROP_LIBRARY_.getUncached(value_));
            }
        }
    }
}
