/*
 * Adds the array messages of Truffle's InteropLibrary to ObjectInstance.ObjectArray receivers by
 * registering an export. The export's library classes extend the ObjectInstance export's Uncached
 * and Cached classes, so every message not overridden here is inherited. hasArrayElements,
 * getArraySize, isArrayElementReadable and readArrayElement each assert the receiver is accepted,
 * cast it to ObjectArray and call the instance method of the same name. A fresh library object is
 * built on each createUncached or createCached call and is given the receiver. Registration
 * happens once, in the static initializer.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.nodes.DenyReplace;

@GeneratedBy(ObjectInstance.ObjectArray.class)
final class ObjectArrayGen {

    @GeneratedBy(ObjectInstance.ObjectArray.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            assert receiverValue instanceof ObjectInstance.ObjectArray;
            // A new Uncached is allocated on every call and the receiver is passed on to the
            // ObjectInstance export's constructor, so two ObjectArray values get two distinct
            // library objects.
            InteropLibrary uncached = new InteropLibraryExports.Uncached(receiverValue);
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            assert receiverValue instanceof ObjectInstance.ObjectArray;
            // Cached objects are likewise created per call with the receiver; nothing is reused
            // across calls at this level.
            return new InteropLibraryExports.Cached(receiverValue);
        }

        @GeneratedBy(ObjectInstance.ObjectArray.class)
        @DenyReplace
        private static final class Uncached extends ObjectInstanceGen.InteropLibraryExports.Uncached {

            protected Uncached(Object receiverValue) {
                super(receiverValue);
            }

            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // Acceptance is taken unchanged from the ObjectInstance export; the override only
                // adds the TruffleBoundary mark.
                return super.accepts(receiver);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasArrayElements(Object receiverValue) {
                // With assertions off, a receiver that is not an ObjectArray fails at the cast
                // below with ClassCastException.
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance.ObjectArray receiver_ = (ObjectInstance.ObjectArray) receiverValue;
                return receiver_.hasArrayElements();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public long getArraySize(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance.ObjectArray receiver_ = (ObjectInstance.ObjectArray) receiverValue;
                // Any UnsupportedMessageException raised by ObjectArray.getArraySize passes
                // through to the caller unchanged.
                return receiver_.getArraySize();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isArrayElementReadable(Object receiverValue, long key) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance.ObjectArray receiver_ = (ObjectInstance.ObjectArray) receiverValue;
                return receiver_.isArrayElementReadable(key);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readArrayElement(Object receiverValue, long key) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance.ObjectArray receiver_ = (ObjectInstance.ObjectArray) receiverValue;
                // The long key is passed on without any range check at this level; an out-of-range
                // key is left to ObjectArray.readArrayElement, and its InvalidArrayIndexException
                // reaches the caller.
                return receiver_.readArrayElement(key);
            }
        }

        @GeneratedBy(ObjectInstance.ObjectArray.class)
        private static final class Cached extends ObjectInstanceGen.InteropLibraryExports.Cached {

            protected Cached(Object receiverValue) {
                super(receiverValue);
            }

            @Override
            public boolean hasArrayElements(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance.ObjectArray receiver_ = (ObjectInstance.ObjectArray) receiverValue;
                return receiver_.hasArrayElements();
            }

            @Override
            public long getArraySize(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance.ObjectArray receiver_ = (ObjectInstance.ObjectArray) receiverValue;
                return receiver_.getArraySize();
            }

            @Override
            public boolean isArrayElementReadable(Object receiverValue, long key) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance.ObjectArray receiver_ = (ObjectInstance.ObjectArray) receiverValue;
                return receiver_.isArrayElementReadable(key);
            }

            @Override
            public Object readArrayElement(Object receiverValue, long key) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance.ObjectArray receiver_ = (ObjectInstance.ObjectArray) receiverValue;
                return receiver_.readArrayElement(key);
            }
        }

        private InteropLibraryExports() {
            // Binds this export to InteropLibrary for the ObjectArray class.
            super(InteropLibrary.class, ObjectInstance.ObjectArray.class, false, false, 0);
        }
    }

    static {
        // Ties registration to the first initialization of this holder class; the private
        // constructor of InteropLibraryExports means only this block creates it.
        LibraryExport.register(ObjectInstance.ObjectArray.class, new InteropLibraryExports());
    }

    private ObjectArrayGen() {
    }
}
