// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api.nodes;

public enum NodeCost {
    NONE,
    UNINITIALIZED,
    MONOMORPHIC,
    POLYMORPHIC,
    MEGAMORPHIC
}
