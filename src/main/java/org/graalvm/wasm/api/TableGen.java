/*
 * Exposes Table objects to Truffle interop as member-bearing objects through an export registered
 * when this class is initialized. Its libraries are bound to one exact receiver class, and they
 * forward member presence, listing, readability and read. In the uncached variant, member presence
 * and listing go through the Dictionary type, while readability and read go through the Table
 * type. The cached variant uses castExact on the recorded class for all four, letting compiled
 * code inline them.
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

@GeneratedBy(Table.class)
final class TableGen {
	static {
		// Runs once at class initialization and makes this export available for Table receivers.
		LibraryExport.register(Table.class, new InteropLibraryExports());
	}

	/**
	 * Referenced only in the accepts assertions, to detect a receiver that unexpectedly has a
	 * dynamic dispatch target.
	 */
	private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

	private TableGen() {
	}

	@GeneratedBy(Table.class)
	private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {
		private InteropLibraryExports() {
			super(InteropLibrary.class, Table.class, false);
		}

		/**
		 * Only the assertion checks the receiver type. With assertions off, a wrong receiver fails
		 * at the cast to Table in the constructor.
		 */
		protected InteropLibrary createUncached(Object receiver) {
			assert receiver instanceof Table;

			return new Uncached(receiver);
		}

		protected InteropLibrary createCached(Object receiver) {
			assert receiver instanceof Table;

			return new Cached(receiver);
		}

		@GeneratedBy(Table.class)
		private static final class Uncached extends InteropLibrary {
			/**
			 * Exact class recorded at construction. accepts compares with ==, so instances of a
			 * subclass of Table are not accepted by this library.
			 */
			private final Class<? extends Table> receiverClass;

			Uncached(Object receiver) {
				this.receiverClass = ((Table) receiver).getClass();

			}

			@CompilerDirectives.TruffleBoundary
			public boolean accepts(Object receiver) {
				// The assertion only applies to receivers of the bound class. Others short-circuit
				// it to true.
				assert receiver.getClass() != this.receiverClass || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";

				return receiver.getClass() == this.receiverClass;
			}

			@CompilerDirectives.TruffleBoundary
			public boolean hasMembers(Object receiver) {
				assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
				// These two messages are cast to Dictionary and resolve virtually, and each runs
				// behind a TruffleBoundary.
				return ((Dictionary) receiver).hasMembers();
			}

			@CompilerDirectives.TruffleBoundary
			public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
				assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
				return ((Dictionary) receiver).getMembers(includeInternal);
			}

			@CompilerDirectives.TruffleBoundary
			public boolean isMemberReadable(Object receiver, String member) {
				assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
				// Readability and read are called through the Table type, unlike the two messages
				// above that go through Dictionary.
				return ((Table) receiver).isMemberReadable(member);
			}

			@CompilerDirectives.TruffleBoundary
			public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
				assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
				// UnsupportedMessageException and UnknownIdentifierException raised by Table
				// propagate unchanged to the interop caller.
				return ((Table) receiver).readMember(member);
			}

			/**
			 * False prevents this library from being adopted as a child node.
			 */
			public boolean isAdoptable() {
				return false;
			}

			/**
			 * MEGAMORPHIC marks the generic path in node cost reporting.
			 */
			public NodeCost getCost() {
				return NodeCost.MEGAMORPHIC;
			}
		}

		@GeneratedBy(Table.class)
		private static final class Cached extends InteropLibrary {
			private final Class<? extends Table> receiverClass;

			Cached(Object receiver) {
				this.receiverClass = ((Table) receiver).getClass();

			}

			public boolean accepts(Object receiver) {
				assert receiver.getClass() != this.receiverClass || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";

				return receiver.getClass() == this.receiverClass;
			}

			public boolean hasMembers(Object receiver) {
				assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

				// castExact tells the compiler the receiver is exactly receiverClass. The
				// preceding assertion checks the match through accepts.
				return CompilerDirectives.castExact(receiver, this.receiverClass).hasMembers();
			}

			public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
				assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

				return CompilerDirectives.castExact(receiver, this.receiverClass).getMembers(includeInternal);
			}

			public boolean isMemberReadable(Object receiver, String member) {
				assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

				return CompilerDirectives.castExact(receiver, this.receiverClass).isMemberReadable(member);
			}

			public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
				assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

				return CompilerDirectives.castExact(receiver, this.receiverClass).readMember(member);
			}
		}
	}
}
