/*
 * Parses a binary into a WasmModule when constructed; the parsed module is later handed to
 * Instance through module().
 */
package org.graalvm.wasm.api;

import org.graalvm.wasm.BinaryParser;
import org.graalvm.wasm.WasmModule;
import org.graalvm.wasm.WasmOptions;

/**
 * A decoded module, ready to be instantiated by {@link Instance}.
 */
public class Module extends Dictionary {
	private final WasmModule module;

	/**
	 * @throws org.graalvm.wasm.WasmException when the binary is malformed
	 */
	public Module(byte[] source) {
		// Uses the key's default policy, NONE, whatever the context's options say.
		this.module = BinaryParser.parse(source, WasmOptions.StoreConstantsPolicy.getDefaultValue());
	}

	public WasmModule module() {
		return module;
	}
}
