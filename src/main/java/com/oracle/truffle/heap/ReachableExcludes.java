/*
 * Decides whether a fully qualified name is excluded from reachability.
 */
package com.oracle.truffle.heap;

public interface ReachableExcludes {

    boolean isExcluded(String fqn);
}
