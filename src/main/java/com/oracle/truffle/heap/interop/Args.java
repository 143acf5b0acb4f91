/*
 * Static helpers that the language's members and executables use to check argument counts and to
 * read optional, string and numeric arguments from an interop argument array. Missing and null
 * arguments are treated alike where a default applies, and a value of the wrong type raises
 * UnsupportedTypeException naming the argument index.
 */
package com.oracle.truffle.heap.interop;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;

/**
 * Helpers to read the arguments of the executables and members of the language.
 */
public final class Args {

    private Args() {
    }

    public static boolean isMissing(Object[] args, int idx) {
        // An index past the end counts as missing, as does a Java null or any value interop
        // reports as null.
        return idx >= args.length || isNull(args[idx]);
    }

    @TruffleBoundary
    private static boolean isNull(Object value) {
        return value == null || InteropLibrary.getUncached().isNull(value);
    }

    @TruffleBoundary
    public static String tryUnwrapString(Object[] args, int idx) {
        // Past the end yields null, as does a non-string value or a string value whose conversion
        // fails.
        if (idx >= args.length) {
            return null;
        }
        Object value = args[idx];
        if (value instanceof String) {
            return (String) value;
        }
        InteropLibrary interop = InteropLibrary.getUncached();
        if (interop.isString(value)) {
            try {
                return interop.asString(value);
            } catch (UnsupportedMessageException ex) {
                return null;
            }
        }
        return null;
    }

    public static void checkArity(Object[] args, int min, int max) throws ArityException {
        if (args.length < min || args.length > max) {
            // The exception carries both bounds and the actual count; passing min equal to max
            // demands an exact count.
            throw ArityException.create(min, max, args.length);
        }
    }

    @TruffleBoundary
    public static String getString(Object[] args, int idx) throws UnsupportedTypeException {
        String value = tryUnwrapString(args, idx);
        if (value == null) {
            throw UnsupportedTypeException.create(args, "Argument " + idx + " must be a string");
        }
        return value;
    }

    @TruffleBoundary
    public static long getLong(Object[] args, int idx, long defaultValue) throws UnsupportedTypeException {
        // A missing or null argument yields defaultValue without any type check.
        if (isMissing(args, idx)) {
            return defaultValue;
        }
        InteropLibrary interop = InteropLibrary.getUncached();
        try {
            if (interop.isNumber(args[idx])) {
                // A number that does not fit a long is read as a double and truncated toward zero,
                // so 3.7 gives 3.
                return interop.fitsInLong(args[idx]) ? interop.asLong(args[idx]) : (long) interop.asDouble(args[idx]);
            }
            String text = tryUnwrapString(args, idx);
            if (text != null) {
                // Strings are parsed as decimal, or as hex after a lowercase 0x prefix: "0x1f"
                // gives 31 and "42" gives 42, while text that fails to parse, such as "0X1f",
                // falls through to the error below.
                return text.startsWith("0x") ? Long.parseLong(text.substring(2), 16) : Long.parseLong(text);
            }
        } catch (UnsupportedMessageException | NumberFormatException ex) {
            // reported below
        }
        // Reached for a value that is neither a number nor a string, and for any conversion that
        // failed above.
        throw UnsupportedTypeException.create(args, "Argument " + idx + " must be a number");
    }
}
