/*
 * Registers the InteropLibrary export for ObjectInstance.PrimitiveArray and adds the array
 * messages to the ones that ObjectInstanceGen's library classes already provide. Unlike the shared
 * singletons used for other receivers, a new cached or uncached library is built for each receiver
 * and passed to the inherited constructor. Each array message asserts accepts and then calls the
 * matching instance method on the PrimitiveArray receiver. Messages that are not overridden here
 * come from the ObjectInstanceGen superclasses.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.nodes.DenyReplace;

@GeneratedBy(ObjectInstance.PrimitiveArray.class)
final class PrimitiveArrayGen {

    static {
        // The registration happens during class initialization, so it is in place before libraries
        // for PrimitiveArray receivers are requested.
        LibraryExport.register(ObjectInstance.PrimitiveArray.class, new InteropLibraryExports());
    }

    private PrimitiveArrayGen() {
    }

    @GeneratedBy(ObjectInstance.PrimitiveArray.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // The export binds InteropLibrary to PrimitiveArray receivers.
            super(InteropLibrary.class, ObjectInstance.PrimitiveArray.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof ObjectInstance.PrimitiveArray;
            // A fresh instance is made per request rather than shared, because the superclass
            // constructor takes the receiver.
            InteropLibrary uncached = new Uncached(receiver);
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof ObjectInstance.PrimitiveArray;
            // The cached library is likewise built per receiver, through the superclass
            // constructor that takes the receiver.
            return new Cached(receiver);
        }

        @GeneratedBy(ObjectInstance.PrimitiveArray.class)
        private static final class Cached extends ObjectInstanceGen.InteropLibraryExports.Cached {

            protected Cached(Object r) {
                super(r);
            }

            @Override
            public boolean hasArrayElements(Object receiver) {
                // The accepts check here is the one inherited from the ObjectInstanceGen cached
                // class.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((ObjectInstance.PrimitiveArray) receiver).hasArrayElements();
            }

            @Override
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The array length comes from the receiver itself; this method only casts and
                // forwards the call.
                return ((ObjectInstance.PrimitiveArray) receiver).getArraySize();
            }

            @Override
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Index checking is left to the receiver, so an index that is negative or out of
                // range is judged by PrimitiveArray.
                return ((ObjectInstance.PrimitiveArray) receiver).isArrayElementReadable(index);
            }

            @Override
            public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Exceptions for an unsupported message or a bad index come from the receiver's
                // readArrayElement and pass through unchanged.
                return ((ObjectInstance.PrimitiveArray) receiver).readArrayElement(index);
            }

        }

        @GeneratedBy(ObjectInstance.PrimitiveArray.class)
        @DenyReplace
        private static final class Uncached extends ObjectInstanceGen.InteropLibraryExports.Uncached {

            protected Uncached(Object r) {
                super(r);
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver) {
                // Overridden only to add a Truffle boundary; the test itself is the inherited one.
                return super.accepts(receiver);
            }

            @Override
            @TruffleBoundary
            public boolean hasArrayElements(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Each uncached array message is kept behind a boundary, so the call is not
                // inlined into compiled callers.
                return ((ObjectInstance.PrimitiveArray) receiver).hasArrayElements();
            }

            @Override
            @TruffleBoundary
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((ObjectInstance.PrimitiveArray) receiver).getArraySize();
            }

            @Override
            @TruffleBoundary
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((ObjectInstance.PrimitiveArray) receiver).isArrayElementReadable(index);
            }

            @Override
            @TruffleBoundary
            public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Reads one element through the receiver's own readArrayElement, just as the
                // cached variant does.
                return ((ObjectInstance.PrimitiveArray) receiver).readArrayElement(index);
            }

        }
    }
}
