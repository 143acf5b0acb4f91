/*
 * Connects BuiltIns.BindGlobalSymbols objects to Truffle's InteropLibrary so that polyglot callers
 * can test them as executable and call them. A static initializer registers one LibraryExport.
 * That export hands out two shared implementations: an uncached one for slow-path calls and a
 * cached one for node-based calls. In both, accepts is a plain instanceof test, and every other
 * message casts the receiver and forwards to a static method on BuiltIns.BindGlobalSymbols.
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

@GeneratedBy(BuiltIns.BindGlobalSymbols.class)
final class BindGlobalSymbolsGen {

    /**
     * Used only inside the accepts assertions, to confirm that a BindGlobalSymbols receiver does
     * not redirect its dispatch to another export.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // The export is registered when this class is loaded; until then the library has no
        // InteropLibrary implementation for BindGlobalSymbols receivers.
        LibraryExport.register(BuiltIns.BindGlobalSymbols.class, new InteropLibraryExports());
    }

    private BindGlobalSymbolsGen() {
    }

    @GeneratedBy(BuiltIns.BindGlobalSymbols.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, BuiltIns.BindGlobalSymbols.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof BuiltIns.BindGlobalSymbols;
            // One Uncached instance serves every receiver because it keeps no per-receiver state.
            InteropLibrary uncached = UNCACHED;
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof BuiltIns.BindGlobalSymbols;
            // The cached variant is shared as well. This works only because its isAdoptable
            // returns false, so no node tree takes ownership of it.
            return CACHE;
        }

        @DenyReplace
        @GeneratedBy(BuiltIns.BindGlobalSymbols.class)
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // With assertions disabled, only the instanceof test remains. With them enabled, a
                // BindGlobalSymbols receiver that declares dynamic dispatch fails here.
                assert !(receiver instanceof BuiltIns.BindGlobalSymbols) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof BuiltIns.BindGlobalSymbols;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // MEGAMORPHIC tells the runtime that this one node handles receivers of any shape.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isExecutable(Object receiver) {
                // Catches callers that skipped accepts; without the check the cast below would
                // fail with a ClassCastException instead.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return BuiltIns.BindGlobalSymbols.isExecutable((BuiltIns.BindGlobalSymbols) receiver);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public java.lang.Object execute(Object receiver, java.lang.Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // UnsupportedTypeException, ArityException and UnsupportedMessageException from
                // the static execute reach the caller unchanged. TruffleBoundary keeps this slow
                // path out of compiled code.
                return BuiltIns.BindGlobalSymbols.execute((BuiltIns.BindGlobalSymbols) receiver, arguments);
            }
        }

        @GeneratedBy(BuiltIns.BindGlobalSymbols.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof BuiltIns.BindGlobalSymbols) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Same test as the uncached variant. It carries no TruffleBoundary, so compiled
                // code can inline this check and the forwarding calls below.
                return receiver instanceof BuiltIns.BindGlobalSymbols;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return BuiltIns.BindGlobalSymbols.isExecutable((BuiltIns.BindGlobalSymbols) receiver);
            }

            @Override
            public java.lang.Object execute(Object receiver, java.lang.Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The varargs array is passed through as is; any argument checking happens in
                // BindGlobalSymbols.execute.
                return BuiltIns.BindGlobalSymbols.execute((BuiltIns.BindGlobalSymbols) receiver, arguments);
            }
        }
    }
}
