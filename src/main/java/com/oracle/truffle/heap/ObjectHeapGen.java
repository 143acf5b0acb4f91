/*
 * Exposes ObjectHeap to Truffle's InteropLibrary by registering an export with two
 * implementations. The uncached one works out each message by comparing the member name on every
 * call. The cached one is a node that records in a bit set which branches have run and keeps
 * per-node state for them. Simple queries such as hasMembers, getMembers and isExecutable forward
 * straight to ObjectHeap, while invokeMember picks an ObjectHeap.InvokeMember handler by member
 * name and execute runs ObjectHeap.Execute with a replay call target. In the cached node, each
 * fast path tests state bits and otherwise invalidates compiled code and calls a matching
 * specialize method, which sets the bit and then dispatches.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.DirectCallNode;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.heap.interop.nodes.ArgBooleanOptional;
import com.oracle.truffle.heap.interop.nodes.ArgBooleanOptionalNodeGen;
import com.oracle.truffle.heap.interop.nodes.ArgCallback;
import com.oracle.truffle.heap.interop.nodes.ArgCallbackNodeGen;
import com.oracle.truffle.heap.interop.nodes.ArgJavaClassOptional;
import com.oracle.truffle.heap.interop.nodes.ArgJavaClassOptionalNodeGen;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(ObjectHeap.class)
final class ObjectHeapGen {

    /**
     * Resolved once when the class loads and used only inside the accepts assertions, to check
     * that an ObjectHeap receiver reports no dynamic dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private ObjectHeapGen() {
    }

    static {
        // Registering pairs ObjectHeap with InteropLibraryExports, so library lookups for an
        // ObjectHeap receiver can obtain the Uncached and Cached implementations below.
        LibraryExport.register(ObjectHeap.class, new InteropLibraryExports());
    }

    @GeneratedBy(ObjectHeap.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, ObjectHeap.class, false, false, 0);
        }

        /**
         * Builds a new Uncached on every call; the assertion only runs when Java assertions are
         * enabled, so a wrong receiver is otherwise caught later by the casts.
         */
        @Override
        protected InteropLibrary createUncached(Object receiver_) {
            assert receiver_ instanceof ObjectHeap;
            InteropLibrary uncached_ = new Uncached();
            return uncached_;
        }

        /**
         * Each call returns a fresh Cached node with empty state, so every call site learns its
         * own branches independently.
         */
        @Override
        protected InteropLibrary createCached(Object receiver_) {
            assert receiver_ instanceof ObjectHeap;
            return new Cached();
        }

        /**
         * Stateless implementation: nothing is remembered between calls, so every message repeats
         * its full dispatch and builds any helper objects anew.
         */
        @GeneratedBy(ObjectHeap.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            /**
             * Forwards to ObjectHeap's static hasMembers after the receiver check; the cast is
             * safe only because accepts tests for an ObjectHeap receiver.
             */
            @Override
            @TruffleBoundary
            public boolean hasMembers(java.lang.Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectHeap.hasMembers((ObjectHeap) receiver_);
            }

            @TruffleBoundary
            public boolean isMemberInvocable(Object receiver_, String member) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectHeap.isMemberInvocable((ObjectHeap) receiver_, member);
            }

            /**
             * Tries the nine known names in a fixed order and sends anything else to doUnknown. A
             * null member also ends in doUnknown, because each test calls equals on the constant
             * string.
             */
            @Override
            @TruffleBoundary
            public Object invokeMember(java.lang.Object receiver_, java.lang.String member_, java.lang.Object... arguments) throws UnsupportedMessageException, ArityException, UnsupportedTypeException, UnknownIdentifierException {

                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                ObjectHeap receiver__ = (ObjectHeap) receiver_;
                if ("forEachClass".equals(member_)) {
                    return ObjectHeap.InvokeMember.doForEachClass(receiver__, member_, arguments);
                } else if ("forEachObject".equals(member_)) {
                    // With no cache, forEachObject gets a new call node from makeForEach on every
                    // call, plus the shared uncached argument-conversion nodes.
                    return ObjectHeap.InvokeMember.doForEachObject(receiver__, member_, arguments, ObjectHeap.InvokeMember.makeForEach(), ArgCallbackNodeGen.getUncached(),
                                    ArgJavaClassOptionalNodeGen.getUncached(), ArgBooleanOptionalNodeGen.getUncached());
                } else if ("findClass".equals(member_)) {
                    return ObjectHeap.InvokeMember.doFindClass(receiver__, member_, arguments);
                } else if ("findObject".equals(member_)) {
                    return ObjectHeap.InvokeMember.doFindObject(receiver__, member_, arguments);
                } else if ("classes".equals(member_)) {
                    return ObjectHeap.InvokeMember.doClasses(receiver__, member_, arguments);
                } else if ("objects".equals(member_)) {
                    return ObjectHeap.InvokeMember.doObjects(receiver__, member_, arguments);
                } else if ("finalizables".equals(member_)) {
                    return ObjectHeap.InvokeMember.doFinalizables(receiver__, member_, arguments);
                } else if ("livepaths".equals(member_)) {
                    return ObjectHeap.InvokeMember.doLivepaths(receiver__, member_, arguments);
                } else if ("roots".equals(member_)) {
                    return ObjectHeap.InvokeMember.doRoots(receiver__, member_, arguments);
                } else {
                    return ObjectHeap.InvokeMember.doUnknown(receiver__, member_, arguments);
                }
            }

            @Override
            @TruffleBoundary
            public Object getMembers(Object receiver_, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectHeap.getMembers((ObjectHeap) receiver_, includeInternal);
            }

            @Override
            @TruffleBoundary
            public boolean isExecutable(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ObjectHeap) receiver_).isExecutable();
            }

            /**
             * Passes the receiver twice, as the receiver and as the remembered receiver, and
             * builds a new replay call target on every call, because this class keeps nothing
             * between calls.
             */
            @Override
            @TruffleBoundary
            public Object execute(Object receiver_, java.lang.Object... arguments) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                ObjectHeap receiver__ = (ObjectHeap) receiver_;
                return ObjectHeap.Execute.doDefault(receiver__, arguments, receiver__, ObjectHeap.Execute.createReplay(receiver__));
            }

            /**
             * Returning false keeps this instance from being adopted into a node tree, so one
             * instance can serve callers without a parent.
             */
            public boolean isAdoptable() {
                return false;
            }

            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            /**
             * Accepts any instance of ObjectHeap, subclasses included; the assertion fails only
             * for an ObjectHeap whose dynamic dispatch returns a non-null target.
             */
            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver_) {
                assert (!(receiver_ instanceof ObjectHeap) ||
                                ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).
                                                dispatch(receiver_) == null) : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof ObjectHeap;
            }
        }

        /**
         * Per-call-site node: it grows its dispatch only for the member names and receivers it has
         * actually seen, so compiled code holds just those branches.
         */
        @GeneratedBy(ObjectHeap.class)
        private static final class Cached extends InteropLibrary {

            /**
             * Gives atomic getVolatile and compareAndSet access to the execute_default_cache
             * field; the name string must match that field exactly, or creating the updater fails
             * when the class initializes.
             */
            static final InlineSupport.ReferenceField<ObjectHeapGen.InteropLibraryExports.Cached.ExecuteDefaultData> EXECUTE_DEFAULT_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(),
                            "execute_default_cache", ObjectHeapGen.InteropLibraryExports.Cached.ExecuteDefaultData.class);

            /**
             * Bits 0x1 through 0x200 mark the invokeMember branches in dispatch order
             * (forEachClass, forEachObject, findClass, findObject, classes, objects, finalizables,
             * livepaths, roots, unknown); 0x400 marks cached-replay execute and 0x800 marks
             * uncached-replay execute. Bits are only ever added.
             */
            @CompilationFinal private int state_0_;
            /**
             * Null until the first forEachObject call; afterwards it holds the child nodes that
             * this branch reuses on every call.
             */
            @Child private ObjectHeapGen.InteropLibraryExports.Cached.InvokeMemberForEachObjectData invokeMember_forEachObject_cache;
            /**
             * Head of a short list of receiver-to-replay entries. Writers go through the updater
             * so concurrent specializations do not lose entries.
             */
            @CompilationFinal @InlineSupport.UnsafeAccessedField private ObjectHeapGen.InteropLibraryExports.Cached.ExecuteDefaultData execute_default_cache;

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver_) {
                assert (!(receiver_ instanceof ObjectHeap) ||
                                ((DynamicDispatchLibrary) DYNAMIC_DISPATCH_LIBRARY_.getUncached()).
                                                dispatch(receiver_) == null) : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof ObjectHeap;
            }

            /**
             * assertAdopted checks, when assertions are on, that this cached node sits in a node
             * tree before it is used.
             */
            @Override
            public boolean hasMembers(java.lang.Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return ObjectHeap.hasMembers((ObjectHeap) receiver_);
            }

            @Override
            public boolean isMemberInvocable(Object receiver_, String member) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return ObjectHeap.isMemberInvocable((ObjectHeap) receiver_, member);
            }

            @Override
            public Object invokeMember(java.lang.Object receiver_, java.lang.String member_, java.lang.Object... arguments) throws UnsupportedMessageException, ArityException, UnknownIdentifierException,
                            UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                ObjectHeap receiver__ = (ObjectHeap) receiver_;
                // Reads the state once into a local, so all the bit tests below see one consistent
                // value even if another thread specializes meanwhile.
                int state_0_ = this.state_0_;
                // 0x3ff covers the ten invokeMember bits; if none is set yet, every call goes
                // straight to specialization.
                if ((state_0_ & 0x3ff) != 0) {
                    if ((state_0_ & 0x1/* is-state_0 doForEachClass(ObjectHeap, String, Object[]) */) != 0 && "forEachClass".equals(member_)) {
                        return ObjectHeap.InvokeMember.doForEachClass(receiver__, member_, arguments);
                    }
                    // The bit alone is not enough: the cache field is read and null-checked before
                    // its child nodes are used.
                    if ((state_0_ & 0x2/* is-state_0 doForEachObject(ObjectHeap, String, Object[], DirectCallNode, ArgCallback, ArgJavaClassOptional, ArgBooleanOptional) */) != 0) {
                        ObjectHeapGen.InteropLibraryExports.Cached.InvokeMemberForEachObjectData s1_ = invokeMember_forEachObject_cache;
                        if (s1_ != null && "forEachObject".equals(member_)) {
                            return ObjectHeap.InvokeMember.doForEachObject(receiver__, member_, arguments, s1_.node_, s1_.callbackArg_, s1_.classArg_, s1_.subclassArg_);
                        }
                    }
                    if ((state_0_ & 0x4/* is-state_0 doFindClass(ObjectHeap, String, Object[]) */) != 0 && "findClass".equals(member_)) {
                        return ObjectHeap.InvokeMember.doFindClass(receiver__, member_, arguments);
                    }
                    if ((state_0_ & 0x8/* is-state_0 doFindObject(ObjectHeap, String, Object[]) */) != 0 && "findObject".equals(member_)) {
                        return ObjectHeap.InvokeMember.doFindObject(receiver__, member_, arguments);
                    }
                    if ((state_0_ & 0x10/* is-state_0 doClasses(ObjectHeap, String, Object[]) */) != 0 && "classes".equals(member_)) {
                        return ObjectHeap.InvokeMember.doClasses(receiver__, member_, arguments);
                    }
                    if ((state_0_ & 0x20/* is-state_0 doObjects(ObjectHeap, String, Object[]) */) != 0 && "objects".equals(member_)) {
                        return ObjectHeap.InvokeMember.doObjects(receiver__, member_, arguments);
                    }
                    if ((state_0_ & 0x40/* is-state_0 doFinalizables(ObjectHeap, String, Object[]) */) != 0 && "finalizables".equals(member_)) {
                        return ObjectHeap.InvokeMember.doFinalizables(receiver__, member_, arguments);
                    }
                    if ((state_0_ & 0x80/* is-state_0 doLivepaths(ObjectHeap, String, Object[]) */) != 0 && "livepaths".equals(member_)) {
                        return ObjectHeap.InvokeMember.doLivepaths(receiver__, member_, arguments);
                    }
                    if ((state_0_ & 0x100/* is-state_0 doRoots(ObjectHeap, String, Object[]) */) != 0 && "roots".equals(member_)) {
                        return ObjectHeap.InvokeMember.doRoots(receiver__, member_, arguments);
                    }
                    // A known name whose bit is still clear falls through to this test. It reaches
                    // doUnknown only if isMemberInvocable returns false for it; otherwise it goes
                    // on to specialization below.
                    if ((state_0_ & 0x200/* is-state_0 doUnknown(ObjectHeap, String, Object[]) */) != 0 && !ObjectHeap.isMemberInvocable(receiver__, member_)) {
                        return ObjectHeap.InvokeMember.doUnknown(receiver__, member_, arguments);
                    }
                }
                // Throws away compiled code that assumed the old state, because the specialize
                // call below changes a CompilationFinal field.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return invokeMemberAndSpecialize(receiver__, member_, arguments);
            }

            /**
             * Matches the name in the same order as the fast path, adds that branch's bit and then
             * calls the handler. For example, a first call with "classes" sets 0x10, and a later
             * "roots" call makes the state 0x110.
             */
            private Object invokeMemberAndSpecialize(ObjectHeap receiver, String memberArg0, Object[] arguments) throws UnsupportedMessageException, ArityException, UnsupportedTypeException, UnknownIdentifierException {
                int state_0_ = this.state_0_;
                if ("forEachClass".equals(memberArg0)) {
                    this.state_0_ = state_0_ = state_0_ | 0x1/* is-state_0 doForEachClass(ObjectHeap, String, Object[]) */;
                    return ObjectHeap.InvokeMember.doForEachClass(receiver, memberArg0, arguments);
                } else if ("forEachObject".equals(memberArg0)) {
                    ObjectHeapGen.InteropLibraryExports.Cached.InvokeMemberForEachObjectData s1_ = null;
                    // insert adopts the new data node as a child of this node, and each child
                    // created below is adopted under the data node in turn.
                    s1_ = this.insert(new ObjectHeapGen.InteropLibraryExports.Cached.InvokeMemberForEachObjectData());
                    s1_.node_ = s1_.insert(ObjectHeap.InvokeMember.makeForEach());
                    ArgCallback callbackArg__ = s1_.insert(ArgCallbackNodeGen.create());
                    // A null from the node factory throws NullPointerException with this message,
                    // before any cache field or state bit is written.
                    Objects.requireNonNull(callbackArg__, "Specialization 'doForEachObject(ObjectHeap, String, Object[], DirectCallNode, ArgCallback, ArgJavaClassOptional, ArgBooleanOptional)' cache 'callbackArg' returned a 'null' default value. " +
                                    "The cache initializer must never return a default value for this cache. " +
                                    "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    s1_.callbackArg_ = callbackArg__;
                    ArgJavaClassOptional classArg__ = s1_.insert(ArgJavaClassOptionalNodeGen.create());
                    Objects.requireNonNull(classArg__, "Specialization 'doForEachObject(ObjectHeap, String, Object[], DirectCallNode, ArgCallback, ArgJavaClassOptional, ArgBooleanOptional)' cache 'classArg' returned a 'null' default value. " +
                                    "The cache initializer must never return a default value for this cache. " +
                                    "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    s1_.classArg_ = classArg__;
                    ArgBooleanOptional subclassArg__ = s1_.insert(ArgBooleanOptionalNodeGen.create());
                    Objects.requireNonNull(subclassArg__, "Specialization 'doForEachObject(ObjectHeap, String, Object[], DirectCallNode, ArgCallback, ArgJavaClassOptional, ArgBooleanOptional)' cache 'subclassArg' returned a 'null' default value. " +
                                    "The cache initializer must never return a default value for this cache. " +
                                    "Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    s1_.subclassArg_ = subclassArg__;
                    // Makes all the child-field writes above visible before the cache reference is
                    // published, so a thread that sees the cache never sees a half-filled data
                    // node.
                    VarHandle.storeStoreFence();
                    // The cache is stored before its bit is set, which keeps the fast path's
                    // order: bit set means cache written.
                    this.invokeMember_forEachObject_cache = s1_;
                    this.state_0_ = state_0_ = state_0_ | 0x2/* is-state_0 doForEachObject(ObjectHeap, String, Object[], DirectCallNode, ArgCallback, ArgJavaClassOptional, ArgBooleanOptional) */;
                    return ObjectHeap.InvokeMember.doForEachObject(receiver, memberArg0, arguments, s1_.node_, s1_.callbackArg_, s1_.classArg_, s1_.subclassArg_);
                } else if ("findClass".equals(memberArg0)) {
                    this.state_0_ = state_0_ = state_0_ | 0x4/* is-state_0 doFindClass(ObjectHeap, String, Object[]) */;
                    return ObjectHeap.InvokeMember.doFindClass(receiver, memberArg0, arguments);
                } else if ("findObject".equals(memberArg0)) {
                    this.state_0_ = state_0_ = state_0_ | 0x8/* is-state_0 doFindObject(ObjectHeap, String, Object[]) */;
                    return ObjectHeap.InvokeMember.doFindObject(receiver, memberArg0, arguments);
                } else if ("classes".equals(memberArg0)) {
                    this.state_0_ = state_0_ = state_0_ | 0x10/* is-state_0 doClasses(ObjectHeap, String, Object[]) */;
                    return ObjectHeap.InvokeMember.doClasses(receiver, memberArg0, arguments);
                } else if ("objects".equals(memberArg0)) {
                    this.state_0_ = state_0_ = state_0_ | 0x20/* is-state_0 doObjects(ObjectHeap, String, Object[]) */;
                    return ObjectHeap.InvokeMember.doObjects(receiver, memberArg0, arguments);
                } else if ("finalizables".equals(memberArg0)) {
                    this.state_0_ = state_0_ = state_0_ | 0x40/* is-state_0 doFinalizables(ObjectHeap, String, Object[]) */;
                    return ObjectHeap.InvokeMember.doFinalizables(receiver, memberArg0, arguments);
                } else if ("livepaths".equals(memberArg0)) {
                    this.state_0_ = state_0_ = state_0_ | 0x80/* is-state_0 doLivepaths(ObjectHeap, String, Object[]) */;
                    return ObjectHeap.InvokeMember.doLivepaths(receiver, memberArg0, arguments);
                } else if ("roots".equals(memberArg0)) {
                    this.state_0_ = state_0_ = state_0_ | 0x100/* is-state_0 doRoots(ObjectHeap, String, Object[]) */;
                    return ObjectHeap.InvokeMember.doRoots(receiver, memberArg0, arguments);
                } else {
                    this.state_0_ = state_0_ = state_0_ | 0x200/* is-state_0 doUnknown(ObjectHeap, String, Object[]) */;
                    return ObjectHeap.InvokeMember.doUnknown(receiver, memberArg0, arguments);
                }
            }

            @Override
            public Object getMembers(Object receiver_, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return ObjectHeap.getMembers((ObjectHeap) receiver_, includeInternal);
            }

            /**
             * Counts only the invokeMember bits: subtracting one and masking clears the lowest set
             * bit. For example, 0x10 gives 0x10 & 0xf = 0, so the node is monomorphic; 0x110 gives
             * 0x110 & 0x10f = 0x100, so it is polymorphic.
             */
            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0x3ff) == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if ((state_0 & (state_0 & 0x3ff) - 1) == 0) {
                        return NodeCost.MONOMORPHIC;
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            @Override
            public boolean isExecutable(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return ((ObjectHeap) receiver_).isExecutable();
            }

            /**
             * The loop over the receiver list can be unrolled for compilation because the list's
             * length is capped at three by executeAndSpecialize.
             */
            @SuppressWarnings("unused")
            @ExplodeLoop
            @Override
            public Object execute(Object receiver_, java.lang.Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                ObjectHeap receiver__ = (ObjectHeap) receiver_;
                int state_0_ = this.state_0_;
                // 0xc00 covers both execute bits; with neither set, the call goes directly to
                // specialization.
                if ((state_0_ & 0xc00) != 0/* is-active doDefault(ObjectHeap, Object[], ObjectHeap, CallTarget) || noCacheReplay(ObjectHeap, Object[]) */) {
                    if ((state_0_ & 0x400/* is-state_0 doDefault(ObjectHeap, Object[], ObjectHeap, CallTarget) */) != 0) {
                        ObjectHeapGen.InteropLibraryExports.Cached.ExecuteDefaultData s0_ = execute_default_cache;
                        while (s0_ != null) {
                            // Receivers are compared by identity, so an equal but distinct
                            // ObjectHeap needs its own entry.
                            if ((receiver__ == (s0_.previousReceiver_))) {
                                return ObjectHeap.Execute.doDefault(receiver__, arguments, s0_.previousReceiver_, s0_.replay_);
                            }
                            s0_ = s0_.next_;
                        }
                    }
                    // Receivers not in the list use uncached replay once the list has filled,
                    // without specializing again.
                    if ((state_0_ & 0x800/* is-state_0 noCacheReplay(ObjectHeap, Object[]) */) != 0) {
                        return ObjectHeap.Execute.noCacheReplay(receiver__, arguments);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(receiver__, arguments);
            }

            /**
             * Looks for the receiver in the list and, if it is absent and fewer than three entries
             * exist, prepends a new entry with a fresh replay target. The compare-and-set fails if
             * another thread changed the head in the meantime, and the loop then rescans the new
             * list.
             */
            private Object executeAndSpecialize(ObjectHeap receiver, Object[] arguments) {
                int state_0_ = this.state_0_;
                ObjectHeapGen.InteropLibraryExports.Cached.ExecuteDefaultData s0_ = null;
                // retries when another thread replaced the cache head in the meantime
                while (true) {
                    // Counts how many entries were passed, so the loop can tell when the list has
                    // reached its limit of three.
                    int count0_ = 0;
                    s0_ = EXECUTE_DEFAULT_CACHE_UPDATER.getVolatile(this);
                    ObjectHeapGen.InteropLibraryExports.Cached.ExecuteDefaultData s0_original = s0_;
                    while (s0_ != null) {
                        if ((receiver == (s0_.previousReceiver_))) {
                            break;
                        }
                        s0_ = s0_.next_;
                        count0_++;
                    }
                    // Stops when the receiver was found or three entries exist. For example, with
                    // entries for A, B and C, receiver D walks all three, leaves s0_ null with
                    // count 3, and falls through to uncached replay.
                    if (s0_ != null || count0_ >= (3)) {
                        break;
                    }
                    // The new entry points at the head that was read, so existing entries stay
                    // reachable and the new one becomes the head.
                    s0_ = new ObjectHeapGen.InteropLibraryExports.Cached.ExecuteDefaultData(s0_original);
                    s0_.previousReceiver_ = receiver;
                    s0_.replay_ = ObjectHeap.Execute.createReplay(receiver);
                    // Sets the cached-replay bit only after the entry is published; the state
                    // write is a plain field store.
                    if (EXECUTE_DEFAULT_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                        state_0_ = state_0_ | 0x400/* is-state_0 doDefault(ObjectHeap, Object[], ObjectHeap, CallTarget) */;
                        this.state_0_ = state_0_;
                        break;
                    }
                }
                // A non-null entry here was either found in the list or just inserted, and either
                // way it already has its replay target.
                if (s0_ != null) {
                    return ObjectHeap.Execute.doDefault(receiver, arguments, s0_.previousReceiver_, s0_.replay_);
                }
                // Reached only when the list holds three entries for other receivers, which makes
                // noCacheReplay the path for any further new receiver.
                this.state_0_ = state_0_ | 0x800/* is-state_0 noCacheReplay(ObjectHeap, Object[]) */;
                return ObjectHeap.Execute.noCacheReplay(receiver, arguments);
            }

            /**
             * A Node, so that the call node and argument nodes it holds can be adopted as its
             * children; it reports cost NONE so that it does not add to the owner's cost.
             */
            @GeneratedBy(ObjectHeap.class)
            @DenyReplace
            private static final class InvokeMemberForEachObjectData extends Node implements DSLSupport.SpecializationDataNode {

                /**
                 * Created once by makeForEach when forEachObject first specializes, and then
                 * passed to every later forEachObject call.
                 */
                @Child DirectCallNode node_;
                /**
                 * Argument-conversion nodes, each made once from its factory and checked to be
                 * non-null before being stored.
                 */
                @Child ArgCallback callbackArg_;
                @Child ArgJavaClassOptional classArg_;
                @Child ArgBooleanOptional subclassArg_;

                InvokeMemberForEachObjectData() {
                }

                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            /**
             * One list entry that pairs a receiver with its replay call target; entries are only
             * prepended, never removed.
             */
            @GeneratedBy(ObjectHeap.class)
            @DenyReplace
            private static final class ExecuteDefaultData implements DSLSupport.SpecializationDataNode {

                /**
                 * Final, so the list's shape is fixed once an entry is published; the receiver and
                 * replay target are set before the compare-and-set makes the entry visible.
                 */
                @CompilationFinal final ObjectHeapGen.InteropLibraryExports.Cached.ExecuteDefaultData next_;
                @CompilationFinal ObjectHeap previousReceiver_;
                @CompilationFinal CallTarget replay_;

                ExecuteDefaultData(ObjectHeapGen.InteropLibraryExports.Cached.ExecuteDefaultData next_) {
                    this.next_ = next_;
                }
            }
        }
    }
}
