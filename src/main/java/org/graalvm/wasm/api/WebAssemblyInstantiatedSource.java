/*
 * Pairs a module with an instance and exposes both as dictionary members named module and
 * instance, also returned by the accessors.
 */
package org.graalvm.wasm.api;

public class WebAssemblyInstantiatedSource extends Dictionary {
	private final Module module;
	private final Instance instance;

	public WebAssemblyInstantiatedSource(Module module, Instance instance) {
		this.module = module;
		this.instance = instance;
		addMembers(new Object[] { "module", this.module, "instance", this.instance });
	}

	public Module module() {
		return module;
	}

	public Instance instance() {
		return instance;
	}
}
