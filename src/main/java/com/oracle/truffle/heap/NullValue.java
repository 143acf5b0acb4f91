/*
 * Exports only two interop messages, so guest languages see the value as null and display it as
 * "null"; every other message keeps InteropLibrary's default.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

/**
 * The null value of the language: {@link HeapLanguage#NULL}.
 */
@ExportLibrary(InteropLibrary.class)
final class NullValue implements TruffleObject {

    @ExportMessage
    static boolean isNull(@SuppressWarnings("unused") NullValue receiver) {
        return true;
    }

    @ExportMessage
    static Object toDisplayString(@SuppressWarnings("unused") NullValue receiver, @SuppressWarnings("unused") boolean allowSideEffects) {
        return "null";
    }
}
