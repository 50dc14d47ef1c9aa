/*
 * Holds a WebAssembly global's current value next to its descriptor and exposes it as the interop
 * member "value". The constructor and writeMember both pass values through convert, which coerces
 * any interop number to the boxed Java type of the descriptor's value type; setValue skips that
 * step. Interop writes are refused unless the descriptor is mutable.
 */
package org.graalvm.wasm.api;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.library.LibraryFactory;

/**
 * A global's cell: member "value", read always and written when the global is mutable. A module's
 * globals live in these, so an imported or exported global is shared.
 */
@ExportLibrary(InteropLibrary.class)
public class Global extends Dictionary {
	private static final LibraryFactory<InteropLibrary> INTEROP = LibraryFactory.resolve(InteropLibrary.class);

	private final GlobalDescriptor descriptor;

	/**
	 * Not final, because writeMember and setValue replace it. readMember returns this field rather
	 * than the copy kept in the inherited member map.
	 */
	private Object value;

	/**
	 * The value is converted to the descriptor's value type; one of another kind throws
	 * IllegalArgumentException.
	 */
	public Global(GlobalDescriptor descriptor, Object value) {
		this.descriptor = descriptor;
		try {
			this.value = convert(descriptor.valueType(), value);
		} catch (UnsupportedTypeException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		// The member map keeps only this initial value and serves getMembers; reads of "value"
		// bypass it through the overrides below.
		addMembers(new Object[] { "value", this.value });
	}

	public GlobalDescriptor descriptor() {
		return descriptor;
	}

	/**
	 * The value: an Integer, Long, Float or Double, as the value type says.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Sets the value, which is already of the value type, whether or not the global is mutable.
	 */
	public void setValue(Object newValue) {
		value = newValue;
	}

	/**
	 * A value of the given type, converted through the value's library; for f32, a float is kept
	 * with its bits, and a double is rounded to the nearest float.
	 */
	public static Object convert(String valueType, Object value) throws UnsupportedTypeException {
		InteropLibrary library = INTEROP.getUncached(value);
		try {
			switch (valueType) {
				case "i32":
					return library.asInt(value);
				case "i64":
					return library.asLong(value);
				case "f32":
					// A Float is returned as is, keeping its bits, NaN payloads included. Anything
					// else goes through double, so an Integer 3 becomes 3.0f and a double 0.1
					// rounds to the nearest float.
					return value instanceof Float ? value : (float) library.asDouble(value);
				case "f64":
					return library.asDouble(value);
			}
		} catch (UnsupportedMessageException e) {
			// Reported below.
		}
		// Reached when the library can't give the requested type, for example asInt on 0.5. It is
		// also reached for a type name outside the four cases.
		throw UnsupportedTypeException.create(new Object[] { value }, "Expected a value of type " + valueType + ", got " + value + ".");
	}

	@Override
	@ExportMessage
	boolean isMemberReadable(String member) {
		return "value".equals(member);
	}

	@Override
	@ExportMessage
	Object readMember(String member) throws UnknownIdentifierException {
		if (!isMemberReadable(member)) {
			throw UnknownIdentifierException.create(member);
		}
		return value;
	}

	@ExportMessage
	boolean isMemberModifiable(String member) {
		return isMemberReadable(member) && descriptor.mutable();
	}

	@ExportMessage
	boolean isMemberInsertable(@SuppressWarnings("unused") String member) {
		return false;
	}

	@ExportMessage
	public void writeMember(String member, Object newValue) throws UnsupportedMessageException, UnknownIdentifierException, UnsupportedTypeException {
		if (!isMemberReadable(member)) {
			throw UnknownIdentifierException.create(member);
		}
		if (!descriptor.mutable()) {
			throw UnsupportedMessageException.create();
		}
		// If the conversion fails, UnsupportedTypeException propagates and the old value stays.
		value = convert(descriptor.valueType(), newValue);
	}
}
