// Stand-in for the host framework's API, written from this project's callers.
package org.graalvm.options;

public interface OptionDescriptors extends Iterable<OptionDescriptor> {
    /** The descriptor of the option of that name, or null. */
    OptionDescriptor get(String optionName);
}
