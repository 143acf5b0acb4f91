/*
 * Backs NullValue's exported interop messages. Loading the class registers a LibraryExport for
 * NullValue, which hands out one shared cached and one shared uncached InteropLibrary. Both accept
 * exactly the NullValue instances. Both forward isNull and toDisplayString to NullValue's static
 * methods, after asserting that the receiver is accepted. Messages not overridden here keep
 * InteropLibrary's defaults.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(NullValue.class)
final class NullValueGen {

    /**
     * Used only in assertions, to check that an accepted receiver does not also ask for dynamic
     * dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs once, when this class is initialized.
        LibraryExport.register(NullValue.class, new InteropLibraryExports());
    }

    private NullValueGen() {
    }

    @GeneratedBy(NullValue.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Single shared instances: every NullValue receiver gets the same library object from
         * createCached and from createUncached.
         */
        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, NullValue.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // With assertions off, the receiver is not checked here.
            assert receiver instanceof NullValue;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof NullValue;
            return CACHE;
        }

        @GeneratedBy(NullValue.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof NullValue) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof NullValue;
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable, so call sites share this one object instead of inserting a copy
                // into their node trees.
                return false;
            }

            @Override
            public boolean isNull(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The cast relies on callers checking accepts first, which the assert verifies
                // when assertions are enabled.
                return NullValue.isNull((NullValue) receiver);
            }

            @Override
            public Object toDisplayString(Object receiver, boolean allowSideEffects) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return NullValue.toDisplayString((NullValue) receiver, allowSideEffects);
            }
        }

        @GeneratedBy(NullValue.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof NullValue) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof NullValue;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reported as megamorphic because this one instance serves every call site.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @TruffleBoundary
            public boolean isNull(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return NullValue.isNull((NullValue) receiver);
            }

            @Override
            @TruffleBoundary
            public Object toDisplayString(Object receiver, boolean allowSideEffects) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return NullValue.toDisplayString((NullValue) receiver, allowSideEffects);
            }
        }
    }
}
