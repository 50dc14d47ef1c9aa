// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api.library;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose <ClassName>Gen class registers its export of a library. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExportLibrary {
    Class<? extends Library> value();
}
