/*
 * Declares a class-retained annotation carrying warning names and a required justification string.
 */
package com.oracle.truffle.heap.interop;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
    * Annotation for suppressing FindBugs' warnings.
    */
@Retention(RetentionPolicy.CLASS)
@interface SuppressFBWarnings {
    String[] value();

    String justification();
}
