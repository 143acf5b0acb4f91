/*
 * Registers the InteropLibrary export for OQLGlobalSymbols.Reachables, which makes such receivers
 * executable. Cached and uncached variants are each a single shared instance; they check the
 * receiver's type and forward isExecutable and execute to static methods on Reachables. The
 * uncached variant puts every call behind a Truffle boundary and reports megamorphic cost.
 * Messages not overridden here keep InteropLibrary's default behaviour.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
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

@GeneratedBy(OQLGlobalSymbols.Reachables.class)
final class ReachablesGen {

    /**
     * Used only in assertions, to confirm that a Reachables receiver does not also use dynamic
     * dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs once when this class is initialized, so the export exists before libraries for
        // Reachables receivers are created.
        LibraryExport.register(OQLGlobalSymbols.Reachables.class, new InteropLibraryExports());
    }

    private ReachablesGen() {
    }

    @GeneratedBy(OQLGlobalSymbols.Reachables.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Shared by every receiver, because neither variant keeps state about any receiver.
         */
        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            // The export binds InteropLibrary to Reachables receivers.
            super(InteropLibrary.class, OQLGlobalSymbols.Reachables.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // The assertion holds because the export is registered only for Reachables.
            assert receiver instanceof OQLGlobalSymbols.Reachables;
            InteropLibrary uncached = UNCACHED;
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof OQLGlobalSymbols.Reachables;
            return CACHE;
        }

        @GeneratedBy(OQLGlobalSymbols.Reachables.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // The assertion guards against a Reachables receiver that also answers dynamic
                // dispatch. The result is a plain type test.
                assert !(receiver instanceof OQLGlobalSymbols.Reachables) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return (receiver instanceof OQLGlobalSymbols.Reachables);
            }

            @Override
            public boolean isAdoptable() {
                // Returning false lets the single shared instance be used without being adopted
                // into one node tree.
                return false;
            }

            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Whether the receiver is executable is decided by the static method on
                // Reachables, not here.
                return OQLGlobalSymbols.Reachables.isExecutable((OQLGlobalSymbols.Reachables) receiver);
            }

            @Override
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The argument array is passed through as given, so Reachables.execute itself
                // checks the count and types and throws the arity or type exceptions.
                return OQLGlobalSymbols.Reachables.execute((OQLGlobalSymbols.Reachables) receiver, arguments);
            }

        }

        @GeneratedBy(OQLGlobalSymbols.Reachables.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver) {
                // Same check as the cached accepts, kept behind a boundary so that the assertion
                // work is not compiled into the caller.
                assert !(receiver instanceof OQLGlobalSymbols.Reachables) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return (receiver instanceof OQLGlobalSymbols.Reachables);
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reports megamorphic cost because one instance handles every Reachables receiver
                // from any call site.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @TruffleBoundary
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return OQLGlobalSymbols.Reachables.isExecutable((OQLGlobalSymbols.Reachables) receiver);
            }

            @Override
            @TruffleBoundary
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Works like the cached execute but behind a boundary, so the work of executing is
                // never inlined into compiled callers.
                return OQLGlobalSymbols.Reachables.execute((OQLGlobalSymbols.Reachables) receiver, arguments);
            }

        }
    }
}
