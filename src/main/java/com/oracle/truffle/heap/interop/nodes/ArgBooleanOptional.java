/*
 * Reads an optional boolean at position idx of an argument array. When Args.isMissing reports the
 * argument missing, it gives the caller's default. Otherwise it converts the argument through
 * interop. doMissing serves only the missing case. doGeneric handles both cases and takes
 * doMissing's place once it is needed.
 */
package com.oracle.truffle.heap.interop.nodes;

import com.oracle.truffle.api.dsl.GenerateUncached;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.heap.interop.Args;

/**
 * An optional boolean argument with its default value.
 */
@GenerateUncached
public abstract class ArgBooleanOptional extends Node {

    /**
     * idx is the position in args. defaultValue is returned only when the argument is missing.
     */
    public abstract boolean execute(Object[] args, int idx, boolean defaultValue) throws UnsupportedTypeException;

    @Specialization(guards = "isMissing(args, idx)")
    public static boolean doMissing(@SuppressWarnings("unused") Object[] args, @SuppressWarnings("unused") int idx, boolean defaultValue) {
        return defaultValue;
    }

    /**
     * Because doGeneric replaces doMissing, it repeats the missing check itself. Once doGeneric is
     * active, doMissing is no longer chosen.
     */
    @Specialization(replaces = "doMissing")
    public static boolean doGeneric(Object[] args, int idx, boolean defaultValue, @CachedLibrary(limit = "3") InteropLibrary interop) throws UnsupportedTypeException {
        if (Args.isMissing(args, idx)) {
            return defaultValue;
        }
        try {
            return interop.asBoolean(args[idx]);
        } catch (UnsupportedMessageException ex) {
            // A value that interop cannot read as a boolean becomes a type error naming the
            // position. The error carries the whole args array.
            throw UnsupportedTypeException.create(args, "Argument " + idx + " must be a boolean");
        }
    }

    static boolean isMissing(Object[] args, int idx) {
        return Args.isMissing(args, idx);
    }
}
