package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.heap.interop.Args;
import com.oracle.truffle.heap.interop.ReadOnlyArray;
import com.oracle.truffle.heap.interop.nodes.ArgCallback;
import com.oracle.truffle.heap.interop.nodes.UnwrapBooleanNodeGen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The OQL functions on arrays and enumerations. A sequence is any value with array elements, an
 * enumeration with {@code hasMoreElements()}/{@code nextElement()} or an iterator with
 * {@code hasNext()}/{@code next()}. Callbacks are executables or string expressions: over
 * {@code it}, {@code index} and {@code array} for the elements, over {@code lhs} and
 * {@code rhs} for comparisons.
 */
final class OQLSequenceGlobals {

    /**
     * Callbacks over elements are always called with (element, index, sequence) in this order, so
     * a compiled string expression sees them as it, index and array.
     */
    private static final String[] ELEMENT = {"it", "index", "array"};
    /**
     * Comparison callbacks are called with two elements in this order; extreme passes the
     * candidate as lhs and the current best as rhs.
     */
    private static final String[] COMPARISON = {"lhs", "rhs"};
    /**
     * Pairs of (test member, fetch member): enumeration style is tried before iterator style, and
     * a pair is used only when both of its members are invocable.
     */
    private static final String[][] WALKS = {{"hasMoreElements", "nextElement"}, {"hasNext", "next"}};

    private OQLSequenceGlobals() {
    }

    /**
     * Reads the sequence given as argument {@code idx} into an array of its elements.
     */
    @TruffleBoundary
    static Object[] elements(Object[] args, int idx) throws UnsupportedTypeException {
        // A missing argument reads as NULL, so it ends in the type error below instead of an index
        // exception.
        Object sequence = idx < args.length ? args[idx] : HeapLanguage.NULL;
        InteropLibrary interop = InteropLibrary.getUncached();
        try {
            if (interop.hasArrayElements(sequence)) {
                // Arrays are copied element by element into a fresh array whose length comes from
                // getArraySize.
                Object[] result = new Object[(int) interop.getArraySize(sequence)];
                for (int i = 0; i < result.length; i++) {
                    result[i] = interop.readArrayElement(sequence, i);
                }
                return result;
            }
            for (String[] walk : WALKS) {
                // The first pair with both members invocable wins; an object with hasNext but no
                // next matches neither pair.
                if (interop.isMemberInvocable(sequence, walk[0]) && interop.isMemberInvocable(sequence, walk[1])) {
                    List<Object> result = new ArrayList<>();
                    // The test member is invoked again before every fetch, and its answer is
                    // unwrapped to a Java boolean; the walk ends at the first false.
                    while (UnwrapBooleanNodeGen.getUncached().execute(interop.invokeMember(sequence, walk[0]))) {
                        result.add(interop.invokeMember(sequence, walk[1]));
                    }
                    return result.toArray();
                }
            }
        } catch (InteropException ex) {
            // Any interop failure while reading, whether from the array or from the walk, is
            // reported as a language error that names the sequence.
            throw new HeapException("Cannot read the elements of " + describe(sequence) + ": " + ex.getMessage());
        }
        // Reached only when the value has no array elements and matches neither walk pair.
        throw UnsupportedTypeException.create(args, "Argument " + idx + " must be an array or an enumeration, not " + describe(sequence));
    }

    /**
     * The number of elements of the sequence given as argument {@code idx}.
     */
    @TruffleBoundary
    static long size(Object[] args, int idx) throws UnsupportedTypeException {
        InteropLibrary interop = InteropLibrary.getUncached();
        // For arrays the size is read directly without copying the elements.
        if (idx < args.length && interop.hasArrayElements(args[idx])) {
            try {
                return interop.getArraySize(args[idx]);
            } catch (UnsupportedMessageException ex) {
                throw new HeapException("Cannot read the size of " + describe(args[idx]) + ": " + ex.getMessage());
            }
        }
        // Enumerations and iterators have no size message, so they are walked in full and counted.
        return elements(args, idx).length;
    }

