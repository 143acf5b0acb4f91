/*
 * Turns any callback result into a Boolean. A host Boolean is returned as it is, an interop
 * boolean is unwrapped, and everything else gives false. Three guarded paths split these cases.
 * doGeneric replaces all of them and applies the same tests in the same order.
 */
package com.oracle.truffle.heap.interop.nodes;

import com.oracle.truffle.api.dsl.GenerateUncached;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.Node;

/**
 * Turns what a callback returns into a Boolean: a boolean gives its value, anything else
 * {@code false}.
 */
@GenerateUncached
public abstract class UnwrapBoolean extends Node {

    public abstract Boolean execute(Object value);

    /**
     * Checked first, so a host Boolean skips the interop call.
     */
    @Specialization(guards = "isBoolean(value)")
    public static Boolean getBoolean(Object value) {
        return (Boolean) value;
    }

    /**
     * A value that interop reports as boolean is read through asBoolean.
     */
    @Specialization(guards = "isLikeBoolean(value, interop)")
    public static Boolean getBooleanLike(Object value, @CachedLibrary(limit = "3") InteropLibrary interop) {
        try {
            return interop.asBoolean(value);
        } catch (UnsupportedMessageException ex) {
            // If the value reports boolean but its read fails, the result is false rather than an
            // exception.
            return Boolean.FALSE;
        }
    }

    /**
     * The negated guards make this path disjoint from the other two.
     */
    @Specialization(guards = {"!isBoolean(value)", "!isLikeBoolean(value, interop)"})
    public static Boolean getNothing(@SuppressWarnings("unused") Object value, @SuppressWarnings("unused") @CachedLibrary(limit = "3") InteropLibrary interop) {
        return Boolean.FALSE;
    }

    @Specialization(replaces = {"getBoolean", "getBooleanLike", "getNothing"})
    public static Boolean doGeneric(Object value, @CachedLibrary(limit = "3") InteropLibrary interop) {
        if (isBoolean(value)) {
            return getBoolean(value);
        }
        // Same order as the specialized paths, so the generic path gives the same result as
        // whichever path would have been chosen.
        return isLikeBoolean(value, interop) ? getBooleanLike(value, interop) : getNothing(value, interop);
    }

    public static boolean isBoolean(Object value) {
        return value instanceof Boolean;
    }

    public static boolean isLikeBoolean(Object value, InteropLibrary interop) {
        return interop.isBoolean(value);
    }
}
