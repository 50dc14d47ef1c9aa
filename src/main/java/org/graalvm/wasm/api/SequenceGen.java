/*
 * Exposes Sequence objects to Truffle interop as arrays. The static initializer registers an
 * export that builds an Uncached or a Cached InteropLibrary for a receiver, bound to that
 * receiver's exact runtime class. Both variants accept only receivers of that exact class. They
 * forward each array message to the same-named method on Sequence: element presence, size, the
 * per-index readable, modifiable and insertable checks, read and write. The uncached variant runs
 * every call behind a TruffleBoundary and reports itself megamorphic and not adoptable. The cached
 * variant narrows the receiver with castExact, so compiled code can bind each call to one concrete
 * class.
 */
package org.graalvm.wasm.api;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(Sequence.class)
final class SequenceGen {
	static {
		// Registration runs once, when this class is initialized, and makes the export below
		// available for Sequence receivers.
		LibraryExport.register(Sequence.class, new InteropLibraryExports());
	}

	/**
	 * Resolved once and used only inside the accepts assertions, to check that an accepted
	 * receiver does not also provide a dynamic dispatch target.
	 */
	private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

	private SequenceGen() {
	}

	@GeneratedBy(Sequence.class)
	private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {
		private InteropLibraryExports() {
			super(InteropLibrary.class, Sequence.class, false);
		}

		/**
		 * Both factories rely on the caller passing a Sequence. With assertions disabled, a wrong
		 * receiver fails later, at the cast in the library constructor, with a ClassCastException.
		 */
		protected InteropLibrary createUncached(Object receiver) {
			assert receiver instanceof Sequence;

			return new Uncached(receiver);
		}

		protected InteropLibrary createCached(Object receiver) {
			assert receiver instanceof Sequence;

			return new Cached(receiver);
		}

		@GeneratedBy(Sequence.class)
		private static final class Uncached extends InteropLibrary {
			/**
			 * Exact runtime class of the receiver this library was made for. accepts compares
			 * against it with ==, so an instance of a subclass is rejected even though it is a
			 * Sequence.
			 */
			private final Class<? extends Sequence<?>> receiverClass;

			@SuppressWarnings("unchecked")
			Uncached(Object receiver) {
				// getClass on the raw Sequence type yields Class<? extends Sequence>, hence the
				// unchecked cast to the wildcard-parameterized form stored in the field.
				this.receiverClass = (Class<? extends Sequence<?>>) ((Sequence) receiver).getClass();

			}

			@CompilerDirectives.TruffleBoundary
			public boolean accepts(Object receiver) {
				// The assertion only checks receivers of the bound class and fails when one of
				// them yields a non-null dynamic dispatch target. For any other class the first
				// operand is true and the check short-circuits.
				assert receiver.getClass() != this.receiverClass || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";

				// Example: bound to class S, an instance of S gives true, while an instance of a
				// subclass T of S gives false and must get its own library.
				return receiver.getClass() == this.receiverClass;
			}

			/**
			 * Every message here is marked TruffleBoundary, so partial evaluation stops at the
			 * call instead of inlining it. The cast uses the raw Sequence type, and the call
			 * dispatches virtually.
			 */
			@CompilerDirectives.TruffleBoundary
			public boolean hasArrayElements(Object receiver) {
				assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
				return ((Sequence) receiver).hasArrayElements();
			}

			@CompilerDirectives.TruffleBoundary
			public long getArraySize(Object receiver) throws UnsupportedMessageException {
				assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
				return ((Sequence) receiver).getArraySize();
			}

			@CompilerDirectives.TruffleBoundary
			public boolean isArrayElementReadable(Object receiver, long index) {
				assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
				return ((Sequence) receiver).isArrayElementReadable(index);
			}

			@CompilerDirectives.TruffleBoundary
			public boolean isArrayElementModifiable(Object receiver, long index) {
				assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
				return ((Sequence) receiver).isArrayElementModifiable(index);
			}

			@CompilerDirectives.TruffleBoundary
			public boolean isArrayElementInsertable(Object receiver, long index) {
				assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
				return ((Sequence) receiver).isArrayElementInsertable(index);
			}

			@CompilerDirectives.TruffleBoundary
			public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
				assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
				return ((Sequence) receiver).readArrayElement(index);
			}

			@CompilerDirectives.TruffleBoundary
			public void writeArrayElement(Object receiver, long index, Object value) throws UnsupportedMessageException, UnsupportedTypeException, InvalidArrayIndexException {
				assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
				((Sequence) receiver).writeArrayElement(index, value);
			}

			/**
			 * Returning false tells the framework this library cannot be adopted as a child node
			 * of a tree.
			 */
			public boolean isAdoptable() {
				return false;
			}

			/**
			 * MEGAMORPHIC marks this as the generic, unspecialized path in node cost reporting.
			 */
			public NodeCost getCost() {
				return NodeCost.MEGAMORPHIC;
			}
		}

		@GeneratedBy(Sequence.class)
		private static final class Cached extends InteropLibrary {
			private final Class<? extends Sequence<?>> receiverClass;

			@SuppressWarnings("unchecked")
			Cached(Object receiver) {
				this.receiverClass = (Class<? extends Sequence<?>>) ((Sequence) receiver).getClass();

			}

			public boolean accepts(Object receiver) {
				assert receiver.getClass() != this.receiverClass || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";

				return receiver.getClass() == this.receiverClass;
			}

			public boolean hasArrayElements(Object receiver) {
				assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

				// castExact tells the compiler the receiver is exactly receiverClass, so
				// hasArrayElements can be resolved without a virtual dispatch. The preceding
				// assertion checks the class match through accepts.
				return CompilerDirectives.castExact(receiver, this.receiverClass).hasArrayElements();
			}

			public long getArraySize(Object receiver) throws UnsupportedMessageException {
				assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

				return CompilerDirectives.castExact(receiver, this.receiverClass).getArraySize();
			}

			public boolean isArrayElementReadable(Object receiver, long index) {
				assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

				return CompilerDirectives.castExact(receiver, this.receiverClass).isArrayElementReadable(index);
			}

			public boolean isArrayElementModifiable(Object receiver, long index) {
				assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

				return CompilerDirectives.castExact(receiver, this.receiverClass).isArrayElementModifiable(index);
			}

			public boolean isArrayElementInsertable(Object receiver, long index) {
				assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

				return CompilerDirectives.castExact(receiver, this.receiverClass).isArrayElementInsertable(index);
			}

			public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
				assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

				return CompilerDirectives.castExact(receiver, this.receiverClass).readArrayElement(index);
			}

			public void writeArrayElement(Object receiver, long index, Object value) throws UnsupportedMessageException, UnsupportedTypeException, InvalidArrayIndexException {
				assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

				// The write goes straight to the receiver, and any type or index error comes from
				// Sequence itself.
				CompilerDirectives.castExact(receiver, this.receiverClass).writeArrayElement(index, value);
			}
		}
	}
}
