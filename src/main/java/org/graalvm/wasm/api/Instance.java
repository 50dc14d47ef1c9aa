/*
 * Instantiates a parsed Module by building a WasmInstance whose import lookup reads
 * importObject[moduleName][name] through interop. It then copies the resulting exports into a
 * Dictionary published as the member "exports".
 */
package org.graalvm.wasm.api;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.LibraryFactory;

import org.graalvm.wasm.WasmInstance;

/**
 * An instance of a module, linked against an import object. Member "exports" is a dictionary of
 * its export objects: functions, {@link Global}s, memories and {@link Table}s.
 */
@ExportLibrary(InteropLibrary.class)
public class Instance extends Dictionary {
	private static final LibraryFactory<InteropLibrary> INTEROP = LibraryFactory.resolve(InteropLibrary.class);

	/**
	 * The import object maps module names to objects whose members are the imported fields.
	 *
	 * @throws org.graalvm.wasm.WasmException when an import is missing or of another kind or type
	 */
	public Instance(Module module, Object importObject) {
		WasmInstance instance = new WasmInstance(module.module(), (moduleName, name) -> {
			try {
				// Any object with readable members can serve as the import object or as the holder
				// of a module's fields.
				Object fields = INTEROP.getUncached(importObject).readMember(importObject, moduleName);
				return INTEROP.getUncached(fields).readMember(fields, name);
			} catch (UnsupportedMessageException | UnknownIdentifierException e) {
				// A missing module name or field yields null rather than an exception, leaving
				// WasmInstance to decide how to report it.
				return null;
			}
		}, false);
		Dictionary exports = new Dictionary();
		// Exports are copied once here, in the order exports() iterates them.
		instance.exports().forEach((name, value) -> exports.addMembers(new Object[] { name, value }));
		addMembers(new Object[] { "exports", exports });
	}
}
