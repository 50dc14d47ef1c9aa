// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api.nodes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Node {
    /** One lock guards the rewriting of every node tree of this host. */
    private static final Lock LOCK = new ReentrantLock();

    private Node parent;

    /** Marks a field that holds an adopted child node. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Child {
    }

    protected final <T extends Node> T insert(T child) {
        // Only the parent link is set; Truffle's insert also adopts the child's own subtree.
        if (child != null) {
            ((Node) child).parent = this;
        }
        return child;
    }

    public final Node getParent() {
        return parent;
    }

    protected final Lock getLock() {
        return LOCK;
    }

    public NodeCost getCost() {
        return NodeCost.MONOMORPHIC;
    }
}