    /**
     * The callback given as argument {@code idx}: an executable, or a string expression over
     * the given names compiled into one; {@code null} if it is optional and missing.
     */
    @TruffleBoundary
    static Object callback(Object[] args, int idx, boolean optional, String... names) throws UnsupportedTypeException {
        // A null result tells the caller to use its default: no filter, numeric order, or the
        // element itself as the key.
        if (optional && Args.isMissing(args, idx)) {
            return null;
        }
        // The names are the parameters over which a string expression is compiled, ELEMENT or
        // COMPARISON.
        return ArgCallback.toCallback(args, idx, InteropLibrary.getUncached(), names);
    }

    /**
     * Calls a callback and gives its answer.
     */
    @TruffleBoundary
    static Object invoke(Object callback, Object... arguments) {
        try {
            // Goes through the uncached library, so it works from any caller without a node.
            return InteropLibrary.getUncached().execute(callback, arguments);
        } catch (InteropException ex) {
            // Interop failures become a HeapException through callError.
            throw callError(callback, ex);
        }
    }

    /**
     * Shared with Contains and ObjectHeap.ForEachRootNode so that every failed callback call is
     * reported with the same wording.
     */
    @TruffleBoundary
    static HeapException callError(Object callback, InteropException ex) {
        return new HeapException("Cannot call " + describe(callback) + ": " + ex.getMessage());
    }

