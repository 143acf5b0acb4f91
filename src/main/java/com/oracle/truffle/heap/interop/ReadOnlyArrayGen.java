/*
 * Makes ReadOnlyArray objects behave as interop arrays that can be sized and read but not written,
 * by exporting only hasArrayElements, isArrayElementReadable, getArraySize and readArrayElement
 * from InteropLibrary. Initializing this class registers the export, which supplies a shared
 * cached library and a shared uncached library. Each message asserts and casts the receiver, then
 * delegates to the same-named static method on ReadOnlyArray, which owns all results and
 * exceptions. Messages not overridden here, such as element writes, keep InteropLibrary's default
 * behavior.
 */
package com.oracle.truffle.heap.interop;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(ReadOnlyArray.class)
final class ReadOnlyArrayGen {

    /**
     * This class cannot be instantiated; it exists for its static registration and nested types.
     */
    private ReadOnlyArrayGen() {
        // No instances
    }

    static {
        // ReadOnlyArray's interop behavior through this export depends on this static initializer
        // having run.
        LibraryExport.register(ReadOnlyArray.class, new InteropLibraryExports());
    }

    @GeneratedBy(ReadOnlyArray.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // Names InteropLibrary as the exported library and ReadOnlyArray as its receiver
            // class.
            super(InteropLibrary.class, ReadOnlyArray.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof ReadOnlyArray;
            // One uncached library serves all ReadOnlyArray receivers, since it keeps no state
            // between calls.
            return UNCACHED;
        }

        private static final InteropLibrary UNCACHED = new Uncached();

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof ReadOnlyArray;
            // The cached library is stateless, so every call site shares this one instance.
            return CACHE;
        }

        private static final InteropLibrary CACHE = new Cached();

        /**
         * This is the cached library, with no Truffle boundaries, so the static ReadOnlyArray
         * methods can be inlined when compiled.
         */
        @GeneratedBy(ReadOnlyArray.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof ReadOnlyArray) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Accepts exactly the instances of ReadOnlyArray and rejects null. The assertion
                // forbids a ReadOnlyArray that also reports a dynamic dispatch target.
                return receiver instanceof ReadOnlyArray;
            }

            public boolean isAdoptable() {
                // Not adoptable, so the shared instance never becomes the child of one particular
                // node.
                return false;
            }

            @Override
            public boolean hasArrayElements(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                ReadOnlyArray array = (ReadOnlyArray) receiver;
                return ReadOnlyArray.hasArrayElements(array);
            }

            @Override
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                ReadOnlyArray array = (ReadOnlyArray) receiver;
                // The long index is forwarded unchecked. ReadOnlyArray.isArrayElementReadable
                // decides what is in range.
                return ReadOnlyArray.isArrayElementReadable(array, index);
            }

            @Override
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                ReadOnlyArray array = (ReadOnlyArray) receiver;
                // The size comes directly from ReadOnlyArray.getArraySize, including any
                // UnsupportedMessageException it throws.
                return ReadOnlyArray.getArraySize(array);
            }

            @Override
            public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                {
                    {
                        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                        ReadOnlyArray array = (ReadOnlyArray) receiver;
                        // Bounds are enforced by ReadOnlyArray.readArrayElement. Its
                        // InvalidArrayIndexException reaches the caller as is.
                        return ReadOnlyArray.readArrayElement(array, index);
                    }
                }
            }
        }

        @GeneratedBy(ReadOnlyArray.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof ReadOnlyArray) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof ReadOnlyArray;
            }

            public boolean isAdoptable() {
                return false;
            }

            public NodeCost getCost() {
                // Reports megamorphic cost because one instance covers every ReadOnlyArray
                // receiver.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasArrayElements(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                ReadOnlyArray array = (ReadOnlyArray) receiver;
                // This method behaves like the cached version; only the boundary annotation
                // differs.
                return ReadOnlyArray.hasArrayElements(array);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                ReadOnlyArray array = (ReadOnlyArray) receiver;
                return ReadOnlyArray.isArrayElementReadable(array, index);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                ReadOnlyArray array = (ReadOnlyArray) receiver;
                return ReadOnlyArray.getArraySize(array);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                {
                    {
                        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                        ReadOnlyArray array = (ReadOnlyArray) receiver;
                        return ReadOnlyArray.readArrayElement(array, index);
                    }
                }
            }
        }
    }

    /**
     * This field is resolved once during class initialization and read only inside the accepts
     * assertions.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);
}
