// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.nodes.Node;

/** A library's default answers serve every receiver that has no export of it. */
public abstract class Library extends Node {
    /**
     * Accepts every receiver, unlike Truffle's cached libraries, which check theirs.
     */
    public boolean accepts(Object receiver) {
        return true;
    }

    public boolean isAdoptable() {
        return true;
    }

    /** A cached library must be adopted into a node tree before it is used. */
    protected final boolean assertAdopted() {
        return !isAdoptable() || getParent() != null;
    }
}
