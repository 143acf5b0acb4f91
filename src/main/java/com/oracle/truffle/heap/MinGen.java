/*
 * Makes OQLSequenceGlobals.Min values executable through Truffle's InteropLibrary by registering a
 * library export for that class when this holder class is initialized. Every Min receiver gets the
 * same shared Uncached or Cached library object. Both objects check the receiver type and then
 * forward isExecutable and execute to static methods on Min. The dynamic-dispatch factory is
 * resolved before registration because the accepts assertions read it.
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

@GeneratedBy(OQLSequenceGlobals.Min.class)
final class MinGen {

    @GeneratedBy(OQLSequenceGlobals.Min.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            assert receiverValue instanceof OQLSequenceGlobals.Min;
            // Every call returns the same UNCACHED object, whichever Min instance is passed.
            InteropLibrary uncached = UNCACHED;
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            assert receiverValue instanceof OQLSequenceGlobals.Min;
            // Returns the single CACHE object; sharing is possible because accepts depends only on
            // the receiver's class.
            return CACHE;
        }

        private static final InteropLibraryExports.Uncached UNCACHED = new InteropLibraryExports.Uncached();

        @GeneratedBy(OQLSequenceGlobals.Min.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // With assertions on, a Min receiver that also answers
                // DynamicDispatchLibrary.dispatch with a class would conflict with this
                // class-bound export and fails here; with assertions off only the instanceof test
                // runs.
                assert !(receiver instanceof OQLSequenceGlobals.Min) || MinGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLSequenceGlobals.Min;
            }

            public boolean isAdoptable() {
                // Returning false keeps this one shared instance from being adopted under any
                // single AST node.
                return false;
            }

            public com.oracle.truffle.api.nodes.NodeCost getCost() {
                // Reports the megamorphic cost because this one object serves every Min receiver.
                return NodeCost.MEGAMORPHIC;
            }

            @CompilerDirectives.TruffleBoundary
            public boolean isExecutable(Object receiverValue) {
                // With assertions off, a receiver that accepts would reject reaches the cast below
                // and throws ClassCastException instead.
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return OQLSequenceGlobals.Min.isExecutable((OQLSequenceGlobals.Min) receiverValue);
            }

            @CompilerDirectives.TruffleBoundary
            public Object execute(Object receiverValue, Object... args) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // The varargs array is handed to Min.execute as is, so any ArityException or
                // UnsupportedTypeException comes from that method.
                return OQLSequenceGlobals.Min.execute((OQLSequenceGlobals.Min) receiverValue, args);
            }
        }

        @GeneratedBy(OQLSequenceGlobals.Min.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            public boolean accepts(Object receiver) {
                assert !(receiver instanceof OQLSequenceGlobals.Min) || MinGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLSequenceGlobals.Min;
            }

            public boolean isAdoptable() {
                // Also not adoptable, so the one CACHE instance can be returned from createCached
                // for every call site.
                return false;
            }

            public boolean isExecutable(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return OQLSequenceGlobals.Min.isExecutable((OQLSequenceGlobals.Min) receiverValue);
            }

            public Object execute(Object receiverValue, Object... args) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return OQLSequenceGlobals.Min.execute((OQLSequenceGlobals.Min) receiverValue, args);
            }
        }

        private static final InteropLibraryExports.Cached CACHE = new InteropLibraryExports.Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, OQLSequenceGlobals.Min.class, false, false, 0);
        }
    }

    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_;
    static {
        // Resolved first because the accepts assertions read this field, so it must be set before
        // the export is registered and can be used.
        DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);
        LibraryExport.register(OQLSequenceGlobals.Min.class, new InteropLibraryExports());
    }

    private MinGen() {
    }
}
