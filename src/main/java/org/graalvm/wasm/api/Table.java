/*
 * A fixed-length array of function entries, sized from the descriptor's initial(), with get and
 * set by index and the length exposed as the member "length".
 */
package org.graalvm.wasm.api;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.ExportLibrary;

/**
 * A table of functions, initial() entries long, with member "length". A module's table is one of
 * these, so an imported or exported table is shared.
 */
@ExportLibrary(InteropLibrary.class)
public class Table extends Dictionary {
	private final TableDescriptor descriptor;

	private final Object[] elements;

	public Table(TableDescriptor descriptor) {
		this.descriptor = descriptor;
		// Entries start null until set stores a function.
		this.elements = new Object[descriptor.initial()];
		// The length member is set only once, which stays correct because the array is never
		// replaced.
		addMembers(new Object[] { "length", elements.length });
	}

	public TableDescriptor descriptor() {
		return descriptor;
	}

	public int length() {
		return elements.length;
	}

	public Object get(int index) {
		return elements[index];
	}

	public void set(int index, Object function) {
		elements[index] = function;
	}
}
