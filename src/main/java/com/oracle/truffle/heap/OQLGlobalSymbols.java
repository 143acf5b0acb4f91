package com.oracle.truffle.heap;

import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

/**
 * The OQL functions on objects.
 */
final class OQLGlobalSymbols {

    private OQLGlobalSymbols() {
    }

    @ExportLibrary(InteropLibrary.class)
    static final class AllocTrace implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") AllocTrace receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(AllocTrace receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class ClassOf implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") ClassOf receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(ClassOf receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class Identical implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Identical receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(Identical receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class Reachables implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Reachables receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(Reachables receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class Referees implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Referees receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(Referees receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class Referrers implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Referrers receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(Referrers receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class Refers implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Refers receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(Refers receiver, Object[] arguments, @CachedLibrary(limit = "1") InteropLibrary interop) throws ArityException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class Root implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Root receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(Root receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class SizeOf implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") SizeOf receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(SizeOf receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class ToHtml implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") ToHtml receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(ToHtml receiver, Object[] arguments, @CachedLibrary(limit = "3") InteropLibrary call) throws ArityException, UnsupportedMessageException {
            throw new UnsupportedOperationException("TODO");
        }
    }
}
