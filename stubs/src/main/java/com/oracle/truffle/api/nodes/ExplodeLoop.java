// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api.nodes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface ExplodeLoop {
}
