/*
 * Registers the InteropLibrary export for ObjectStatics when the class is initialized. Cached and
 * uncached library variants each check the receiver type and then forward every message to the
 * matching static method on ObjectStatics. Both variants are single shared instances, because they
 * keep no state about any receiver. The uncached variant differs in placing every call behind a
 * Truffle boundary and in reporting megamorphic cost.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(ObjectStatics.class)
final class ObjectStaticsGen {

    /**
     * Used only in assertions, to confirm that an ObjectStatics receiver does not also take part
     * in dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Running this at class initialization makes the export known before any library is
        // created for an ObjectStatics receiver.
        LibraryExport.register(ObjectStatics.class, new InteropLibraryExports());
    }

    private ObjectStaticsGen() {
    }

    @GeneratedBy(ObjectStatics.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * One uncached instance serves every receiver, because the methods read all of their data
         * from the receiver argument.
         */
        private static final Uncached UNCACHED = new Uncached();
        /**
         * Shared in the same way as the uncached instance; isAdoptable returning false lets one
         * object be used from many call sites.
         */
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            // The export binds InteropLibrary to ObjectStatics receivers.
            super(InteropLibrary.class, ObjectStatics.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // The assertion holds because the export is registered only for ObjectStatics.
            assert receiver instanceof ObjectStatics;
            InteropLibrary uncached = UNCACHED;
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof ObjectStatics;
            return CACHE;
        }

        @GeneratedBy(ObjectStatics.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // The assertion rejects an ObjectStatics receiver that also answers dynamic
                // dispatch, because this export expects a fixed receiver class. The result is a
                // plain type test, so any ObjectStatics is accepted.
                assert !(receiver instanceof ObjectStatics) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return (receiver instanceof ObjectStatics);
            }

            @Override
            public boolean isAdoptable() {
                // Returning false stops the shared instance from being adopted into one node tree,
                // which would tie it to a single parent.
                return false;
            }

            @Override
            public boolean hasMembers(Object receiver) {
                // Each message first asserts accepts, so a wrong receiver fails under assertions
                // rather than at the cast below.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectStatics.hasMembers((ObjectStatics) receiver);
            }

            @Override
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The includeInternal flag is passed through, but ObjectStatics ignores it and
                // returns the same members either way.
                return ObjectStatics.getMembers((ObjectStatics) receiver, includeInternal);
            }

            @Override
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectStatics.isMemberReadable((ObjectStatics) receiver, member);
            }

            @Override
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The exception types come from the InteropLibrary signature; the ObjectStatics
                // method it calls declares neither exception.
                return ObjectStatics.readMember((ObjectStatics) receiver, member);
            }

        }

        @GeneratedBy(ObjectStatics.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver) {
                // Same check as the cached accepts, placed behind a boundary so that the dispatch
                // assertion is not compiled into the caller.
                assert !(receiver instanceof ObjectStatics) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return (receiver instanceof ObjectStatics);
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reports megamorphic cost because one uncached instance handles every
                // ObjectStatics receiver, whatever call site it is used from.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @TruffleBoundary
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectStatics.hasMembers((ObjectStatics) receiver);
            }

            @Override
            @TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectStatics.getMembers((ObjectStatics) receiver, includeInternal);
            }

            @Override
            @TruffleBoundary
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Behaves like the cached variant but stays behind a Truffle boundary, so the
                // member lookup is not compiled into the caller.
                return ObjectStatics.isMemberReadable((ObjectStatics) receiver, member);
            }

            @Override
            @TruffleBoundary
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectStatics.readMember((ObjectStatics) receiver, member);
            }

        }
    }
}
