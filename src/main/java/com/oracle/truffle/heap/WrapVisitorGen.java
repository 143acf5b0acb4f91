/*
 * Makes BuiltIns.WrapVisitor objects answer the Truffle InteropLibrary messages isExecutable and
 * execute, by registering a library export when this class is initialized. The export hands out
 * one of two shared libraries: a cached one for call sites, and an uncached one whose methods sit
 * behind Truffle boundaries. Both check and cast the receiver and then forward to static methods
 * on BuiltIns.WrapVisitor, where the real behavior lives. Neither library holds per-receiver data,
 * so one instance of each serves every receiver.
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

@GeneratedBy(BuiltIns.WrapVisitor.class)
final class WrapVisitorGen {

    /**
     * The constructor is private because the class only holds the static registration and the
     * nested export types.
     */
    private WrapVisitorGen() {
        // No instances
    }

    static {
        // The export comes into existence only once this class has been initialized, because it is
        // registered here.
        LibraryExport.register(BuiltIns.WrapVisitor.class, new InteropLibraryExports());
    }

    @GeneratedBy(BuiltIns.WrapVisitor.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // Binds this export to InteropLibrary and to the receiver class BuiltIns.WrapVisitor.
            super(InteropLibrary.class, BuiltIns.WrapVisitor.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof BuiltIns.WrapVisitor;
            // Every receiver gets the same instance. That works because Uncached has no fields and
            // checks and casts the receiver again on each call.
            return UNCACHED;
        }

        private static final InteropLibrary UNCACHED = new Uncached();

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof BuiltIns.WrapVisitor;
            // Hands back the shared Cached instance rather than building a node per call site.
            // Cached keeps no specialization state, so nothing is lost by sharing it.
            return CACHE;
        }

        private static final InteropLibrary CACHE = new Cached();

        @GeneratedBy(BuiltIns.WrapVisitor.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // The assertion rejects a WrapVisitor that also reports a dynamic dispatch target,
                // since this export matches receivers by class alone. A null receiver fails
                // instanceof and is not accepted.
                assert !(receiver instanceof BuiltIns.WrapVisitor) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof BuiltIns.WrapVisitor;
            }

            public boolean isAdoptable() {
                // Not adoptable, so the single shared instance is never inserted as a child node
                // and can be reused from many places.
                return false;
            }

            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                BuiltIns.WrapVisitor visitor = (BuiltIns.WrapVisitor) receiver;
                return BuiltIns.WrapVisitor.isExecutable(visitor);
            }

            @Override
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                {
                    {
                        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                        BuiltIns.WrapVisitor visitor = (BuiltIns.WrapVisitor) receiver;
                        // The argument array goes on as received. Exceptions thrown by
                        // BuiltIns.WrapVisitor.execute propagate unchanged.
                        return BuiltIns.WrapVisitor.execute(visitor, arguments);
                    }
                }
            }
        }

        @GeneratedBy(BuiltIns.WrapVisitor.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof BuiltIns.WrapVisitor) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof BuiltIns.WrapVisitor;
            }

            public boolean isAdoptable() {
                return false;
            }

            public NodeCost getCost() {
                // Reported as megamorphic because this one instance handles every WrapVisitor
                // receiver without specializing.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                BuiltIns.WrapVisitor visitor = (BuiltIns.WrapVisitor) receiver;
                return BuiltIns.WrapVisitor.isExecutable(visitor);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                {
                    {
                        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                        BuiltIns.WrapVisitor visitor = (BuiltIns.WrapVisitor) receiver;
                        return BuiltIns.WrapVisitor.execute(visitor, arguments);
                    }
                }
            }
        }
    }

    /**
     * This field is resolved once during class initialization and is read only inside the accepts
     * assertions. With assertions off, it is never consulted.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);
}
