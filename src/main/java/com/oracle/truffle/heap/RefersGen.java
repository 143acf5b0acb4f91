/*
 * Registers, when this class loads, an InteropLibrary export for OQLGlobalSymbols.Refers
 * receivers, so that interop isExecutable and execute calls on such a receiver are forwarded to
 * the static methods of that class. Two library variants are handed out. The uncached one refuses
 * adoption into a node tree and passes the uncached InteropLibrary to execute. The cached one is
 * created per request, inserts one dispatched InteropLibrary child on its first execute and reuses
 * it after that. Both accept only Refers instances and assert that such a receiver has no dynamic
 * dispatch target.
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
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(OQLGlobalSymbols.Refers.class)
final class RefersGen {

    private RefersGen() {
    }

    @GeneratedBy(OQLGlobalSymbols.Refers.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        @GeneratedBy(OQLGlobalSymbols.Refers.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // The assertion fails for a Refers receiver that also names a dynamic dispatch
                // target, because this export is chosen by receiver class alone; with assertions
                // off, only the instanceof test below decides.
                assert !(receiver instanceof OQLGlobalSymbols.Refers) || ((DynamicDispatchLibrary) RefersGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLGlobalSymbols.Refers;
            }

            public boolean isAdoptable() {
                // Returns false so this instance is never adopted as a child node and can be
                // called without a parent tree.
                return false;
            }

            public NodeCost getCost() {
                // Reports MEGAMORPHIC because it serves every accepted receiver without keeping
                // any specialized state.
                return NodeCost.MEGAMORPHIC;
            }

            @CompilerDirectives.TruffleBoundary
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return OQLGlobalSymbols.Refers.isExecutable((OQLGlobalSymbols.Refers) receiver);
            }

            @CompilerDirectives.TruffleBoundary
            public Object execute(Object receiver, Object... arguments) throws ArityException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Passes the factory's uncached InteropLibrary, so the arguments are handled
                // without node state; the Cached variant passes its inserted child instead.
                return OQLGlobalSymbols.Refers.execute((OQLGlobalSymbols.Refers) receiver, arguments, RefersGen.INTEROP_LIBRARY_.getUncached());
            }
        }

        @GeneratedBy(OQLGlobalSymbols.Refers.class)
        private static final class Cached extends InteropLibrary {

            // bit 0 is set once the interop node has been cached
            @CompilerDirectives.CompilationFinal private int state;

            /**
             * The dispatched library made on the first execute; it is null until then and is read
             * only after bit 0 of state is set.
             */
            @Node.Child private InteropLibrary node;

            protected Cached() {
            }

            public boolean accepts(Object receiver) {
                assert !(receiver instanceof OQLGlobalSymbols.Refers) || ((DynamicDispatchLibrary) RefersGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLGlobalSymbols.Refers;
            }

            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // A Cached instance must sit in a node tree before use, because its first execute
                // inserts a child into it.
                assert assertAdopted();
                return OQLGlobalSymbols.Refers.isExecutable((OQLGlobalSymbols.Refers) receiver);
            }

            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                OQLGlobalSymbols.Refers refers = (OQLGlobalSymbols.Refers) receiver;
                int s = state;
                // Fast path once bit 0 is set. For example, the first call sees state 0 and
                // specializes; a second call sees state 1 and a non-null node and calls execute
                // directly.
                if (s != 0) {
                    InteropLibrary interop;
                    interop = this.node;
                    if (interop != null) {
                        return OQLGlobalSymbols.Refers.execute(refers, arguments, interop);
                    }
                }
                // Drops compiled code that assumed the old state, then specializes in the
                // interpreter.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(refers, arguments);
            }

            private Object executeAndSpecialize(OQLGlobalSymbols.Refers refers, Object[] arguments) throws ArityException {
                int s = state;
                // createDispatched(1) yields a library that caches at most one receiver class
                // before going generic; insert adopts it as a child of this node.
                InteropLibrary interop = insert(INTEROP_LIBRARY_.createDispatched(1));
                Objects.requireNonNull(interop, "Specialization 'execute(Refers, Object[], InteropLibrary)' cache 'node' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                // Orders the write of node before the write of state, so a thread that sees bit 0
                // set also sees the inserted child.
                VarHandle.storeStoreFence();
                this.node = interop;
                // With bit 0 set, later calls take the fast path in execute and getCost reports
                // MONOMORPHIC instead of UNINITIALIZED.
                s = s | 1;
                state = s;
                return OQLGlobalSymbols.Refers.execute(refers, arguments, interop);
            }

            public NodeCost getCost() {
                int s = state;
                if (s == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }
        }

        private InteropLibraryExports() {
            super(InteropLibrary.class, OQLGlobalSymbols.Refers.class, false, false, 0);
        }

        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof OQLGlobalSymbols.Refers;
            // A new instance on every call; it has no fields, so instances are interchangeable.
            return new Uncached();
        }

        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof OQLGlobalSymbols.Refers;
            // Each request gets its own instance because state and the child node belong to one
            // call site and must not be shared.
            return new Cached();
        }

    }

    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_;

    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_;

    static {
        // Both factories are resolved before register runs, since the export's methods read them.
        DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);
        INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);
        // Ties the export to class loading: until this initializer runs, the library has no export
        // for Refers.
        LibraryExport.register(OQLGlobalSymbols.Refers.class, new InteropLibraryExports());
    }
}
