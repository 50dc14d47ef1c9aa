/*
 * Exposes TableDescriptor objects to Truffle interop as member-bearing objects. When this class is
 * initialized it registers an export whose libraries are bound to one exact receiver class. Those
 * libraries forward the four member messages (presence, listing, readability and read) to the
 * Dictionary implementation the receiver inherits. The uncached variant casts to Dictionary and
 * calls behind a TruffleBoundary. The cached variant uses castExact on the recorded class so
 * compiled code can resolve the calls directly.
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

@GeneratedBy(TableDescriptor.class)
final class TableDescriptorGen {
	static {
		// Runs once at class initialization, after which TableDescriptor receivers have this
		// InteropLibrary export available.
		LibraryExport.register(TableDescriptor.class, new InteropLibraryExports());
	}

	/**
	 * Used only in the accepts assertions to confirm that an accepted receiver has no dynamic
	 * dispatch target.
	 */
	private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

	private TableDescriptorGen() {
	}

	@GeneratedBy(TableDescriptor.class)
	private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {
		private InteropLibraryExports() {
			super(InteropLibrary.class, TableDescriptor.class, false);
		}

		/**
		 * The assertions are the only type check here. Without them a non-TableDescriptor receiver
		 * fails at the cast in the library constructor.
		 */
		protected InteropLibrary createUncached(Object receiver) {
			assert receiver instanceof TableDescriptor;

			return new Uncached(receiver);
		}

		protected InteropLibrary createCached(Object receiver) {
			assert receiver instanceof TableDescriptor;

			return new Cached(receiver);
		}

		@GeneratedBy(TableDescriptor.class)
		private static final class Uncached extends InteropLibrary {
			/**
			 * Holds the exact class of the receiver the library was created for. A subclass
			 * instance fails the == test in accepts and gets a separate library.
			 */
			private final Class<? extends TableDescriptor> receiverClass;

			Uncached(Object receiver) {
				this.receiverClass = ((TableDescriptor) receiver).getClass();

			}

			@CompilerDirectives.TruffleBoundary
			public boolean accepts(Object receiver) {
				// The check applies only when the receiver's class equals the bound class.
				// Receivers of other classes short-circuit the assertion to true.
				assert receiver.getClass() != this.receiverClass || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";

				return receiver.getClass() == this.receiverClass;
			}

			/**
			 * Each uncached message is a TruffleBoundary, so compiled callers make an out-of-line
			 * call rather than inlining the member lookup.
			 */
			@CompilerDirectives.TruffleBoundary
			public boolean hasMembers(Object receiver) {
				assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
				// Casts to Dictionary rather than the exact class, so the call is resolved
				// virtually at run time.
				return ((Dictionary) receiver).hasMembers();
			}

			@CompilerDirectives.TruffleBoundary
			public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
				assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
				// UnknownIdentifierException from the dictionary, for a name it does not hold,
				// reaches the caller unchanged.
				return ((Dictionary) receiver).readMember(member);
			}

			@CompilerDirectives.TruffleBoundary
			public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
				assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
				return ((Dictionary) receiver).getMembers(includeInternal);
			}

			@CompilerDirectives.TruffleBoundary
			public boolean isMemberReadable(Object receiver, String member) {
				assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
				return ((Dictionary) receiver).isMemberReadable(member);
			}

			/**
			 * False keeps this uncached library from being adopted as a child node.
			 */
			public boolean isAdoptable() {
				return false;
			}

			/**
			 * Reported as MEGAMORPHIC so node cost reporting treats it as the generic path.
			 */
			public NodeCost getCost() {
				return NodeCost.MEGAMORPHIC;
			}
		}

		@GeneratedBy(TableDescriptor.class)
		private static final class Cached extends InteropLibrary {
			private final Class<? extends TableDescriptor> receiverClass;

			Cached(Object receiver) {
				this.receiverClass = ((TableDescriptor) receiver).getClass();

			}

			public boolean accepts(Object receiver) {
				assert receiver.getClass() != this.receiverClass || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";

				return receiver.getClass() == this.receiverClass;
			}

			public boolean hasMembers(Object receiver) {
				assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

				// castExact asserts to the compiler that the receiver is exactly receiverClass.
				// The assertion before it checks this through accepts.
				return CompilerDirectives.castExact(receiver, this.receiverClass).hasMembers();
			}

			public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
				assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

				return CompilerDirectives.castExact(receiver, this.receiverClass).readMember(member);
			}

			public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
				assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

				return CompilerDirectives.castExact(receiver, this.receiverClass).getMembers(includeInternal);
			}

			public boolean isMemberReadable(Object receiver, String member) {
				assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";

				return CompilerDirectives.castExact(receiver, this.receiverClass).isMemberReadable(member);
			}
		}
	}
}
