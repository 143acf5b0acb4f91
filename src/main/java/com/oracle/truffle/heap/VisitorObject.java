/*
 * Adapts a host visitor, an object with an invocable visit member, to an invocable object whose
 * visit takes one value and reports whether the visitor asked to stop. A value with array
 * elements, other than a heap instance, is spread so that each element goes to the visitor in
 * turn; any other value goes in a single call. Before each call, handOn unwraps the language's
 * wrappers for instances, classes and the heap into the heap library's objects and makes them
 * guest values, then turns the visitor's answer into a boolean.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.heap.interop.Args;
import com.oracle.truffle.heap.interop.MemberDescriptor;
import com.oracle.truffle.heap.interop.nodes.UnwrapBooleanNodeGen;

/**
 * Hands values on to a host visitor, an object with a {@code visit(Object)} method: heap objects
 * as the heap library's {@code Instance}, {@code JavaClass} or {@code Heap}, arrays element by
 * element, until the visitor answers {@code true}. Its {@code visit(value)} tells whether it
 * stopped.
 */
@ExportLibrary(InteropLibrary.class)
class VisitorObject implements TruffleObject {

    private static final String VISIT = "visit";
    private static final MemberDescriptor MEMBERS = MemberDescriptor.methods(VISIT);

    private final Object visitor;

    VisitorObject(Object visitor) {
        this.visitor = visitor;
    }

    /**
     * Lets callers check up front that a host object can serve as a visitor, by asking interop
     * whether it has an invocable visit member.
     */
    static boolean canVisit(Object visitor) {
        return InteropLibrary.getUncached().isMemberInvocable(visitor, VISIT);
    }

    @ExportMessage
    static boolean hasMembers(@SuppressWarnings("unused") VisitorObject receiver) {
        return true;
    }

    @ExportMessage
    static Object getMembers(@SuppressWarnings("unused") VisitorObject receiver, @SuppressWarnings("unused") boolean includeInternal) {
        return MEMBERS;
    }

    @ExportMessage
    static boolean isMemberInvocable(@SuppressWarnings("unused") VisitorObject receiver, String member) {
        return VISIT.equals(member);
    }

    @ExportMessage
    @TruffleBoundary
    static Object invokeMember(VisitorObject receiver, String member, Object... arguments)
                    throws UnknownIdentifierException, ArityException, UnsupportedMessageException, UnsupportedTypeException {
        if (!VISIT.equals(member)) {
            throw UnknownIdentifierException.create(member);
        }
        Args.checkArity(arguments, 1, 1);
        // The boolean from visit is the result of the call: true when the visitor stopped.
        return receiver.visit(arguments[0]);
    }

    private boolean visit(Object value) throws UnsupportedMessageException, ArityException, UnsupportedTypeException, UnknownIdentifierException {
        InteropLibrary interop = InteropLibrary.getUncached();
        // Heap instances are excluded here because a heap array instance also has array elements,
        // yet it is handed on whole rather than spread.
        if (!(value instanceof ObjectInstance) && interop.hasArrayElements(value)) {
            long size = interop.getArraySize(value);
            // Stops at the first element the visitor answers true for: for [a, b, c] with true on
            // b, a and b are visited, c is not, and the result is true.
            for (long i = 0; i < size; i++) {
                try {
                    if (handOn(interop.readArrayElement(value, i))) {
                        return true;
                    }
                } catch (InvalidArrayIndexException ex) {
                    // An index that has become unreadable ends the walk early, and the result is
                    // false as if the array had ended.
                    break;
                }
            }
            // No element stopped the visitor, which includes an empty array.
            return false;
        }
        return handOn(value);
    }

    private boolean handOn(Object value) throws UnsupportedMessageException, ArityException, UnsupportedTypeException, UnknownIdentifierException {
        Object heapValue = value;
        if (value instanceof ObjectInstance) {
            // Unwrapping gives the visitor the heap library's objects rather than this language's
            // wrappers.
            heapValue = ((ObjectInstance) value).getInstance();
        } else if (value instanceof ObjectJavaClass) {
            heapValue = ((ObjectJavaClass) value).getJavaClass();
        } else if (value instanceof ObjectHeap) {
            heapValue = ((ObjectHeap) value).heap;
        }
        // Only unwrapped heap objects are made guest values; any other value, such as a number or
        // a string, goes through unchanged.
        if (heapValue != value) {
            heapValue = HeapLanguage.getContext().env.asGuestValue(heapValue);
        }
        Object answer = InteropLibrary.getUncached().invokeMember(visitor, VISIT, heapValue);
        // The visitor's answer is turned into a boolean by the unwrap node; true ends any
        // enclosing array walk.
        return UnwrapBooleanNodeGen.getUncached().execute(answer);
    }
}
