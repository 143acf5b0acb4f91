/*
 * Runs ArgCallback's single doGeneric path, which turns an argument into a callback. The path is
 * cached behind one state bit. The first call drops to the interpreter, creates and adopts a
 * dispatched interop library, publishes it and sets the bit. Later calls go straight to doGeneric
 * with that library. getUncached gives a shared instance that uses the uncached library and never
 * specializes.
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

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(ArgCallback.class)
public final class ArgCallbackNodeGen extends ArgCallback {

    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);
    private static final ArgCallbackNodeGen.Uncached UNCACHED = new ArgCallbackNodeGen.Uncached();

    /**
     * Bit 0 set means doGeneric is active and genericInterop has been published.
     */
    @CompilerDirectives.CompilationFinal private int state;
    @Node.Child private InteropLibrary genericInterop;

    private ArgCallbackNodeGen() {
    }

    @Override
    public Object execute(Object[] args, int idx) throws UnsupportedTypeException {
        int stateLocal = state;
        // Both the bit and the non-null library are needed before the fast path runs. A set bit
        // alone is not enough.
        if ((stateLocal & 0b1) != 0 /* is-active doGeneric(Object[], int, InteropLibrary) */) {
            InteropLibrary interopLibrary_ = genericInterop;
            if (interopLibrary_ != null) {
                return ArgCallback.doGeneric(args, idx, interopLibrary_);
            }
        }
        // Reached only before the first specialization. The compiled code is invalidated because
        // state is about to change.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(args, idx);
    }

    private Object executeAndSpecialize(Object[] args, int idx) throws UnsupportedTypeException {
        int stateLocal = state;
        // The library is adopted as a child node. The limit of 3 caps the receiver shapes it
        // caches.
        InteropLibrary interopLibrary__ = (InteropLibrary) this.insert((InteropLibrary) INTEROP_LIBRARY.createDispatched(3));
        Objects.requireNonNull(interopLibrary__, "Specialization 'doGeneric(Object[], int, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
        // The store-store fence publishes the library only after it is built. This is why execute
        // reads genericInterop and checks it for null.
        VarHandle.storeStoreFence();
        genericInterop = interopLibrary__;
        // With one specialization the state moves only from 0 to 0b1. Repeated calls to this
        // method leave it at 0b1.
        stateLocal |= 0b1 /* add-active doGeneric(Object[], int, InteropLibrary) */;
        state = stateLocal;
        return ArgCallback.doGeneric(args, idx, interopLibrary__);
    }

    @Override
    public NodeCost getCost() {
        // There is one path, so the cost is either uninitialized or monomorphic.
        return state == 0 ? NodeCost.UNINITIALIZED : NodeCost.MONOMORPHIC;
    }

    @NeverDefault
    public static ArgCallback create() {
        return new ArgCallbackNodeGen();
    }

    @NeverDefault
    public static ArgCallback getUncached() {
        return UNCACHED;
    }

    @GeneratedBy(ArgCallback.class)
    @DenyReplace
    private static final class Uncached extends ArgCallback {

        @Override
        @CompilerDirectives.TruffleBoundary
        public Object execute(Object[] args, int idx) throws UnsupportedTypeException {
            // Runs behind a TruffleBoundary and uses the uncached library, so it is never
            // specialized on a receiver.
            return ArgCallback.doGeneric(args, idx, INTEROP_LIBRARY.getUncached());
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.MEGAMORPHIC;
        }

        @Override
        public boolean isAdoptable() {
            // The shared instance must not be adopted into a tree, since all callers share it.
            return false;
        }

    }
}
