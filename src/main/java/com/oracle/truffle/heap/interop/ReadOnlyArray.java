/*
 * Exposes a fixed sequence of guest values to interop as an array that can only be read. The size
 * and the readable range both come from the length of the values array, and readArrayElement
 * checks the index before any access.
 */
package com.oracle.truffle.heap.interop;

import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

/**
 * A fixed array of guest values.
 */
@ExportLibrary(InteropLibrary.class)
public final class ReadOnlyArray implements TruffleObject {

    /**
     * The elements are compilation-final, so the contents must not change once the array has been
     * built.
     */
    @CompilationFinal(dimensions = 1) private final Object[] values;

    public ReadOnlyArray(Object... values) {
        // A caller that passes an existing array shares it with this object rather than handing
        // over a copy.
        this.values = values;
    }

    @ExportMessage
    static boolean hasArrayElements(@SuppressWarnings("unused") ReadOnlyArray array) {
        return true;
    }

    @ExportMessage
    static boolean isArrayElementReadable(ReadOnlyArray array, long index) {
        return index >= 0 && index < array.values.length;
    }

    @ExportMessage
    static long getArraySize(ReadOnlyArray array) {
        return array.values.length;
    }

    @ExportMessage
    static Object readArrayElement(ReadOnlyArray array, long index) throws InvalidArrayIndexException {
        if (!isArrayElementReadable(array, index)) {
            throw InvalidArrayIndexException.create(index);
        }
        // The cast cannot truncate here, since the check above bounds the index below
        // values.length.
        return array.values[(int) index];
    }
}
