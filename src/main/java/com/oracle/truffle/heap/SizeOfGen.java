/*
 * Provides the InteropLibrary implementation for OQLGlobalSymbols.SizeOf receivers and registers
 * it with the Truffle library system when this class is initialized. The cached and uncached
 * variants are stateless singletons handed out for every receiver. Each checks the receiver type,
 * casts it and forwards isExecutable and execute to the static methods of the same name on
 * OQLGlobalSymbols.SizeOf.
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

@GeneratedBy(OQLGlobalSymbols.SizeOf.class)
final class SizeOfGen {

    /**
     * Resolved once for the class and used only inside the accepts assertions, to confirm that a
     * SizeOf receiver names no dynamic dispatch target, since this export is bound statically to
     * the class.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private SizeOfGen() {
    }

    static {
        // Runs in the static initializer, so the export becomes known to the library system as
        // soon as this class is initialized.
        LibraryExport.register(OQLGlobalSymbols.SizeOf.class, new InteropLibraryExports());
    }

    @GeneratedBy(OQLGlobalSymbols.SizeOf.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Neither singleton holds per-receiver fields, so one instance of each serves every SizeOf
         * receiver and every call site.
         */
        private static final InteropLibraryExports.Uncached UNCACHED = new InteropLibraryExports.Uncached();
        private static final InteropLibraryExports.Cached CACHE = new InteropLibraryExports.Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, OQLGlobalSymbols.SizeOf.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof OQLGlobalSymbols.SizeOf;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof OQLGlobalSymbols.SizeOf;
            return CACHE;
        }

        @GeneratedBy(OQLGlobalSymbols.SizeOf.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean isAdoptable() {
                // False keeps this shared instance from being adopted as a child node, which is
                // what lets the single CACHE object be returned to many call sites.
                return false;
            }

            @Override
            public boolean accepts(Object receiver) {
                // With assertions disabled only the instanceof check runs: a SizeOf instance gives
                // true, and anything else, including null, gives false.
                assert !(receiver instanceof OQLGlobalSymbols.SizeOf) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLGlobalSymbols.SizeOf;
            }

            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The cast relies on the caller having checked accepts; with assertions off, a
                // receiver of another type fails here with a ClassCastException.
                OQLGlobalSymbols.SizeOf receiverAccepted = (OQLGlobalSymbols.SizeOf) receiver;
                return OQLGlobalSymbols.SizeOf.isExecutable(receiverAccepted);
            }

            @Override
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                OQLGlobalSymbols.SizeOf receiverAccepted = (OQLGlobalSymbols.SizeOf) receiver;
                // Arguments pass through unchanged, so arity and type checking, and any of the
                // declared exceptions, come from OQLGlobalSymbols.SizeOf.execute.
                return OQLGlobalSymbols.SizeOf.execute(receiverAccepted, arguments);
            }
        }

        /**
         * DenyReplace forbids replacing this node, and each message below is a TruffleBoundary, so
         * partial evaluation calls these methods instead of inlining them.
         */
        @GeneratedBy(OQLGlobalSymbols.SizeOf.class)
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
                // MEGAMORPHIC, because one uncached instance serves all receivers without any
                // profiling.
                return NodeCost.MEGAMORPHIC;
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof OQLGlobalSymbols.SizeOf) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLGlobalSymbols.SizeOf;
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                OQLGlobalSymbols.SizeOf receiverAccepted = (OQLGlobalSymbols.SizeOf) receiver;
                return OQLGlobalSymbols.SizeOf.isExecutable(receiverAccepted);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                // Same delegation as the cached execute, only behind the boundary declared above.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                OQLGlobalSymbols.SizeOf receiverAccepted = (OQLGlobalSymbols.SizeOf) receiver;
                return OQLGlobalSymbols.SizeOf.execute(receiverAccepted, arguments);
            }
        }
    }
}
