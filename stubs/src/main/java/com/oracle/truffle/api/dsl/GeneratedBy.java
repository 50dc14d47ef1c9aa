// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api.dsl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface GeneratedBy {
    Class<?> value();
}
