/*
 * Registers an InteropLibrary export for OQLSequenceGlobals.Contains, so that interop execute and
 * isExecutable calls on a Contains receiver reach its static Execute helpers. The cached library
 * picks among three paths, each recorded as a bit in state_0_: a list of up to three
 * InteropLibrary nodes kept per callback argument, one uncached-library path that replaces that
 * list, and a path that compiles a string expression once and keeps the result. The first call,
 * and any call that no active path accepts, drops into executeAndSpecialize, which turns on a path
 * and runs it. The uncached library tries the function path and then the expression path on every
 * call.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.heap.interop.Args;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(OQLSequenceGlobals.Contains.class)
final class ContainsGen {

    private ContainsGen() {
    }

    /**
     * Used only inside assertions, to check that a Contains receiver does not also declare dynamic
     * dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);
    /**
     * Creates both the adopted per-argument libraries and the uncached libraries for callback
     * arguments and compiled expressions.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    static {
        // Runs when the class loads and binds Contains receivers to this export, so an
        // InteropLibrary lookup on a Contains finds the Cached and Uncached variants below.
        LibraryExport.register(OQLSequenceGlobals.Contains.class, new InteropLibraryExports());
    }

    @GeneratedBy(OQLSequenceGlobals.Contains.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, OQLSequenceGlobals.Contains.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof OQLSequenceGlobals.Contains;
            // A fresh Uncached is built on each request, while CountGen hands out one shared
            // instance.
            final InteropLibrary uncached = new ContainsGen.InteropLibraryExports.Uncached();
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof OQLSequenceGlobals.Contains;
            // Each cached request gets its own instance, because Cached keeps per-node
            // specialization state in its fields.
            return new ContainsGen.InteropLibraryExports.Cached();
        }

        @GeneratedBy(OQLSequenceGlobals.Contains.class)
        private static final class Cached extends InteropLibrary {

            /**
             * Gives atomic volatile and compare-and-set access to the list head by field name, so
             * renaming executeWithFunction0_cache without changing this string breaks the lookup.
             */
            static final InlineSupport.ReferenceField<ExecuteWithFunction0Data> EXECUTE_WITH_FUNCTION0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "executeWithFunction0_cache", ExecuteWithFunction0Data.class);

            /**
             * Bit 0b1 means the per-callback list is active, 0b10 means the uncached function path
             * is active, and 0b100 means the compiled-expression path is active; 0 means nothing
             * has been specialized yet. Compiled code treats the value as a constant, so it
             * changes only after transferToInterpreterAndInvalidate.
             */
            @CompilerDirectives.CompilationFinal private int state_0_;
            /**
             * Head of a linked list of adopted libraries with the newest entry first; each new
             * entry points at the previous head.
             */
            @Node.Child @InlineSupport.UnsafeAccessedField private ExecuteWithFunction0Data executeWithFunction0_cache;
            /**
             * Holds the callback compiled from the first string expression seen; it is written
             * before executeWithExpression_call_.
             */
            @CompilerDirectives.CompilationFinal private TruffleObject executeWithExpression_callback_;
            @Node.Child private InteropLibrary executeWithExpression_call_;

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // The answer depends only on the receiver's class, so one Cached instance serves
                // every Contains object.
                assert !(receiver instanceof OQLSequenceGlobals.Contains) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLSequenceGlobals.Contains;
            }

            @ExplodeLoop
            @Override
            public Object execute(Object receiver_, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                final OQLSequenceGlobals.Contains receiver = (OQLSequenceGlobals.Contains) receiver_;

                // State is read once so that every check in this call sees the same bits.
                int state = ContainsGen.InteropLibraryExports.Cached.this.state_0_;
                if (state != 0 /* is-active */) {
                    if ((state & 0b1) != 0 /* is-active executeWithFunction(Contains, Object[], InteropLibrary) */) {

                        // The first entry whose library accepts the callback argument and passes
                        // isExecutable handles the call; if none does, control continues to the
                        // later checks.
                        for (ContainsGen.InteropLibraryExports.Cached.ExecuteWithFunction0Data cache = ContainsGen.InteropLibraryExports.Cached.this.executeWithFunction0_cache; cache != null; cache = cache.next_) {
                            if ((cache.call_.accepts((OQLSequenceGlobals.Contains.Execute.callArg(arguments)))) && (OQLSequenceGlobals.Contains.Execute.isExecutable(cache.call_, arguments))) {
                                return OQLSequenceGlobals.Contains.Execute.executeWithFunction(receiver, arguments, cache.call_);
                            }
                        }

                    }
                    // Marks this node as the encapsulating node while the uncached library runs,
                    // so the uncached calls report this location; the finally block restores the
                    // previous node even when an exception is thrown.
                    if ((state & 0b10) != 0 /* is-active executeWithFunction(Contains, Object[], InteropLibrary) */) {

                        com.oracle.truffle.api.nodes.EncapsulatingNodeReference encapsulating = com.oracle.truffle.api.nodes.EncapsulatingNodeReference.getCurrent();
                        Node prev = encapsulating.set(this);
                        try {
                            InteropLibrary functionCall = INTEROP_LIBRARY_.getUncached();
                            if (OQLSequenceGlobals.Contains.Execute.isExecutable(functionCall, arguments)) {
                                // The call goes through a TruffleBoundary method, which keeps
                                // uncached dispatch out of compiled code.
                                return execute_ExecuteWithFunction1Boundary(state, receiver, arguments);
                            }
                        } finally {
                            encapsulating.set(prev);
                        }
                    }
                    if ((state & 0b100) != 0 /* is-active executeWithExpression(Contains, Object[], TruffleObject, InteropLibrary) */) {
                        {
                            TruffleObject callback = ContainsGen.InteropLibraryExports.Cached.this.executeWithExpression_callback_;
                            // Both fields are checked for null because executeAndSpecialize writes
                            // the callback before the library, so a reader on another thread can
                            // see the callback alone. The guard only checks that argument 1
                            // unwraps to a string.
                            if (callback != null) {
                                InteropLibrary expressionCall = ContainsGen.InteropLibraryExports.Cached.this.executeWithExpression_call_;
                                if (expressionCall != null) {
                                    if ((expressionCall.accepts(callback)) && (Args.tryUnwrapString(arguments, 1) != null)) {
                                        return OQLSequenceGlobals.Contains.Execute.executeWithExpression(receiver, arguments, callback, expressionCall);
                                    }
                                }
                            }
                        }
                    }
                }
                // No active path matched, so compiled code that assumed the current state is
                // invalidated before the state changes.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(receiver, arguments);
            }

            @CompilerDirectives.TruffleBoundary
            private Object execute_ExecuteWithFunction1Boundary(int state, OQLSequenceGlobals.Contains receiver, Object[] arguments)
                    throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                InteropLibrary functionCall = INTEROP_LIBRARY_.getUncached();
                return OQLSequenceGlobals.Contains.Execute.executeWithFunction(receiver, arguments, functionCall);
            }

            /**
             * Tries the paths in order: reuse or grow the per-callback list, fall back to the
             * uncached function path, then compile a string expression. It records the chosen path
             * in state_0_ and runs it.
             */
            private Object executeAndSpecialize(OQLSequenceGlobals.Contains receiver, Object[] arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                int state = ContainsGen.InteropLibraryExports.Cached.this.state_0_;
                // Once the uncached path (0b10) is on, the list is never used again for this node.
                if ((state & 0b10) == 0 /* is-not-active executeWithFunction(Contains, Object[], InteropLibrary) */) {
                    while (true) {
                        int count0_ = 0;
                        // The head is read volatile, and the loop restarts whenever a
                        // compare-and-set on the head fails because another thread changed it.
                        ContainsGen.InteropLibraryExports.Cached.ExecuteWithFunction0Data cache = EXECUTE_WITH_FUNCTION0_CACHE_UPDATER.getVolatile(this);
                        ContainsGen.InteropLibraryExports.Cached.ExecuteWithFunction0Data original = cache;
                        // count0_ counts the entries scanned without a match. With three entries
                        // and none matching it reaches 3, so no entry is added and control falls
                        // to the uncached path.
                        while (cache != null) {
                            if ((cache.call_.accepts((OQLSequenceGlobals.Contains.Execute.callArg(arguments)))) && (OQLSequenceGlobals.Contains.Execute.isExecutable(cache.call_, arguments))) {
                                break;
                            }
                            cache = cache.next_;
                            count0_++;
                        }
                        if (cache == null) {
                            // A new adopted library is made for this callback argument. It becomes
                            // a list entry only if isExecutable accepts it and the list holds
                            // fewer than three entries.
                            InteropLibrary functionCall = this.insert(INTEROP_LIBRARY_.create(OQLSequenceGlobals.Contains.Execute.callArg(arguments)));
                            if (OQLSequenceGlobals.Contains.Execute.isExecutable(functionCall, arguments)) {
                                if (count0_ < (3)) {
                                    cache = this.insert(new ContainsGen.InteropLibraryExports.Cached.ExecuteWithFunction0Data(original));
                                    Objects.requireNonNull((InteropLibrary) cache.insert((functionCall)), "Specialization 'executeWithFunction(Contains, Object[], InteropLibrary)' cache 'call' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    cache.call_ = functionCall;
                                    // On a lost race, the loop rescans from the new head, so a
                                    // duplicate entry for the same argument is not added.
                                    if (!EXECUTE_WITH_FUNCTION0_CACHE_UPDATER.compareAndSet(this, original, cache)) {
                                        continue;
                                    }
                                    state |= 0b1 /* add-active executeWithFunction(Contains, Object[], InteropLibrary) */;
                                    ContainsGen.InteropLibraryExports.Cached.this.state_0_ = state;
                                }
                            }
                        }

                        // A non-null cache here is either a matching entry or the one just added.
                        if (cache != null) {
                            return OQLSequenceGlobals.Contains.Execute.executeWithFunction(receiver, arguments, cache.call_);
                        } else {
                            break;
                        }
                    }
                }
                InteropLibrary functionCall = null;
                {
                    com.oracle.truffle.api.nodes.EncapsulatingNodeReference encapsulating = com.oracle.truffle.api.nodes.EncapsulatingNodeReference.getCurrent();
                    Node prev = encapsulating.set(this);
                    try {
                        functionCall = INTEROP_LIBRARY_.getUncached();
                        if (OQLSequenceGlobals.Contains.Execute.isExecutable(functionCall, arguments)) {
                            // Switching to the uncached path drops the list and swaps bit 0b1 for
                            // 0b10, because the mask 0xfffffffe clears only bit 0. For example,
                            // 0b101 becomes 0b110.
                            this.executeWithFunction0_cache = null;
                            state = (state & 0xfffffffe /* remove-active executeWithFunction(Contains, Object[], InteropLibrary) */) | 0b10 /* add-active executeWithFunction(Contains, Object[], InteropLibrary) */;
                            ContainsGen.InteropLibraryExports.Cached.this.state_0_ = state;
                            return OQLSequenceGlobals.Contains.Execute.executeWithFunction(receiver, arguments, functionCall);
                        }
                    } finally {
                        encapsulating.set(prev);
                    }
                }
                // Reached when no function path applies; argument 1 must unwrap to a string for
                // the expression path.
                if (Args.tryUnwrapString(arguments, 1) != null) {
                    TruffleObject callback = (OQLSequenceGlobals.Contains.Execute.compileString(OQLSequenceGlobals.Contains.Execute.tryAsStringExpression(arguments)));
                    Objects.requireNonNull(callback, "Specialization 'executeWithExpression(Contains, Object[], TruffleObject, InteropLibrary)' cache 'callback' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    // The fence makes the callback's writes visible before its reference is
                    // published, so lock-free readers in execute never see a half-built value; the
                    // same holds for the library below.
                    VarHandle.storeStoreFence();
                    this.executeWithExpression_callback_ = callback;
                    InteropLibrary expressionCall = ((InteropLibrary) this.insert((INTEROP_LIBRARY_.create(callback))));
                    Objects.requireNonNull(expressionCall, "Specialization 'executeWithExpression(Contains, Object[], TruffleObject, InteropLibrary)' cache 'call' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    VarHandle.storeStoreFence();
                    this.executeWithExpression_call_ = expressionCall;
                    state |= 0b100 /* add-active executeWithExpression(Contains, Object[], TruffleObject, InteropLibrary) */;
                    ContainsGen.InteropLibraryExports.Cached.this.state_0_ = state;
                    return OQLSequenceGlobals.Contains.Execute.executeWithExpression(receiver, arguments, callback, expressionCall);
                }
                // Neither a callable argument nor a string expression was found, so the exception
                // carries the receiver and arguments for the caller to report.
                throw new UnsupportedSpecializationException(this, new Node[]{null,
                        null}, receiver, arguments);
            }

            @Override
            public NodeCost getCost() {
                int state = ContainsGen.InteropLibraryExports.Cached.this.state_0_;
                if (state == 0) {
                    return NodeCost.UNINITIALIZED;
                }
                // state & (state - 1) is 0 only when exactly one bit is set; for example, 0b100 &
                // 0b011 = 0. Bit 0b1 with two list entries still counts as polymorphic.
                if ((state & (state - 1)) == 0 /* is-single-active */ ) {
                    if (this.executeWithFunction0_cache == null || this.executeWithFunction0_cache.next_ == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return OQLSequenceGlobals.Contains.isExecutable(((OQLSequenceGlobals.Contains) receiver));
            }

            /**
             * One link of the per-callback list; it owns an adopted InteropLibrary for one kind of
             * callback argument and adds no cost of its own.
             */
            @GeneratedBy(OQLSequenceGlobals.Contains.class)
            @DenyReplace
            private static final class ExecuteWithFunction0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child ExecuteWithFunction0Data next_;
                @Child InteropLibrary call_;

                ExecuteWithFunction0Data(ExecuteWithFunction0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }
        }

        /**
         * Keeps no state and cannot be adopted. Each call looks up uncached libraries afresh and
         * applies the same order of paths as the cached variant.
         */
        @GeneratedBy(OQLSequenceGlobals.Contains.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof OQLSequenceGlobals.Contains) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof OQLSequenceGlobals.Contains;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object execute(Object receiver_, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                final OQLSequenceGlobals.Contains receiver = (OQLSequenceGlobals.Contains) receiver_;
                // The function path is tried first, using the uncached library of the callback
                // argument for both the check and the call.
                if (OQLSequenceGlobals.Contains.Execute.isExecutable(INTEROP_LIBRARY_.getUncached(OQLSequenceGlobals.Contains.Execute.callArg(arguments)), arguments)) {
                    return OQLSequenceGlobals.Contains.Execute.executeWithFunction(receiver, arguments, INTEROP_LIBRARY_.getUncached(OQLSequenceGlobals.Contains.Execute.callArg(arguments)));
                }
                if ((Args.tryUnwrapString(arguments, 1) != null)) {
                    // The expression path passes Execute.getUncached() and its uncached library
                    // instead of a compiled callback.
                    return OQLSequenceGlobals.Contains.Execute.executeWithExpression(receiver, arguments, OQLSequenceGlobals.Contains.Execute.getUncached(), INTEROP_LIBRARY_.getUncached(OQLSequenceGlobals.Contains.Execute.getUncached()));
                }
                throw new UnsupportedSpecializationException(this, new Node[]{null,
                        null}, receiver, arguments);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return OQLSequenceGlobals.Contains.isExecutable(((OQLSequenceGlobals.Contains) receiver));
            }
        }
    }
}
