/*
 * Exposes a map of names to values as the language's global scope, so interop lookups of top-level
 * names resolve to the OQL functions and built-ins. The member list is built from the map's keys
 * once, in the constructor, while readMember looks each name up in the map on every read.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.heap.interop.MemberDescriptor;

import java.util.Map;

/**
 * The top scope of the language: the OQL functions and the built-ins by name.
 */
@ExportLibrary(InteropLibrary.class)
final class TopScope implements TruffleObject {

    private final Map<String, Object> symbols;
    private final MemberDescriptor members;

    TopScope(Map<String, Object> symbols) {
        this.symbols = symbols;
        // Snapshot of the keys at construction: a key added to the map afterwards can still be
        // read but is neither listed nor reported readable.
        this.members = MemberDescriptor.properties(symbols.keySet().toArray(new String[0]));
    }

    @ExportMessage
    static boolean isScope(@SuppressWarnings("unused") TopScope receiver) {
        return true;
    }

    @ExportMessage
    static boolean hasMembers(@SuppressWarnings("unused") TopScope receiver) {
        return true;
    }

    @ExportMessage
    static Object getMembers(TopScope receiver, @SuppressWarnings("unused") boolean includeInternal) {
        return receiver.members;
    }

    @ExportMessage
    static boolean isMemberReadable(TopScope receiver, String member) {
        return receiver.members.contains(member);
    }

    @ExportMessage
    @TruffleBoundary
    static Object readMember(TopScope receiver, String member) throws UnknownIdentifierException {
        Object value = receiver.symbols.get(member);
        // A missing name and a name mapped to null both read as unknown identifiers.
        if (value == null) {
            throw UnknownIdentifierException.create(member);
        }
        return value;
    }

    @ExportMessage
    static boolean hasLanguage(@SuppressWarnings("unused") TopScope receiver) {
        return true;
    }

    /**
     * Ties the scope to HeapLanguage, so tools that ask for the language of the global object find
     * this one.
     */
    @ExportMessage
    static Class<? extends TruffleLanguage<?>> getLanguage(@SuppressWarnings("unused") TopScope receiver) {
        return HeapLanguage.class;
    }

    @ExportMessage
    static Object toDisplayString(@SuppressWarnings("unused") TopScope receiver, @SuppressWarnings("unused") boolean allowSideEffects) {
        // Shown to tools and in display strings as "global", whatever allowSideEffects is.
        return "global";
    }
}
