/*
 * Exposes OQLGlobalSymbols.Identical objects to Truffle interop as executables. A static
 * initializer registers an InteropLibrary export for that class, and both library variants forward
 * isExecutable and execute to static methods on Identical after an instanceof check. The export
 * hands out one shared Cached and one shared Uncached instance instead of building a library per
 * receiver. This works because neither holds state and neither can be adopted into a node tree.
 * The DynamicDispatchLibrary factory is read only inside assertions.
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

@GeneratedBy(OQLGlobalSymbols.Identical.class)
@SuppressWarnings({"unused", "javadoc", "deprecation", "cast", "hiding", "rawtypes", "static-method", "this-escape", "unchecked", "unneeded"})
final class IdenticalGen {

    // Resolved once when the class loads. It is consulted only in the accepts assertions below.
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs once, at class initialization, and binds the export below to the Identical receiver
        // class.
        LibraryExport.register(OQLGlobalSymbols.Identical.class, new InteropLibraryExports());
    }


    @GeneratedBy(OQLGlobalSymbols.Identical.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, OQLGlobalSymbols.Identical.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object delegate) {
            // The delegate is checked but not otherwise used: every Identical receiver gets the
            // same library instance.
            assert delegate instanceof OQLGlobalSymbols.Identical;
            InteropLibrary lib = UNCACHED;
            return lib;
        }

        @Override
        protected InteropLibrary createCached(Object delegate) {
            assert delegate instanceof OQLGlobalSymbols.Identical;
            InteropLibrary lib = CACHE;
            return lib;
        }

        /**
         * Single instances handed to every caller. They carry no fields, so one per kind serves
         * all receivers.
         */
        private static final Uncached UNCACHED = new Uncached();

        private static final Cached CACHE = new Cached();

        @GeneratedBy(OQLGlobalSymbols.Identical.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // Fails if an Identical receiver also resolves a dynamic dispatch target, because
                // this export handles Identical directly.
                assert !(receiver instanceof OQLGlobalSymbols.Identical) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLGlobalSymbols.Identical;
            }

            @Override
            public boolean isAdoptable() {
                // Never adoptable, so the shared instance never gets a parent node and can serve
                // many call sites at once.
                return false;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return OQLGlobalSymbols.Identical.isExecutable((OQLGlobalSymbols.Identical) receiver);
            }

            @Override
            public NodeCost getCost() {
                // Reported as megamorphic, because this one instance answers for every receiver
                // without specializing.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                // With assertions off, a receiver that is not Identical reaches the cast and fails
                // with ClassCastException.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return OQLGlobalSymbols.Identical.execute((OQLGlobalSymbols.Identical) receiver, arguments);
            }

        }

        @GeneratedBy(OQLGlobalSymbols.Identical.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof OQLGlobalSymbols.Identical) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLGlobalSymbols.Identical;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return OQLGlobalSymbols.Identical.isExecutable((OQLGlobalSymbols.Identical) receiver);
            }

            @Override
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Nothing is caught here. Any UnsupportedTypeException, ArityException or
                // UnsupportedMessageException from Identical.execute reaches the interop caller
                // unchanged.
                return OQLGlobalSymbols.Identical.execute((OQLGlobalSymbols.Identical) receiver, arguments);
            }

        }

    }

    // Never instantiated. The class matters only for the registration its static initializer
    // performs.
    private IdenticalGen() {
    }
}
