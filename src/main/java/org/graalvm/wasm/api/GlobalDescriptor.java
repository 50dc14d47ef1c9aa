/*
 * Records a global's value type and mutability, which Global reads, and exposes them as the
 * members "value" and "mutable".
 */
package org.graalvm.wasm.api;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.ExportLibrary;

@ExportLibrary(InteropLibrary.class)
public class GlobalDescriptor extends Dictionary {
	private final String valueType;

	private final boolean mutable;

	/**
	 * The value type is one of "i32", "i64", "f32" and "f64".
	 */
	public GlobalDescriptor(String valueType, boolean mutable) {
		this.valueType = valueType;
		this.mutable = mutable;
		// The member "value" holds the type name, such as "i32", not a value of that type.
		addMembers(new Object[] { "value", this.valueType, "mutable", this.mutable });
	}

	public String valueType() {
		return valueType;
	}

	public boolean mutable() {
		return mutable;
	}
}
