/*
 * Makes InteropIterator objects answer InteropLibrary messages for two views: as an array (size,
 * readability and reading of elements by index) and as an object with invocable members. Loading
 * this class registers a library export, which supplies a shared cached library and a shared
 * uncached library. Every message in both libraries asserts that the receiver is accepted, casts
 * it to InteropIterator, and calls the same-named static method on InteropIterator with the
 * remaining arguments. All decisions and exceptions therefore come from InteropIterator. This
 * class adds only dispatch and the assertion checks, which run only when assertions are enabled.
 */
package com.oracle.truffle.heap.interop;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(InteropIterator.class)
final class InteropIteratorGen {

    /**
     * The private constructor blocks instantiation, because everything here is static or nested.
     */
    private InteropIteratorGen() {
        // No instances
    }

    static {
        // Registration happens in the static initializer, so InteropIterator's interop messages
        // are reachable only after this class has been initialized.
        LibraryExport.register(InteropIterator.class, new InteropLibraryExports());
    }

    @GeneratedBy(InteropIterator.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // Ties the export to InteropLibrary as the library and InteropIterator as the receiver
            // class it serves.
            super(InteropLibrary.class, InteropIterator.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof InteropIterator;
            // A single uncached instance is returned for any receiver; the assertion only guards
            // against misuse when assertions are on.
            return UNCACHED;
        }

        private static final InteropLibrary UNCACHED = new Uncached();

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof InteropIterator;
            // A single cached instance is shared too. The cached library keeps no fields, so
            // per-receiver specialization would gain nothing.
            return CACHE;
        }

        private static final InteropLibrary CACHE = new Cached();

        /**
         * Serves cached call sites. Its methods carry no Truffle boundary, so compiled code can
         * inline the forwarding to InteropIterator.
         */
        @GeneratedBy(InteropIterator.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // Receivers are matched purely by class: an InteropIterator is accepted, and
                // anything else, including null, is not. The assertion requires that an accepted
                // receiver not also declare a dynamic dispatch target, which would conflict with
                // class-based matching.
                assert !(receiver instanceof InteropIterator) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof InteropIterator;
            }

            public boolean isAdoptable() {
                // Returning false keeps this shared node from being adopted into one particular
                // tree, which is what lets a single instance serve every call site.
                return false;
            }

            @Override
            public boolean hasArrayElements(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                InteropIterator iterator = (InteropIterator) receiver;
                // Whether the iterator looks like an array is left wholly to
                // InteropIterator.hasArrayElements. The cast cannot fail once accepts has held.
                return InteropIterator.hasArrayElements(iterator);
            }

            @Override
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                InteropIterator iterator = (InteropIterator) receiver;
                // May throw UnsupportedMessageException straight from
                // InteropIterator.getArraySize. Nothing is caught or translated here.
                return InteropIterator.getArraySize(iterator);
            }

            @Override
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                InteropIterator iterator = (InteropIterator) receiver;
                // The index is passed as a long without any range check here. Bounds handling
                // belongs to InteropIterator.isArrayElementReadable.
                return InteropIterator.isArrayElementReadable(iterator, index);
            }

            @Override
            public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                {
                    {
                        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                        InteropIterator iterator = (InteropIterator) receiver;
                        // Out-of-range or unsupported reads surface as the
                        // InvalidArrayIndexException or UnsupportedMessageException thrown by
                        // InteropIterator.readArrayElement.
                        return InteropIterator.readArrayElement(iterator, index);
                    }
                }
            }

            @Override
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                InteropIterator iterator = (InteropIterator) receiver;
                // The member view is independent of the array view above. Each has its own
                // predicate, so a receiver may answer true to both.
                return InteropIterator.hasMembers(iterator);
            }

            @Override
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                {
                    {
                        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                        InteropIterator iterator = (InteropIterator) receiver;
                        // includeInternal is handed through unchanged. Whether internal members
                        // are listed is up to InteropIterator.getMembers.
                        return InteropIterator.getMembers(iterator, includeInternal);
                    }
                }
            }

            public boolean isMemberInvocable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                InteropIterator iterator = (InteropIterator) receiver;
                // The member name is forwarded as given, null included. Which names count as
                // invocable is decided in InteropIterator.
                return InteropIterator.isMemberInvocable(iterator, member);
            }

            public Object invokeMember(Object receiver, String member, Object... arguments) throws UnsupportedMessageException, ArityException, UnknownIdentifierException, UnsupportedTypeException {
                {
                    {
                        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                        InteropIterator iterator = (InteropIterator) receiver;
                        // The argument array is passed on as received. Arity, type and
                        // unknown-member failures come from InteropIterator.invokeMember's own
                        // exceptions.
                        return InteropIterator.invokeMember(iterator, member, arguments);
                    }
                }
            }
        }

        @GeneratedBy(InteropIterator.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof InteropIterator) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof InteropIterator;
            }

            public boolean isAdoptable() {
                return false;
            }

            public NodeCost getCost() {
                // Reports megamorphic cost, since one instance handles all InteropIterator
                // receivers without specializing.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasArrayElements(Object receiver) {
                // This method forwards exactly like the cached version. The boundary annotation is
                // the only difference in behavior for the compiler.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                InteropIterator iterator = (InteropIterator) receiver;
                return InteropIterator.hasArrayElements(iterator);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                InteropIterator iterator = (InteropIterator) receiver;
                return InteropIterator.getArraySize(iterator);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                InteropIterator iterator = (InteropIterator) receiver;
                return InteropIterator.isArrayElementReadable(iterator, index);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                {
                    {
                        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                        InteropIterator iterator = (InteropIterator) receiver;
                        return InteropIterator.readArrayElement(iterator, index);
                    }
                }
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                InteropIterator iterator = (InteropIterator) receiver;
                return InteropIterator.hasMembers(iterator);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                {
                    {
                        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                        InteropIterator iterator = (InteropIterator) receiver;
                        return InteropIterator.getMembers(iterator, includeInternal);
                    }
                }
            }

            @CompilerDirectives.TruffleBoundary
            public boolean isMemberInvocable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                InteropIterator iterator = (InteropIterator) receiver;
                return InteropIterator.isMemberInvocable(iterator, member);
            }

            @CompilerDirectives.TruffleBoundary
            public Object invokeMember(Object receiver, String member, Object... arguments) throws UnsupportedMessageException, ArityException, UnknownIdentifierException, UnsupportedTypeException {
                {
                    {
                        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                        InteropIterator iterator = (InteropIterator) receiver;
                        // As in the cached library, exceptions from InteropIterator.invokeMember
                        // reach the caller unchanged.
                        return InteropIterator.invokeMember(iterator, member, arguments);
                    }
                }
            }
        }
    }

    /**
     * This field is looked up once during class initialization and used only by the accepts
     * assertions.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);
}
