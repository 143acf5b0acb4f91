/*
 * Lets interop treat OQLSequenceGlobals.Max objects as executables. Loading the class registers an
 * InteropLibrary export for Max. That export returns one of two stateless library singletons, and
 * each forwards isExecutable and execute to static methods on Max once it confirms the receiver's
 * type. Uncached marks its calls as TruffleBoundary for use outside compiled nodes, while Cached
 * leaves them inlinable. The DynamicDispatchLibrary factory serves only the accepts assertions.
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

@GeneratedBy(OQLSequenceGlobals.Max.class)
@SuppressWarnings({"unused", "javadoc", "deprecation", "cast", "hiding", "rawtypes", "static-method", "this-escape", "unchecked", "unneeded"})
final class MaxGen {

    // Looked up once at class load. It is read only by the assertion in each accepts method.
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Class initialization is the only point where the Max export is registered.
        LibraryExport.register(OQLSequenceGlobals.Max.class, new InteropLibraryExports());
    }


    @GeneratedBy(OQLSequenceGlobals.Max.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, OQLSequenceGlobals.Max.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object delegate) {
            // Only the delegate's type is checked. All Max receivers share the single UNCACHED
            // library.
            assert delegate instanceof OQLSequenceGlobals.Max;
            InteropLibrary lib = UNCACHED;
            return lib;
        }

        @Override
        protected InteropLibrary createCached(Object delegate) {
            assert delegate instanceof OQLSequenceGlobals.Max;
            InteropLibrary lib = CACHE;
            return lib;
        }

        /**
         * One shared instance per variant. Neither has fields, so sharing them across receivers
         * and call sites needs no copies.
         */
        private static final Uncached UNCACHED = new Uncached();

        private static final Cached CACHE = new Cached();

        @GeneratedBy(OQLSequenceGlobals.Max.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // Asserts that a Max receiver does not also name a dynamic dispatch target, since
                // receivers of this class are served by this export.
                assert !(receiver instanceof OQLSequenceGlobals.Max) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLSequenceGlobals.Max;
            }

            @Override
            public boolean isAdoptable() {
                // Returning false keeps this instance from being adopted by a parent node, which
                // the shared singleton relies on.
                return false;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return OQLSequenceGlobals.Max.isExecutable((OQLSequenceGlobals.Max) receiver);
            }

            @Override
            public NodeCost getCost() {
                // Megamorphic cost, since this single instance handles any Max receiver without
                // specializing.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                // The assert guards the cast below. Without assertions, a foreign receiver causes
                // a ClassCastException instead.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return OQLSequenceGlobals.Max.execute((OQLSequenceGlobals.Max) receiver, arguments);
            }

        }

        @GeneratedBy(OQLSequenceGlobals.Max.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof OQLSequenceGlobals.Max) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLSequenceGlobals.Max;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return OQLSequenceGlobals.Max.isExecutable((OQLSequenceGlobals.Max) receiver);
            }

            @Override
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The declared interop exceptions from Max.execute propagate as thrown, and the
                // result is returned as is.
                return OQLSequenceGlobals.Max.execute((OQLSequenceGlobals.Max) receiver, arguments);
            }

        }

    }

    // Private and unused. MaxGen exists only for the static registration.
    private MaxGen() {
    }
}
