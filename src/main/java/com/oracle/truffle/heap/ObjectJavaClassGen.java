/*
 * Exposes ObjectJavaClass values to Truffle interop by registering a library export that answers
 * member queries, member reads and member invocations. The cached and uncached libraries are each
 * one shared instance. Each message first asserts that the receiver is accepted, then casts it and
 * forwards to the static method of the same name on ObjectJavaClass, so all behavior lives there.
 * The dynamic dispatch factory is consulted only inside assertions.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(ObjectJavaClass.class)
final class ObjectJavaClassGen {
    static {
        // Registration sits in the static initializer, so it takes effect only once this class has
        // been loaded and initialized.
        LibraryExport.register(ObjectJavaClass.class, new InteropLibraryExports());
    }

    /**
     * Resolved once and used only by the accepts assertions, which check that an ObjectJavaClass
     * receiver does not also declare dynamic dispatch; with assertions disabled it is never
     * queried.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private ObjectJavaClassGen() {
    }

    @GeneratedBy(ObjectJavaClass.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {
        private InteropLibraryExports() {
            // Binds the export to InteropLibrary for ObjectJavaClass receivers; the two booleans
            // and the trailing 0 are the same fixed constants for every registration of this
            // export.
            super(InteropLibrary.class, ObjectJavaClass.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof ObjectJavaClass;
            // No per-receiver state is kept, so one shared uncached instance serves every
            // ObjectJavaClass receiver; the argument is checked only by the assertion.
            InteropLibrary uncached = UNCACHED;
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof ObjectJavaClass;
            // The cached variant is equally stateless and returned as a singleton, so every cached
            // call site for this type shares one object.
            return CACHE;
        }

        private static final InteropLibraryExports.Uncached UNCACHED = new InteropLibraryExports.Uncached();

        private static final InteropLibraryExports.Cached CACHE = new InteropLibraryExports.Cached();

        @GeneratedBy(ObjectJavaClass.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {
            protected Uncached() {
            }

            @Override
            public boolean isAdoptable() {
                // A shared singleton cannot belong to one node tree, so adoption is refused.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reported as megamorphic because one instance handles any receiver without
                // specializing on it.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver_) {
                // The dispatch check runs only for ObjectJavaClass receivers and only with
                // assertions on. Acceptance is a plain instanceof test, so a subclass instance is
                // accepted too and null is rejected.
                assert !(receiver_ instanceof ObjectJavaClass) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof ObjectJavaClass;
            }

            @Override
            @TruffleBoundary
            public boolean hasMembers(Object receiver_) {
                // Callers must pass an accepted receiver; the assertion guards the cast that
                // follows, which would otherwise throw ClassCastException for a foreign object.
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectJavaClass.hasMembers((ObjectJavaClass) receiver_);
            }

            @Override
            @TruffleBoundary
            public Object getMembers(Object receiver_, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectJavaClass.getMembers((ObjectJavaClass) receiver_, includeInternal);
            }

            @Override
            @TruffleBoundary
            public boolean isMemberInvocable(Object receiver_, String symbol) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectJavaClass.isMemberInvocable((ObjectJavaClass) receiver_, symbol);
            }

            @Override
            @TruffleBoundary
            public boolean isMemberReadable(Object receiver_, String symbol) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectJavaClass.isMemberReadable((ObjectJavaClass) receiver_, symbol);
            }

            @Override
            @TruffleBoundary
            public Object readMember(Object receiver_, String symbol) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectJavaClass.readMember((ObjectJavaClass) receiver_, symbol);
            }

            @Override
            @TruffleBoundary
            public Object invokeMember(Object receiver_, String symbol, Object... args) throws UnsupportedMessageException, ArityException, UnknownIdentifierException, UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // The varargs array is forwarded as is; arity and argument type errors come from
                // ObjectJavaClass.invokeMember.
                return ObjectJavaClass.invokeMember((ObjectJavaClass) receiver_, symbol, args);
            }
        }

        @GeneratedBy(ObjectJavaClass.class)
        private static final class Cached extends InteropLibrary {
            protected Cached() {
            }

            @Override
            public boolean isAdoptable() {
                // Like the uncached form, the shared instance stays out of node trees.
                return false;
            }

            @Override
            public boolean accepts(Object receiver_) {
                assert !(receiver_ instanceof ObjectJavaClass) || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Same acceptance rule as the uncached form, so both variants agree on which
                // receivers they serve.
                return receiver_ instanceof ObjectJavaClass;
            }

            @Override
            public boolean hasMembers(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectJavaClass.hasMembers((ObjectJavaClass) receiver_);
            }

            @Override
            public Object getMembers(Object receiver_, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectJavaClass.getMembers((ObjectJavaClass) receiver_, includeInternal);
            }

            @Override
            public boolean isMemberInvocable(Object receiver_, String symbol) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectJavaClass.isMemberInvocable((ObjectJavaClass) receiver_, symbol);
            }

            @Override
            public boolean isMemberReadable(Object receiver_, String symbol) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectJavaClass.isMemberReadable((ObjectJavaClass) receiver_, symbol);
            }

            @Override
            public Object readMember(Object receiver_, String symbol) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectJavaClass.readMember((ObjectJavaClass) receiver_, symbol);
            }

            @Override
            public Object invokeMember(Object receiver_, String symbol, Object... args) throws UnsupportedMessageException, ArityException, UnknownIdentifierException, UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectJavaClass.invokeMember((ObjectJavaClass) receiver_, symbol, args);
            }
        }
    }
}
