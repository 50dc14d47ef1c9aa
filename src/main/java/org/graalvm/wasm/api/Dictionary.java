/*
 * Stores named values in insertion order and serves them as interop members. Subclasses fill it
 * through addMembers and may override the read checks.
 */
package org.graalvm.wasm.api;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object whose members are read by name, in the order they were added. Its export also serves
 * the subclasses that have none of their own.
 */
@ExportLibrary(InteropLibrary.class)
public class Dictionary {
	/**
	 * LinkedHashMap keeps the order in which names were first added; putting an existing name
	 * again replaces its value but keeps its place.
	 */
	private final Map<String, Object> members = new LinkedHashMap<>();

	/**
	 * Adds members, given as name and value pairs.
	 */
	public void addMembers(Object[] namesAndValues) {
		// Steps two at a time: element i is the name and i + 1 is its value, so the array must
		// have even length. A name that is not a String throws ClassCastException.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			members.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
	}

	@ExportMessage
	boolean hasMembers() {
		return true;
	}

	@ExportMessage
	Object getMembers(@SuppressWarnings("unused") boolean includeInternal) {
		return new Sequence<>(new ArrayList<>(members.keySet()));
	}

	@ExportMessage
	boolean isMemberReadable(String member) {
		return members.containsKey(member);
	}

	@ExportMessage
	Object readMember(String member) throws UnknownIdentifierException {
		if (!isMemberReadable(member)) {
			throw UnknownIdentifierException.create(member);
		}
		return members.get(member);
	}
}
