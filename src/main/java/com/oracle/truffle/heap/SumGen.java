/*
 * Exports InteropLibrary for OQLSequenceGlobals.Sum receivers, registering the export when this
 * class is initialized. Two shared instances, one cached and one uncached, answer accepts with a
 * plain type test. They cast the receiver and hand isExecutable and execute to the matching static
 * methods on OQLSequenceGlobals.Sum, so the behavior of those messages lives there.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(OQLSequenceGlobals.Sum.class)
final class SumGen {

    /**
     * Used only by the assertions in accepts, which require that a Sum receiver has no dynamic
     * dispatch target; an exported receiver that did would break the static binding made below.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private SumGen() {
    }

    static {
        // Executed once, during class initialization, so lookups for Sum can only find this export
        // after the class has been initialized.
        LibraryExport.register(OQLSequenceGlobals.Sum.class, new InteropLibraryExports());
    }

    @GeneratedBy(OQLSequenceGlobals.Sum.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private static final InteropLibraryExports.Uncached UNCACHED = new InteropLibraryExports.Uncached();
        private static final InteropLibraryExports.Cached CACHE = new InteropLibraryExports.Cached();

        private InteropLibraryExports() {
            // Binds this export to InteropLibrary and to OQLSequenceGlobals.Sum as the receiver
            // class.
            super(InteropLibrary.class, OQLSequenceGlobals.Sum.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof OQLSequenceGlobals.Sum;
            // The receiver is examined only by the assertion; every Sum gets the same uncached
            // library.
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof OQLSequenceGlobals.Sum;
            return CACHE;
        }

        @GeneratedBy(OQLSequenceGlobals.Sum.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean isAdoptable() {
                // Returning false means the instance is never adopted into a node tree, so sharing
                // CACHE across call sites stays valid.
                return false;
            }

            @Override
            public boolean accepts(Object receiver) {
                // The result depends only on the receiver's class; for null, instanceof yields
                // false.
                assert !(receiver instanceof OQLSequenceGlobals.Sum) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLSequenceGlobals.Sum;
            }

            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Precondition: accepts(receiver) is true; the assertion checks it only when
                // assertions are enabled.
                OQLSequenceGlobals.Sum receiverAccepted = (OQLSequenceGlobals.Sum) receiver;
                return OQLSequenceGlobals.Sum.isExecutable(receiverAccepted);
            }

            @Override
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                OQLSequenceGlobals.Sum receiverAccepted = (OQLSequenceGlobals.Sum) receiver;
                // The argument array is passed on as received, and OQLSequenceGlobals.Sum.execute
                // decides what counts and types it takes.
                return OQLSequenceGlobals.Sum.execute(receiverAccepted, arguments);
            }
        }

        /**
         * Used when no cached library is specialized for a site; DenyReplace keeps this node from
         * being rewritten.
         */
        @GeneratedBy(OQLSequenceGlobals.Sum.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // MEGAMORPHIC, because this single instance handles every Sum receiver without
                // profiling.
                return NodeCost.MEGAMORPHIC;
            }

            /**
             * TruffleBoundary on each uncached message stops partial evaluation here, so compiled
             * code calls the method rather than inlining it.
             */
            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof OQLSequenceGlobals.Sum) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLSequenceGlobals.Sum;
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                OQLSequenceGlobals.Sum receiverAccepted = (OQLSequenceGlobals.Sum) receiver;
                return OQLSequenceGlobals.Sum.isExecutable(receiverAccepted);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                // Same contract as the cached execute: the receiver must already be accepted
                // before the cast.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                OQLSequenceGlobals.Sum receiverAccepted = (OQLSequenceGlobals.Sum) receiver;
                return OQLSequenceGlobals.Sum.execute(receiverAccepted, arguments);
            }
        }
    }
}
