/*
 * Makes MemberDescriptor objects behave as read-only interop arrays by exporting the four
 * InteropLibrary array messages: hasArrayElements, isArrayElementReadable, getArraySize and
 * readArrayElement. Loading this class registers the export, which returns one shared cached
 * library and one shared uncached library. Both assert and cast the receiver and then call the
 * matching static method on MemberDescriptor. InteropLibrary messages not overridden here keep the
 * library's default behavior, so writes and member access are not supported through this export.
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

@GeneratedBy(MemberDescriptor.class)
final class MemberDescriptorGen {

    /**
     * The private constructor prevents instances; only the static registration and nested classes
     * are used.
     */
    private MemberDescriptorGen() {
        // No instances
    }

    static {
        // The export exists once this static initializer has run, which happens when the class is
        // initialized.
        LibraryExport.register(MemberDescriptor.class, new InteropLibraryExports());
    }

    @GeneratedBy(MemberDescriptor.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // Registers against InteropLibrary with MemberDescriptor as the one receiver class.
            super(InteropLibrary.class, MemberDescriptor.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof MemberDescriptor;
            // The same stateless uncached object serves every MemberDescriptor.
            return UNCACHED;
        }

        private static final InteropLibrary UNCACHED = new Uncached();

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof MemberDescriptor;
            // The cached library holds no per-receiver state, so a single shared instance is
            // returned rather than one per call site.
            return CACHE;
        }

        private static final InteropLibrary CACHE = new Cached();

        /**
         * This is the cached library. Its methods have no Truffle boundary, so the forwarding
         * calls can be compiled inline.
         */
        @GeneratedBy(MemberDescriptor.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // Acceptance is a plain instanceof test, so null and foreign objects are rejected.
                // The assertion requires that a MemberDescriptor not also supply a dynamic
                // dispatch target.
                assert !(receiver instanceof MemberDescriptor) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof MemberDescriptor;
            }

            public boolean isAdoptable() {
                // Returning false means the shared node is never adopted as a child, which is what
                // allows one instance to be used everywhere.
                return false;
            }

            @Override
            public boolean hasArrayElements(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                MemberDescriptor descriptor = (MemberDescriptor) receiver;
                return MemberDescriptor.hasArrayElements(descriptor);
            }

            @Override
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                MemberDescriptor descriptor = (MemberDescriptor) receiver;
                // No bounds checking happens here. A negative or oversized index is judged by
                // MemberDescriptor.isArrayElementReadable.
                return MemberDescriptor.isArrayElementReadable(descriptor, index);
            }

            @Override
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                MemberDescriptor descriptor = (MemberDescriptor) receiver;
                // An UnsupportedMessageException from MemberDescriptor.getArraySize propagates
                // unchanged.
                return MemberDescriptor.getArraySize(descriptor);
            }

            @Override
            public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                {
                    {
                        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                        MemberDescriptor descriptor = (MemberDescriptor) receiver;
                        // The index is not validated here. Any InvalidArrayIndexException or
                        // UnsupportedMessageException comes from
                        // MemberDescriptor.readArrayElement.
                        return MemberDescriptor.readArrayElement(descriptor, index);
                    }
                }
            }
        }

        @GeneratedBy(MemberDescriptor.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof MemberDescriptor) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof MemberDescriptor;
            }

            public boolean isAdoptable() {
                return false;
            }

            public NodeCost getCost() {
                // Reports megamorphic cost because this single instance handles every
                // MemberDescriptor receiver.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasArrayElements(Object receiver) {
                // The forwarding matches the cached library. Only the boundary annotation differs.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                MemberDescriptor descriptor = (MemberDescriptor) receiver;
                return MemberDescriptor.hasArrayElements(descriptor);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                MemberDescriptor descriptor = (MemberDescriptor) receiver;
                return MemberDescriptor.isArrayElementReadable(descriptor, index);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                MemberDescriptor descriptor = (MemberDescriptor) receiver;
                return MemberDescriptor.getArraySize(descriptor);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                {
                    {
                        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                        MemberDescriptor descriptor = (MemberDescriptor) receiver;
                        return MemberDescriptor.readArrayElement(descriptor, index);
                    }
                }
            }
        }
    }

    /**
     * This field is resolved once during class initialization and consulted only inside the
     * accepts assertions.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);
}
