/*
 * Wraps a List as an interop array so that callers such as getMembers can return names; the
 * array's size and contents follow the list.
 */
package org.graalvm.wasm.api;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

import java.util.List;

/**
 * An array over a list: elements are readable and modifiable in range, never insertable.
 */
@ExportLibrary(InteropLibrary.class)
public final class Sequence<T> {
	/**
	 * Kept, not copied: writes go into the caller's list, and growing or shrinking that list
	 * changes the array's size.
	 */
	private final List<T> elements;

	public Sequence(List<T> elements) {
		this.elements = elements;
	}

	@ExportMessage
	boolean hasArrayElements() {
		return true;
	}

	@ExportMessage
	long getArraySize() {
		return elements.size();
	}

	@ExportMessage
	boolean isArrayElementReadable(long index) {
		// Because the check is against an int size, it also makes the (int) casts below lossless.
		return index >= 0 && index < elements.size();
	}

	@ExportMessage
	boolean isArrayElementModifiable(long index) {
		return isArrayElementReadable(index);
	}

	@ExportMessage
	boolean isArrayElementInsertable(@SuppressWarnings("unused") long index) {
		return false;
	}

	@ExportMessage
	Object readArrayElement(long index) throws InvalidArrayIndexException {
		if (!isArrayElementReadable(index)) {
			throw InvalidArrayIndexException.create(index);
		}
		return elements.get((int) index);
	}

	@ExportMessage
	@SuppressWarnings("unchecked")
	void writeArrayElement(long index, Object value) throws InvalidArrayIndexException {
		if (!isArrayElementModifiable(index)) {
			throw InvalidArrayIndexException.create(index);
		}
		// The cast is unchecked because of erasure, so any object can be stored whatever T is.
		// List.set may still throw if the list is unmodifiable.
		elements.set((int) index, (T) value);
	}
}
