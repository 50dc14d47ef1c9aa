// Stand-in for the host framework's API, written from this project's callers.
package org.graalvm.options;

public final class OptionKey<T> {
    private final T defaultValue;

    public OptionKey(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public T getValue(OptionValues values) {
        return values.get(this);
    }
}
