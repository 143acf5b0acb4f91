/*
 * Runs the specializations of ArgBooleanOptional using a bit set in state. Bit 0 marks doMissing
 * active and bit 1 marks doGeneric active. execute tries the active paths first. Otherwise it
 * drops to the interpreter, and executeAndSpecialize picks a path and records it. A shared
 * Uncached instance always takes doGeneric with the uncached interop library.
 */
package com.oracle.truffle.heap.interop.nodes;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.heap.interop.Args;

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(ArgBooleanOptional.class)
public final class ArgBooleanOptionalNodeGen extends ArgBooleanOptional {

    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);
    /**
     * Single shared instance returned by getUncached.
     */
    private static final ArgBooleanOptionalNodeGen.Uncached UNCACHED = new ArgBooleanOptionalNodeGen.Uncached();

    /**
     * Zero means no path has been chosen yet. Compiled code treats the value as constant until it
     * is invalidated.
     */
    @CompilerDirectives.CompilationFinal private int state;
    /**
     * Dispatched interop library created on the first doGeneric call and adopted as a child node.
     */
    @Node.Child private InteropLibrary genericInterop;

    private ArgBooleanOptionalNodeGen() {
    }

    @Override
    public boolean execute(Object[] args, int idx, boolean defaultValue) throws UnsupportedTypeException {
        // The field is read once, so every test in this call sees the same state.
        int stateLocal = state;
        if (stateLocal != 0) {
            // doMissing runs only if it is active and the argument really is missing. Any other
            // case falls through.
            if ((stateLocal & 0b1) != 0 /* is-active doMissing(Object[], int, boolean) */ && Args.isMissing(args, idx)) {
                return ArgBooleanOptional.doMissing(args, idx, defaultValue);
            }
            if ((stateLocal & 0b10) != 0 /* is-active doGeneric(Object[], int, boolean, InteropLibrary) */) {
                InteropLibrary interopLibrary_ = genericInterop;
                // If this is null, the library has not been published yet, so the call takes the
                // slow path instead.
                if (interopLibrary_ != null) {
                    return ArgBooleanOptional.doGeneric(args, idx, defaultValue, interopLibrary_);
                }
            }
        }
        // Every fast-path miss ends here. Compiled code is discarded so the state change can be
        // compiled anew.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(args, idx, defaultValue);
    }

    private boolean executeAndSpecialize(Object[] args, int idx, boolean defaultValue) throws UnsupportedTypeException {
        int stateLocal = state;
        // doMissing is added only while doGeneric is inactive. After the switch, missing arguments
        // go through doGeneric's own check.
        if ((stateLocal & 0b10) == 0 /* only-active doMissing(Object[], int, boolean) */ && Args.isMissing(args, idx)) {
            stateLocal |= 0b1 /* add-active doMissing(Object[], int, boolean) */;
            state = stateLocal;
            return ArgBooleanOptional.doMissing(args, idx, defaultValue);
        }
        // insert adopts the new library into this node's tree. The limit of 3 bounds how many
        // receiver types it specializes on.
        InteropLibrary interopLibrary__ = (InteropLibrary) this.insert((InteropLibrary) INTEROP_LIBRARY.createDispatched(3));
        Objects.requireNonNull(interopLibrary__, "Specialization 'doGeneric(Object[], int, boolean, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
        // The fence orders the library's construction before its publication, so a thread that
        // reads a non-null genericInterop sees an initialized object.
        VarHandle.storeStoreFence();
        genericInterop = interopLibrary__;
        // doMissing is cleared and doGeneric is set. Example: a state of 0b1 becomes (0b1 &
        // ...1110) | 0b10, which is 0b10.
        stateLocal = (stateLocal & 0xfffffffe /* remove-inactive doMissing(Object[], int, boolean) */) | 0b10 /* add-active doGeneric(Object[], int, boolean, InteropLibrary) */;
        state = stateLocal;
        return ArgBooleanOptional.doGeneric(args, idx, defaultValue, interopLibrary__);
    }

    @Override
    public NodeCost getCost() {
        int stateLocal = state;
        if (stateLocal == 0) {
            return NodeCost.UNINITIALIZED;
        }
        // Any nonzero state reports one active path, because doGeneric replaces doMissing.
        return NodeCost.MONOMORPHIC;
    }

    @NeverDefault
    public static ArgBooleanOptional create() {
        return new ArgBooleanOptionalNodeGen();
    }

    @NeverDefault
    public static ArgBooleanOptional getUncached() {
        return UNCACHED;
    }

    @GeneratedBy(ArgBooleanOptional.class)
    @DenyReplace
    private static final class Uncached extends ArgBooleanOptional {

        @Override
        @CompilerDirectives.TruffleBoundary
        public boolean execute(Object[] args, int idx, boolean defaultValue) throws UnsupportedTypeException {
            // doGeneric checks for a missing argument itself, so this single path covers both
            // cases.
            return ArgBooleanOptional.doGeneric(args, idx, defaultValue, INTEROP_LIBRARY.getUncached());
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.MEGAMORPHIC;
        }

        @Override
        public boolean isAdoptable() {
            // The shared instance cannot be inserted into any tree, because it serves all callers.
            return false;
        }

    }
}
