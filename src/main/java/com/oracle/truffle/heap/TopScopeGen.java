/*
 * Registers InteropLibrary for TopScope and implements it twice, once for nodes that cache on the
 * receiver and once for uncached calls. Registration happens in the static block when the class is
 * loaded; from then on the framework asks InteropLibraryExports for a library whenever it meets a
 * TopScope receiver. Neither implementation keeps state of its own: each checks with accepts that
 * the receiver is a TopScope and forwards every message unchanged to the static method of the same
 * name on TopScope, so a change to the messages exported there must be mirrored in both.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(TopScope.class)
final class TopScopeGen {

    /**
     * Used only inside the accepts assertions, to check that a TopScope receiver does not also use
     * dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Links TopScope to its exports; until this runs, interop calls on a TopScope cannot find
        // its library.
        LibraryExport.register(TopScope.class, new InteropLibraryExports());
    }

    /**
     * Never instantiated; the class exists for its static registration.
     */
    private TopScopeGen() {
    }

    @GeneratedBy(TopScope.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Each of these is one shared instance, handed out for every TopScope receiver, which
         * works because neither keeps per-receiver state.
         */
        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            // Declares the export as one of InteropLibrary for the TopScope receiver class.
            super(InteropLibrary.class, TopScope.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof TopScope;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            // A cached library is requested when a node specializes on a receiver; the same shared
            // object serves every one of them.
            assert receiver instanceof TopScope;
            return CACHE;
        }

        /**
         * Used by nodes that cache the library; its messages carry no boundary, so they can be
         * inlined into the caller's compiled code.
         */
        @GeneratedBy(TopScope.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof TopScope) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Accepts any TopScope, so a cached library never needs to be replaced when the
                // receiver changes from one TopScope instance to another.
                return receiver instanceof TopScope;
            }

            @Override
            public boolean isAdoptable() {
                // The shared instance must not be adopted into any node tree, since one object
                // serves all callers.
                return false;
            }

            @Override
            public boolean isScope(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Each message below casts the receiver, which the assertion has just checked, and
                // delegates to TopScope.
                return TopScope.isScope((TopScope) receiver);
            }

            @Override
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return TopScope.hasMembers((TopScope) receiver);
            }

            @Override
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // includeInternal is passed through, though TopScope returns the same member list
                // either way.
                return TopScope.getMembers((TopScope) receiver, includeInternal);
            }

            @Override
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return TopScope.isMemberReadable((TopScope) receiver, member);
            }

            @Override
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // UnknownIdentifierException from TopScope propagates to the caller unchanged.
                return TopScope.readMember((TopScope) receiver, member);
            }

            @Override
            public boolean hasLanguage(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return TopScope.hasLanguage((TopScope) receiver);
            }

            @Override
            public Class<? extends TruffleLanguage<?>> getLanguage(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return TopScope.getLanguage((TopScope) receiver);
            }

            @Override
            public Object toDisplayString(Object receiver, boolean allowSideEffects) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return TopScope.toDisplayString((TopScope) receiver, allowSideEffects);
            }
        }

        @GeneratedBy(TopScope.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver) {
                // Same acceptance test as the cached variant, marked as a boundary so it is not
                // compiled into the caller's code.
                assert !(receiver instanceof TopScope) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof TopScope;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reported as megamorphic because one uncached instance handles every receiver.
                return NodeCost.MEGAMORPHIC;
            }

            /**
             * Each uncached message is a boundary, so partial evaluation stops at the call and
             * TopScope's method runs as ordinary code.
             */
            @Override
            @TruffleBoundary
            public boolean isScope(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return TopScope.isScope((TopScope) receiver);
            }

            @Override
            @TruffleBoundary
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return TopScope.hasMembers((TopScope) receiver);
            }

            @Override
            @TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return TopScope.getMembers((TopScope) receiver, includeInternal);
            }

            @Override
            @TruffleBoundary
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return TopScope.isMemberReadable((TopScope) receiver, member);
            }

            @Override
            @TruffleBoundary
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Same delegation as the cached readMember, with the map lookup kept behind the
                // boundary.
                return TopScope.readMember((TopScope) receiver, member);
            }

            @Override
            @TruffleBoundary
            public boolean hasLanguage(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return TopScope.hasLanguage((TopScope) receiver);
            }

            @Override
            @TruffleBoundary
            public Class<? extends TruffleLanguage<?>> getLanguage(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return TopScope.getLanguage((TopScope) receiver);
            }

            @Override
            @TruffleBoundary
            public Object toDisplayString(Object receiver, boolean allowSideEffects) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Forwards allowSideEffects, though TopScope answers with a constant either way.
                return TopScope.toDisplayString((TopScope) receiver, allowSideEffects);
            }
        }
    }
}
