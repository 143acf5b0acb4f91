/*
 * Connects OQLSequenceGlobals.ToArray to InteropLibrary by registering an export at class
 * initialization. Whether the library is requested cached or uncached, the same stateless object
 * is returned for any ToArray receiver. Each message first tests the receiver with instanceof,
 * then delegates isExecutable and execute to the static methods on OQLSequenceGlobals.ToArray. The
 * dynamic dispatch factory appears only in assertions that guard the static binding.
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

@GeneratedBy(OQLSequenceGlobals.ToArray.class)
final class ToArrayGen {

    /**
     * Needed only by the accepts assertions; with assertions disabled it is resolved but never
     * consulted.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private ToArrayGen() {
    }

    static {
        // The export is created and registered once, when the static initializer of this class
        // runs.
        LibraryExport.register(OQLSequenceGlobals.ToArray.class, new InteropLibraryExports());
    }

    @GeneratedBy(OQLSequenceGlobals.ToArray.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Eagerly built singletons; since they keep no state, createUncached and createCached can
         * return them for any ToArray.
         */
        private static final InteropLibraryExports.Uncached UNCACHED = new InteropLibraryExports.Uncached();
        private static final InteropLibraryExports.Cached CACHE = new InteropLibraryExports.Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, OQLSequenceGlobals.ToArray.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof OQLSequenceGlobals.ToArray;
            // One uncached object serves all ToArray receivers; the argument is inspected only by
            // the assertion.
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof OQLSequenceGlobals.ToArray;
            return CACHE;
        }

        @GeneratedBy(OQLSequenceGlobals.ToArray.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean isAdoptable() {
                // False prevents adoption into a node tree, which would otherwise tie this one
                // shared instance to a single parent.
                return false;
            }

            @Override
            public boolean accepts(Object receiver) {
                // Checks that a ToArray receiver yields no dynamic dispatch target, because the
                // export is bound to the class itself; the returned value is the instanceof test
                // alone.
                assert !(receiver instanceof OQLSequenceGlobals.ToArray) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLSequenceGlobals.ToArray;
            }

            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                OQLSequenceGlobals.ToArray receiverAccepted = (OQLSequenceGlobals.ToArray) receiver;
                // Valid only after accepts; a receiver of another type reaching this cast without
                // assertions raises ClassCastException.
                return OQLSequenceGlobals.ToArray.isExecutable(receiverAccepted);
            }

            @Override
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                OQLSequenceGlobals.ToArray receiverAccepted = (OQLSequenceGlobals.ToArray) receiver;
                // No argument checking here: the array goes straight to
                // OQLSequenceGlobals.ToArray.execute, which is the only source of the declared
                // exceptions.
                return OQLSequenceGlobals.ToArray.execute(receiverAccepted, arguments);
            }
        }

        /**
         * Fallback for sites without a cached specialization; DenyReplace forbids rewriting this
         * node into another.
         */
        @GeneratedBy(OQLSequenceGlobals.ToArray.class)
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
                // MEGAMORPHIC signals that this instance covers all receivers and gathers no type
                // profile.
                return NodeCost.MEGAMORPHIC;
            }

            /**
             * These boundaries keep uncached calls out of partial evaluation, so compiled code
             * invokes them as ordinary method calls.
             */
            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof OQLSequenceGlobals.ToArray) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLSequenceGlobals.ToArray;
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                OQLSequenceGlobals.ToArray receiverAccepted = (OQLSequenceGlobals.ToArray) receiver;
                return OQLSequenceGlobals.ToArray.isExecutable(receiverAccepted);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                // Same checks and delegation as the cached execute, reached through the boundary.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                OQLSequenceGlobals.ToArray receiverAccepted = (OQLSequenceGlobals.ToArray) receiver;
                return OQLSequenceGlobals.ToArray.execute(receiverAccepted, arguments);
            }
        }
    }
}
