/*
 * Registers an InteropLibrary export for OQLSequenceGlobals.Count, where both the cached and
 * uncached libraries forward isExecutable and execute directly to Count's static methods. Neither
 * variant keeps specialization state, so every receiver gets the same two shared instances from
 * createCached and createUncached.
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

@GeneratedBy(OQLSequenceGlobals.Count.class)
final class CountGen {

    private CountGen() {
    }

    /**
     * Used only in assertions, to check that a Count receiver does not also declare dynamic
     * dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs when the class loads and binds Count receivers to this export.
        LibraryExport.register(OQLSequenceGlobals.Count.class, new InteropLibraryExports());
    }

    @GeneratedBy(OQLSequenceGlobals.Count.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, OQLSequenceGlobals.Count.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof OQLSequenceGlobals.Count;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof OQLSequenceGlobals.Count;
            return CACHE;
        }

        /**
         * A single instance serves every receiver because the methods read nothing but their
         * arguments.
         */
        private static final InteropLibraryExports.Uncached UNCACHED = new InteropLibraryExports.Uncached();
        private static final InteropLibraryExports.Cached CACHE = new InteropLibraryExports.Cached();

        @GeneratedBy(OQLSequenceGlobals.Count.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof OQLSequenceGlobals.Count) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLSequenceGlobals.Count;
            }

            /**
             * Reports itself as not adoptable, so the one shared CACHE instance is never inserted
             * under a particular parent node.
             */
            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return OQLSequenceGlobals.Count.isExecutable(((OQLSequenceGlobals.Count) receiver));
            }

            @Override
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The arguments array is passed to Count.execute unchanged.
                return OQLSequenceGlobals.Count.execute((OQLSequenceGlobals.Count) receiver, arguments);
            }
        }

        /**
         * Every method runs behind a TruffleBoundary, which keeps these calls out of compiled
         * code.
         */
        @GeneratedBy(OQLSequenceGlobals.Count.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof OQLSequenceGlobals.Count) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLSequenceGlobals.Count;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            /**
             * Reports MEGAMORPHIC because this variant handles any Count receiver without
             * specializing.
             */
            @Override
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return OQLSequenceGlobals.Count.isExecutable(((OQLSequenceGlobals.Count) receiver));
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return OQLSequenceGlobals.Count.execute((OQLSequenceGlobals.Count) receiver, arguments);
            }
        }
    }
}
