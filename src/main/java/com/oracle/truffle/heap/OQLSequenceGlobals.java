package com.oracle.truffle.heap;

import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

/**
 * The OQL functions on arrays and enumerations.
 */
final class OQLSequenceGlobals {

    private OQLSequenceGlobals() {
    }

    @ExportLibrary(InteropLibrary.class)
    static final class Concat implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Concat receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(Concat receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class Contains implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Contains receiver) {
            return true;
        }

        @ExportMessage
        static class Execute {

            static Object callArg(Object[] arguments) {
                throw new UnsupportedOperationException("TODO");
            }

            static boolean isExecutable(InteropLibrary call, Object[] arguments) {
                throw new UnsupportedOperationException("TODO");
            }

            @Specialization(guards = {"call.accepts(callArg(arguments))", "isExecutable(call, arguments)"}, limit = "3")
            static Object executeWithFunction(Contains receiver, Object[] arguments, @CachedLibrary("callArg(arguments)") InteropLibrary call)
                            throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
                throw new UnsupportedOperationException("TODO");
            }

            @Specialization(guards = "tryUnwrapString(arguments, 1) != null")
            static Object executeWithExpression(Contains receiver, Object[] arguments,
                            @Cached(value = "compileString(tryAsStringExpression(arguments))", uncached = "getUncached()") TruffleObject callback,
                            @CachedLibrary("callback") InteropLibrary call) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
                throw new UnsupportedOperationException("TODO");
            }

            static TruffleObject compileString(String expression) {
                throw new UnsupportedOperationException("TODO");
            }

            static String tryAsStringExpression(Object[] arguments) {
                throw new UnsupportedOperationException("TODO");
            }

            static TruffleObject getUncached() {
                throw new UnsupportedOperationException("TODO");
            }
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class Count implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Count receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(Count receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class Length implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Length receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(Length receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class Map implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Map receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(Map receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class Max implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Max receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(Max receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class Min implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Min receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(Min receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class Sort implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Sort receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(Sort receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class Sum implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Sum receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(Sum receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class ToArray implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") ToArray receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(ToArray receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class Top implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Top receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(Top receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class Unique implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Unique receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(Unique receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }
}
