// Stand-in for the host framework's API, written from this project's callers.
package org.graalvm.options;

import java.util.Map;

/** The values that were set for a language's options; every other option has its default. */
public final class OptionValues {
    private final Map<OptionKey<?>, Object> values;

    public OptionValues(Map<OptionKey<?>, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    <T> T get(OptionKey<T> key) {
        return values.containsKey(key) ? (T) values.get(key) : key.getDefaultValue();
    }
}
