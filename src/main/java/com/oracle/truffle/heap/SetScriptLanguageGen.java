/*
 * Registers an InteropLibrary export for BuiltIns.SetScriptLanguage receivers, so interop
 * isExecutable and execute calls on such a receiver go to that class's static methods with the
 * argument array as given. Neither variant has fields, so a single Uncached and a single Cached
 * instance are returned for all requests, and neither may be adopted into a node tree. Both accept
 * only SetScriptLanguage instances and assert that such a receiver declares no dynamic dispatch
 * target.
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

@GeneratedBy(BuiltIns.SetScriptLanguage.class)
final class SetScriptLanguageGen {

    private SetScriptLanguageGen() {
    }

    @GeneratedBy(BuiltIns.SetScriptLanguage.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        @GeneratedBy(BuiltIns.SetScriptLanguage.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // Under assertions, a SetScriptLanguage receiver that also names a dynamic
                // dispatch target is rejected, because this export is selected by receiver class
                // alone.
                assert !(receiver instanceof BuiltIns.SetScriptLanguage) || ((DynamicDispatchLibrary) SetScriptLanguageGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof BuiltIns.SetScriptLanguage;
            }

            public boolean isAdoptable() {
                // Returns false since this one instance is shared and can't take a parent node.
                return false;
            }

            public NodeCost getCost() {
                // MEGAMORPHIC because the same instance handles every accepted receiver without
                // specializing.
                return NodeCost.MEGAMORPHIC;
            }

            @CompilerDirectives.TruffleBoundary
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return BuiltIns.SetScriptLanguage.isExecutable((BuiltIns.SetScriptLanguage) receiver);
            }

            @CompilerDirectives.TruffleBoundary
            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Forwards without an InteropLibrary, so SetScriptLanguage.execute checks the
                // arguments itself and may throw any of the three declared interop exceptions.
                return BuiltIns.SetScriptLanguage.execute((BuiltIns.SetScriptLanguage) receiver, arguments);
            }
        }

        @GeneratedBy(BuiltIns.SetScriptLanguage.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            public boolean accepts(Object receiver) {
                assert !(receiver instanceof BuiltIns.SetScriptLanguage) || ((DynamicDispatchLibrary) SetScriptLanguageGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached()).dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof BuiltIns.SetScriptLanguage;
            }

            public boolean isAdoptable() {
                // The cached variant refuses adoption too: CACHE is shared by every call site and
                // has no children that would need a parent.
                return false;
            }

            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return BuiltIns.SetScriptLanguage.isExecutable((BuiltIns.SetScriptLanguage) receiver);
            }

            public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Same path as the uncached variant; with no state there is nothing to specialize.
                return BuiltIns.SetScriptLanguage.execute((BuiltIns.SetScriptLanguage) receiver, arguments);
            }
        }

        /**
         * Created once and handed out for every SetScriptLanguage receiver; safe to share only
         * because the class holds no fields.
         */
        private static final Uncached UNCACHED = new Uncached();

        /**
         * Shared the same way; adding per-site state to Cached would require a new instance per
         * request instead.
         */
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, BuiltIns.SetScriptLanguage.class, false, false, 0);
        }

        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof BuiltIns.SetScriptLanguage;
            return UNCACHED;
        }

        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof BuiltIns.SetScriptLanguage;
            return CACHE;
        }

    }

    /**
     * Resolved only for the accepts assertions; no InteropLibrary factory is needed because
     * execute receives none.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_;

    static {
        DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);
        // The export exists only once this class is loaded; before that, InteropLibrary finds none
        // for SetScriptLanguage.
        LibraryExport.register(BuiltIns.SetScriptLanguage.class, new InteropLibraryExports());
    }
}