    /**
     * The elements of a sequence for which an element callback answers {@code true}; all of them
     * without a callback.
     */
    @TruffleBoundary
    static List<Object> filter(Object sequence, Object[] elements, Object callback) {
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < elements.length; i++) {
            // The callback gets (element, index, sequence) and its answer is unwrapped to a
            // boolean; kept elements stay in their original order.
            if (callback == null || ObjectHeap.call(callback, elements[i], i, sequence)) {
                result.add(elements[i]);
            }
        }
        return result;
    }

    /**
     * The elements in the order of a comparator callback, or in ascending numeric order without
     * one.
     */
    @TruffleBoundary
    static Object[] sorted(Object[] elements, Object comparator) {
        // The comparator's answer is read as a double and reduced by signum, so 2.5 becomes 1 and
        // -0.3 becomes -1; casting -0.3 straight to int would give 0 and treat the pair as equal.
        Comparator<Object> order = comparator == null ? OQLSequenceGlobals::compareNumbers : (lhs, rhs) -> (int) Math.signum(toDouble(invoke(comparator, lhs, rhs)));
        // Sorting a clone leaves the caller's array in its order; Arrays.sort on objects is
        // stable, so equal elements keep their sequence order.
        Object[] result = elements.clone();
        Arrays.sort(result, order);
        return result;
    }

    /**
     * The greatest (or least) element of the sequence given as the first argument, where the
     * optional second argument answers whether {@code lhs} is the greater (the lesser).
     */
    @TruffleBoundary
    static Object extreme(Object[] args, boolean greatest) throws ArityException, UnsupportedTypeException {
        Args.checkArity(args, 1, 2);
        Object[] elements = elements(args, 0);
        // The callback is read before the empty check, so a bad second argument is reported even
        // for an empty sequence.
        Object comparison = callback(args, 1, true, COMPARISON);
        if (elements.length == 0) {
            return HeapLanguage.NULL;
        }
        // Only a strictly better candidate replaces best, so ties keep the earliest element: max
        // of [3, 7, 7] returns the 7 at index 1.
        Object best = elements[0];
        for (int i = 1; i < elements.length; i++) {
            boolean better;
            if (comparison == null) {
                int order = compareNumbers(elements[i], best);
                better = greatest ? order > 0 : order < 0;
            } else {
                // With a callback the greatest flag is not used; the callback alone decides
                // whether the candidate beats the current best.
                better = ObjectHeap.call(comparison, elements[i], best);
            }
            if (better) {
                best = elements[i];
            }
        }
        return best;
    }

    @TruffleBoundary
    static int compareNumbers(Object lhs, Object rhs) {
        InteropLibrary interop = InteropLibrary.getUncached();
        // Two values that fit in a long are compared exactly; as doubles, 2^53 + 1 and 2^53 would
        // compare equal.
        if (interop.fitsInLong(lhs) && interop.fitsInLong(rhs)) {
            try {
                return Long.compare(interop.asLong(lhs), interop.asLong(rhs));
            } catch (UnsupportedMessageException ex) {
                // compared as doubles below
            }
        }
        // Double.compare puts NaN above every other value and -0.0 below 0.0.
        return Double.compare(toDouble(lhs), toDouble(rhs));
    }

    @TruffleBoundary
    static double toDouble(Object value) {
        InteropLibrary interop = InteropLibrary.getUncached();
        try {
            // fitsInDouble is tried first; a long that has no exact double reaches the second
            // branch and is widened to the nearest double.
            if (interop.fitsInDouble(value)) {
                return interop.asDouble(value);
            }
            if (interop.fitsInLong(value)) {
                return interop.asLong(value);
            }
        } catch (UnsupportedMessageException ex) {
            // reported below
        }
        // Strings, booleans and objects are not converted: any non-number stops the whole sort,
        // min, max or sum.
        throw new HeapException(describe(value) + " is not a number");
    }

    /**
     * The key by which {@code unique} compares: strings, numbers and booleans by value, heap
     * objects by object id, anything else by its own equality.
     */
    @TruffleBoundary
    static Object key(Object value) {
        InteropLibrary interop = InteropLibrary.getUncached();
        try {
            // Strings are checked first and compared by content, so two distinct string objects
            // with the same text are one key.
            if (interop.isString(value)) {
                return interop.asString(value);
            }
            if (interop.isBoolean(value)) {
                return interop.asBoolean(value);
            }
            if (interop.isNumber(value)) {
                // Numbers that fit in a long become a Long, so 3 and 3.0 give the same key; other
                // numbers become a Double.
                return interop.fitsInLong(value) ? (Object) interop.asLong(value) : interop.asDouble(value);
            }
        } catch (UnsupportedMessageException ex) {
            // compared as an object below
        }
        // Two wrappers of the same heap instance are different objects, so they are keyed by
        // instance id to compare equal.
        if (value instanceof ObjectInstance) {
            return new ObjectId(((ObjectInstance) value).getInstance().getInstanceId());
        }
        // Any other value is kept as it is and compared through its own equals and hashCode in the
        // HashSet.
        return value;
    }

    @TruffleBoundary
    static String describe(Object value) {
        InteropLibrary interop = InteropLibrary.getUncached();
        try {
            // The display string is used for error messages; String.valueOf is the fallback when
            // it cannot be read as a string.
            return interop.asString(interop.toDisplayString(value));
        } catch (UnsupportedMessageException ex) {
            return String.valueOf(value);
        }
    }

    /**
     * The key of a heap object in {@code unique}.
     */
    private record ObjectId(long id) {
    }

    /**
     * {@code concat(a, b)}: the elements of both sequences.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Concat implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Concat receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") Concat receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Args.checkArity(arguments, 2, 2);
            // Both sequences are read in full; copyOf sizes the result for both and fills the tail
            // with nulls, which arraycopy then overwrites with the second sequence.
            Object[] first = elements(arguments, 0);
            Object[] second = elements(arguments, 1);
            Object[] result = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, result, first.length, second.length);
            return new ReadOnlyArray(result);
        }
    }

    /**
     * {@code contains(seq, expr)}: whether an element satisfies the callback.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Contains implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Contains receiver) {
            return true;
        }

        @ExportMessage
        static class Execute {

            /**
             * Gives the guard of executeWithFunction a value to check even when the second
             * argument is missing; in that case arity is reported inside the specialization.
             */
            static Object callArg(Object[] arguments) {
                return arguments.length > 1 ? arguments[1] : HeapLanguage.NULL;
            }

            /**
             * Every call but one with exactly a sequence and a string expression goes to
             * {@link #executeWithFunction}, which reports wrong arguments.
             */
            static boolean isExecutable(@SuppressWarnings("unused") InteropLibrary call, Object[] arguments) {
                return arguments.length != 2 || Args.tryUnwrapString(arguments, 1) == null;
            }

            /**
             * Takes every call except exactly two arguments with a string second argument,
             * including wrong arities, so that checkArity reports them; up to three library
             * instances are cached by the kind of callback.
             */
            @Specialization(guards = {"call.accepts(callArg(arguments))", "isExecutable(call, arguments)"}, limit = "3")
            static Object executeWithFunction(@SuppressWarnings("unused") Contains receiver, Object[] arguments, @CachedLibrary("callArg(arguments)") InteropLibrary call)
                            throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
                Args.checkArity(arguments, 2, 2);
                Object[] elements = elements(arguments, 0);
                // A second argument that is neither executable nor a string gets here and is
                // rejected.
                if (!call.isExecutable(arguments[1])) {
                    throw UnsupportedTypeException.create(arguments, "Argument 1 must be a function or a string expression");
                }
                return contains(arguments[0], elements, arguments[1], call);
            }

            /**
             * The callback is compiled from the first string expression this node sees and is
             * cached with its library.
             */
            @Specialization(guards = "tryAsStringExpression(arguments) != null")
            static Object executeWithExpression(@SuppressWarnings("unused") Contains receiver, Object[] arguments,
                            @Cached(value = "compileString(tryAsStringExpression(arguments))", uncached = "getUncached()") TruffleObject callback,
                            @CachedLibrary("callback") InteropLibrary call) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
                Args.checkArity(arguments, 2, 2);
                Object[] elements = elements(arguments, 0);
                // the cached callback is the one of the first expression: use the current one
                TruffleObject current = compileString(tryAsStringExpression(arguments));
                // When the cached library does not accept the new callback, the uncached library
                // for it is used instead; in uncached mode the cached callback is NULL, so this
                // branch always applies there.
                InteropLibrary currentCall = call.accepts(current) ? call : InteropLibrary.getUncached(current);
                return contains(arguments[0], elements, current, currentCall);
            }

            /**
             * Stops at the first element whose callback answer unwraps to true; an empty sequence
             * answers false.
             */
            private static boolean contains(Object sequence, Object[] elements, Object callback, InteropLibrary call) {
                for (int i = 0; i < elements.length; i++) {
                    Object answer;
                    try {
                        answer = call.execute(callback, elements[i], i, sequence);
                    } catch (InteropException ex) {
                        throw callError(callback, ex);
                    }
                    if (UnwrapBooleanNodeGen.getUncached().execute(answer)) {
                        return true;
                    }
                }
                return false;
            }

            static TruffleObject compileString(String expression) {
                return (TruffleObject) HeapLanguage.compileExpression(expression, ELEMENT);
            }

            static String tryAsStringExpression(Object[] arguments) {
                return Args.tryUnwrapString(arguments, 1);
            }

            /**
             * The cache's value in uncached mode; executeWithExpression never calls this value and
             * only uses it to pick a library.
             */
            static TruffleObject getUncached() {
                return HeapLanguage.NULL;
            }
        }
    }

    /**
     * {@code count(seq, [expr])}: the number of elements, or of those that satisfy the callback.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Count implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Count receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") Count receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Args.checkArity(arguments, 1, 2);
            // Without a callback this is the plain size, so arrays are not copied.
            if (Args.isMissing(arguments, 1)) {
                return size(arguments, 0);
            }
            Object[] elements = elements(arguments, 0);
            // A present second argument must be a callback; the count is returned as a long.
            return (long) filter(arguments[0], elements, callback(arguments, 1, false, ELEMENT)).size();
        }
    }

    /**
     * {@code length(seq)}: the number of elements.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Length implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Length receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") Length receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Args.checkArity(arguments, 1, 1);
            return size(arguments, 0);
        }
    }

    /**
     * {@code map(seq, expr)}: what the callback gives for each element.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Map implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Map receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") Map receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Args.checkArity(arguments, 2, 2);
            Object[] elements = elements(arguments, 0);
            Object callback = callback(arguments, 1, false, ELEMENT);
            Object[] result = new Object[elements.length];
            for (int i = 0; i < elements.length; i++) {
                // Results keep the order of the elements, and each call gets (element, index,
                // sequence).
                result[i] = invoke(callback, elements[i], i, arguments[0]);
            }
            return new ReadOnlyArray(result);
        }
    }

    /**
     * {@code max(seq, [expr])}: the greatest element, {@code null} for an empty sequence.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Max implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Max receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(@SuppressWarnings("unused") Max receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            return extreme(arguments, true);
        }
    }

    /**
     * {@code min(seq, [expr])}: the least element, {@code null} for an empty sequence.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Min implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Min receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(@SuppressWarnings("unused") Min receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            return extreme(arguments, false);
        }
    }

    /**
     * {@code sort(seq, [expr])}: the elements in the comparator's order, ascending numbers
     * without one.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Sort implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Sort receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") Sort receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Args.checkArity(arguments, 1, 2);
            Object[] elements = elements(arguments, 0);
            return new ReadOnlyArray(sorted(elements, callback(arguments, 1, true, COMPARISON)));
        }
    }

    /**
     * {@code sum(seq, [expr])}: the sum of the elements, or of what the callback gives for them.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Sum implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Sum receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") Sum receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Args.checkArity(arguments, 1, 2);
            Object[] elements = elements(arguments, 0);
            Object callback = callback(arguments, 1, true, ELEMENT);
            // The sum is always a double, even for integer elements: [1, 2] gives 3.0, and an
            // empty sequence gives 0.0.
            double sum = 0;
            for (int i = 0; i < elements.length; i++) {
                sum += toDouble(callback == null ? elements[i] : invoke(callback, elements[i], i, arguments[0]));
            }
            return sum;
        }
    }

    /**
     * {@code toArray(seq)}: the elements as an array.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class ToArray implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") ToArray receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") ToArray receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Args.checkArity(arguments, 1, 1);
            return new ReadOnlyArray(elements(arguments, 0));
        }
    }

    /**
     * {@code top(seq, [expr], [count])}: the first {@code count} (10 by default) elements in the
     * order of {@code sort(seq, [expr])}.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Top implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Top receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") Top receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Args.checkArity(arguments, 1, 3);
            Object[] elements = elements(arguments, 0);
            Object comparator = callback(arguments, 1, true, COMPARISON);
            // The count defaults to 10 when the third argument is missing.
            long count = Args.getLong(arguments, 2, 10);
            Object[] order = sorted(elements, comparator);
            // The whole sequence is sorted first, and the count is clamped to the range from 0 to
            // the length: -5 gives an empty array, and 100 over 4 elements gives all 4.
            return new ReadOnlyArray(Arrays.copyOf(order, (int) Math.max(0, Math.min(count, order.length))));
        }
    }

    /**
     * {@code unique(seq, [expr])}: the first element of each distinct key, the key being what
     * the callback gives or else the element.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Unique implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Unique receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") Unique receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Args.checkArity(arguments, 1, 2);
            Object[] elements = elements(arguments, 0);
            Object callback = callback(arguments, 1, true, ELEMENT);
            Set<Object> keys = new HashSet<>();
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < elements.length; i++) {
                // add answers false for a key already seen, so the first element with each key is
                // kept; the callback result is only the key, and the element itself goes into the
                // result.
                if (keys.add(key(callback == null ? elements[i] : invoke(callback, elements[i], i, arguments[0])))) {
                    result.add(elements[i]);
                }
            }
            return new ReadOnlyArray(result.toArray());
        }
    }
}
