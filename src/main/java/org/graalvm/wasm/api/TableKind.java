/*
 * Enumerates the table kinds, and parse turns a kind string into one of them.
 */
package org.graalvm.wasm.api;

import com.oracle.truffle.api.CompilerDirectives;

public enum TableKind {
	anyfunc;

	@CompilerDirectives.TruffleBoundary
	public static TableKind parse(String name) {
		// valueOf is case-sensitive and throws IllegalArgumentException for unknown names and
		// NullPointerException for null.
		return TableKind.valueOf(name);
	}
}
