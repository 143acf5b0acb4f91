/*
 * Wraps a Java iterator as a guest object that can be walked with either of two cursor protocols
 * and also read as an array. Each element pulled from the source is converted once and kept in
 * seen, in source order, so array reads and cursor walks see the same converted objects and no
 * source element is consumed twice. The cursor position is shared by both protocols and is not
 * moved by array reads, which only pull further elements into seen.
 */
package com.oracle.truffle.heap.interop;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * An enumeration of guest values: walked with {@code hasMoreElements()}/{@code nextElement()}
 * or {@code hasNext()}/{@code next()}, and read as an array. The elements are taken from the
 * source lazily and kept, so that a walk and the array show the same elements.
 */
@ExportLibrary(InteropLibrary.class)
public final class InteropIterator implements TruffleObject {

    private static final MemberDescriptor MEMBERS = MemberDescriptor.methods("hasMoreElements", "nextElement", "hasNext", "next");

    private final Iterator<?> source;
    private final Function<Object, Object> convert;
    /**
     * Converted elements in source order; index i here is the i-th element the source produced.
     */
    private final List<Object> seen = new ArrayList<>();
    /**
     * Index in seen of the element nextElement returns next, shared by both walking protocols.
     */
    private int position;

    @SuppressWarnings("unchecked")
    public <T> InteropIterator(Iterator<T> source, Function<? super T, Object> convert) {
        this.source = source;
        this.convert = (Function<Object, Object>) convert;
    }

    @TruffleBoundary
    private boolean fetch(long index) {
        // Pulls and converts elements only until index is covered or the source runs dry; with two
        // elements seen, fetch(4) pulls at most three more.
        while (seen.size() <= index && source.hasNext()) {
            seen.add(convert.apply(source.next()));
        }
        // True when the element at index now exists, whether it was fetched earlier or just now.
        return index < seen.size();
    }

    @TruffleBoundary
    boolean hasMoreElements() {
        return fetch(position);
    }

    @TruffleBoundary
    Object nextElement() {
        if (!fetch(position)) {
            throw new NoSuchElementException();
        }
        // Returns the element at the cursor and moves the cursor by one; array reads made in
        // between do not shift it.
        return seen.get(position++);
    }

    @ExportMessage
    static boolean hasArrayElements(@SuppressWarnings("unused") InteropIterator iterator) {
        return true;
    }

    @ExportMessage
    static long getArraySize(InteropIterator iterator) {
        // Asking for the size drains the source into seen, so from then on every element is held
        // in memory.
        iterator.fetch(Integer.MAX_VALUE);
        return iterator.seen.size();
    }

    @ExportMessage
    static boolean isArrayElementReadable(InteropIterator iterator, long index) {
        // Negative indexes are rejected before fetch; checking a readable index may pull elements
        // from the source as a side effect.
        return index >= 0 && iterator.fetch(index);
    }

    @ExportMessage
    @TruffleBoundary
    static Object readArrayElement(InteropIterator iterator, long index) throws InvalidArrayIndexException {
        if (!isArrayElementReadable(iterator, index)) {
            throw InvalidArrayIndexException.create(index);
        }
        // The cast stays in range because fetch succeeds only for indexes below seen.size().
        return iterator.seen.get((int) index);
    }

    @ExportMessage
    static boolean hasMembers(@SuppressWarnings("unused") InteropIterator iterator) {
        return true;
    }

    @ExportMessage
    static Object getMembers(@SuppressWarnings("unused") InteropIterator iterator, @SuppressWarnings("unused") boolean includeInternal) {
        return MEMBERS;
    }

    @ExportMessage
    static boolean isMemberInvocable(@SuppressWarnings("unused") InteropIterator iterator, String member) {
        return MEMBERS.contains(member);
    }

    @ExportMessage
    @TruffleBoundary
    static Object invokeMember(InteropIterator iterator, String member, Object... arguments) throws ArityException, UnknownIdentifierException {
        // Arity is checked before the member name, so an unknown member called with arguments
        // raises ArityException.
        Args.checkArity(arguments, 0, 0);
        switch (member) {
            case "hasMoreElements":
            case "hasNext":
                // Both names of each pair map to the same operation, so the two protocols can be
                // mixed on one cursor.
                return iterator.hasMoreElements();
            case "nextElement":
            case "next":
                return iterator.nextElement();
            default:
                throw UnknownIdentifierException.create(member);
        }
    }
}
