/*
 * Registers an InteropLibrary export for OQLGlobalSymbols.Root receivers, forwarding interop
 * isExecutable and execute to that class's static methods with the argument array unchanged.
 * Neither variant holds state, so one Uncached and one Cached instance are shared by all requests,
 * and both refuse adoption into a node tree. Each accepts only Root instances and asserts that
 * such a receiver declares no dynamic dispatch target.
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

@GeneratedBy(OQLGlobalSymbols.Root.class)
final class RootGen {

    private RootGen() {
    }

    @GeneratedBy(OQLGlobalSymbols.Root.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        @GeneratedBy(OQLGlobalSymbols.Root.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // Fails under assertions if a Root receiver also names a dynamic dispatch target,
                // since this export is picked by receiver class alone.
                assert !(receiver instanceof OQLGlobalSymbols.Root) || ((DynamicDispatchLibrary) RootGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLGlobalSymbols.Root;
            }

            public boolean isAdoptable() {
                // A single shared instance can't be adopted under many parents, so adoption is
                // refused.
                return false;
            }

            public NodeCost getCost() {
                // MEGAMORPHIC because one instance serves every accepted receiver without
                // specializing.
                return NodeCost.MEGAMORPHIC;
            }

            @CompilerDirectives.TruffleBoundary
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return OQLGlobalSymbols.Root.isExecutable((OQLGlobalSymbols.Root) receiver);
            }

            @CompilerDirectives.TruffleBoundary
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // No InteropLibrary is passed, so Root.execute handles the arguments itself and
                // may throw any of the three declared interop exceptions.
                return OQLGlobalSymbols.Root.execute((OQLGlobalSymbols.Root) receiver, arguments);
            }
        }

        @GeneratedBy(OQLGlobalSymbols.Root.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            public boolean accepts(Object receiver) {
                assert !(receiver instanceof OQLGlobalSymbols.Root) || ((DynamicDispatchLibrary) RootGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLGlobalSymbols.Root;
            }

            public boolean isAdoptable() {
                // The cached variant also refuses adoption: CACHE is one instance shared by every
                // call site, and it has no child nodes that would need a parent.
                return false;
            }

            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return OQLGlobalSymbols.Root.isExecutable((OQLGlobalSymbols.Root) receiver);
            }

            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Identical to the uncached path; with no state to specialize on, caching gains
                // nothing here.
                return OQLGlobalSymbols.Root.execute((OQLGlobalSymbols.Root) receiver, arguments);
            }
        }

        /**
         * Built once and returned for every Root receiver; sharing works because the class has no
         * fields.
         */
        private static final Uncached UNCACHED = new Uncached();

        /**
         * Shared in the same way; this is only correct while Cached keeps no per-site state.
         */
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, OQLGlobalSymbols.Root.class, false, false, 0);
        }

        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof OQLGlobalSymbols.Root;
            return UNCACHED;
        }

        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof OQLGlobalSymbols.Root;
            return CACHE;
        }

    }

    /**
     * Only the dynamic dispatch factory is needed, for the accepts assertions; execute takes no
     * InteropLibrary, so none is resolved.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_;

    static {
        DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);
        // Loading this class makes the export known; before that, InteropLibrary has no export for
        // Root.
        LibraryExport.register(OQLGlobalSymbols.Root.class, new InteropLibraryExports());
    }
}
