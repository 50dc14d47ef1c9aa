// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api.nodes;

/** The node on whose behalf uncached code runs, one per thread. */
public final class EncapsulatingNodeReference {
    private static final ThreadLocal<EncapsulatingNodeReference> CURRENT = ThreadLocal.withInitial(EncapsulatingNodeReference::new);

    private Node node;

    private EncapsulatingNodeReference() {
    }

    public static EncapsulatingNodeReference getCurrent() {
        return CURRENT.get();
    }

    /** Sets the node and returns the previous one. */
    public Node set(Node newNode) {
        Node previous = node;
        node = newNode;
        return previous;
    }
}
