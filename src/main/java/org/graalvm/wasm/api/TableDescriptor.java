/*
 * Describes a table as a member dictionary. It parses the kind string into a TableKind and records
 * the initial and maximum sizes, either of which may be null.
 */
package org.graalvm.wasm.api;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.ExportLibrary;

@ExportLibrary(InteropLibrary.class)
public class TableDescriptor extends Dictionary {
	private final TableKind kind;

	private final Integer initial;

	private final Integer maximum;

	public TableDescriptor(String kind, Integer initial, Integer maximum) {
		// Throws IllegalArgumentException for any name other than anyfunc, before any member is
		// added.
		this.kind = TableKind.parse(kind);
		this.initial = initial;
		this.maximum = maximum;
		// Members are passed as alternating name/value pairs, and element holds the enum name, for
		// example anyfunc.
		addMembers(new Object[] { "element", this.kind.name(), "initial", this.initial, "maximum", this.maximum });
	}

	public Integer initial() {
		return initial;
	}

	public Integer maximum() {
		return maximum;
	}
}
