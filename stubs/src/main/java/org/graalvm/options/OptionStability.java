// Stand-in for the host framework's API, written from this project's callers.
package org.graalvm.options;

public enum OptionStability {
    STABLE,
    EXPERIMENTAL
}
