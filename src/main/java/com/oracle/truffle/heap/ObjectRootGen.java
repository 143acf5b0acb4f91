/*
 * Exposes ObjectRoot values to Truffle interop as readable objects with members, registering a
 * library export when the class is initialized. Each library instance created records the exact
 * runtime class of the receiver it was made for and accepts only objects of exactly that class.
 * Every message asserts acceptance, casts, and forwards to the static method of the same name on
 * ObjectRoot. Only member listing and reading are exported, not invocation.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(ObjectRoot.class)
public final class ObjectRootGen {
    static {
        LibraryExport.register(ObjectRoot.class, new InteropLibraryExports());
    }

    /**
     * Queried only inside the accepts assertions.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private ObjectRootGen() {
    }

    @GeneratedBy(ObjectRoot.class)
    public static class InteropLibraryExports extends LibraryExport<InteropLibrary> {
        private InteropLibraryExports() {
            super(InteropLibrary.class, ObjectRoot.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof ObjectRoot;
            // A new library is made per request because it captures the receiver's class; the
            // assertion guards the cast inside the constructor.
            InteropLibrary uncached = new InteropLibraryExports.Uncached(receiver);
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof ObjectRoot;
            // Cached instances also capture the class, so each cached call site is specialized to
            // one concrete receiver type.
            return new InteropLibraryExports.Cached(receiver);
        }

        @GeneratedBy(ObjectRoot.class)
        public static class Uncached extends InteropLibrary {
            /**
             * Exact class of the receiver this library was created for; fixed at construction and
             * the sole basis of accepts.
             */
            private final Class<? extends ObjectRoot> receiverClass_;

            protected Uncached(Object receiver) {
                Class<?> receiverClassLocal = ((ObjectRoot) receiver).getClass();
                // The unchecked cast holds because the receiver was just cast to ObjectRoot, so
                // its class is ObjectRoot or a subclass.
                receiverClass_ = (Class<? extends ObjectRoot>) receiverClassLocal;
            }

            @Override
            public final boolean isAdoptable() {
                return false;
            }

            @Override
            public final NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver_) {
                // The dispatch assertion fires only for an exact class match. isExact rejects
                // subclasses: if receiverClass_ is ObjectRoot itself, an instance of a subclass is
                // not accepted and needs its own library.
                assert receiver_.getClass() != receiverClass_ || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return CompilerDirectives.isExact(receiver_, receiverClass_);
            }

            @Override
            @TruffleBoundary
            public boolean hasMembers(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // A plain cast is used here; unlike the cached form, no exact-type hint is given.
                return ObjectRoot.hasMembers((ObjectRoot) receiver_);
            }

            @Override
            @TruffleBoundary
            public Object getMembers(Object receiver_, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectRoot.getMembers((ObjectRoot) receiver_, includeInternal);
            }

            @Override
            @TruffleBoundary
            public boolean isMemberReadable(Object receiver_, String symbol) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectRoot.isMemberReadable((ObjectRoot) receiver_, symbol);
            }

            @Override
            @TruffleBoundary
            public Object readMember(Object receiver_, String symbol) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectRoot.readMember((ObjectRoot) receiver_, symbol);
            }
        }

        @GeneratedBy(ObjectRoot.class)
        public static class Cached extends InteropLibrary {
            private final Class<? extends ObjectRoot> receiverClass_;

            protected Cached(Object receiver) {
                Class<?> receiverClassLocal = ((ObjectRoot) receiver).getClass();
                receiverClass_ = (Class<? extends ObjectRoot>) receiverClassLocal;
            }

            @Override
            public boolean accepts(Object receiver_) {
                assert receiver_.getClass() != receiverClass_ || ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Same exact-class rule as the uncached form, so both variants accept the same
                // receivers for a given class.
                return CompilerDirectives.isExact(receiver_, receiverClass_);
            }

            @Override
            public boolean hasMembers(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // castExact tells the compiler the receiver's exact class, so calls on it inside
                // ObjectRoot.hasMembers need no type check; it relies on accepts having been true
                // for this receiver.
                return ObjectRoot.hasMembers((ObjectRoot) CompilerDirectives.castExact(receiver_, receiverClass_));
            }

            @Override
            public Object getMembers(Object receiver_, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectRoot.getMembers((ObjectRoot) CompilerDirectives.castExact(receiver_, receiverClass_), includeInternal);
            }

            @Override
            public boolean isMemberReadable(Object receiver_, String symbol) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectRoot.isMemberReadable((ObjectRoot) CompilerDirectives.castExact(receiver_, receiverClass_), symbol);
            }

            @Override
            public Object readMember(Object receiver_, String symbol) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                // UnknownIdentifierException and UnsupportedMessageException come from
                // ObjectRoot.readMember as declared; this layer adds no handling.
                return ObjectRoot.readMember((ObjectRoot) CompilerDirectives.castExact(receiver_, receiverClass_), symbol);
            }
        }
    }
}
