/*
 * Resolves the argument at position idx of an argument array into a heap JavaClass. It chooses
 * among three paths: a missing-argument path, a direct JavaClass path and a generic interop path.
 * The execute method tries each path whose bit in state is set; if none fits, it leaves compiled
 * code and calls executeAndSpecialize, which picks a path, records it and runs it. Bits 0, 1 and 2
 * stand for doMissing, doJavaClass and doGeneric, and each later path clears the earlier bits. The
 * Uncached subclass always takes the generic path.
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

import org.graalvm.visualvm.lib.jfluid.heap.Heap;
import org.graalvm.visualvm.lib.jfluid.heap.JavaClass;

@GeneratedBy(ArgJavaClassOptional.class)
public final class ArgJavaClassOptionalNodeGen extends ArgJavaClassOptional {

    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);
    private static final ArgJavaClassOptionalNodeGen.Uncached UNCACHED = new ArgJavaClassOptionalNodeGen.Uncached();

    /**
     * Bit set of active paths; zero means no call has specialized the node yet. Compiled code
     * treats it as a constant and is invalidated when it changes.
     */
    @CompilerDirectives.CompilationFinal private int state;
    /**
     * Set once by executeAndSpecialize and read only while bit 2 is set.
     */
    @Node.Child private InteropLibrary genericInterop;

    private ArgJavaClassOptionalNodeGen() {
    }

    @Override
    public JavaClass execute(Object[] args, int idx, Heap heap) throws UnsupportedTypeException {
        int stateLocal = state;
        if (stateLocal != 0) {
            if ((stateLocal & 0b1) != 0 /* is-active doMissing(Object[], int, Heap) */ && Args.isMissing(args, idx)) {
                return ArgJavaClassOptional.doMissing(args, idx, heap);
            }
            if ((stateLocal & 0b10) != 0 /* is-active doJavaClass(Object[], int, Heap) */ && ArgJavaClassOptional.isJavaClass(args, idx)) {
                return ArgJavaClassOptional.doJavaClass(args, idx, heap);
            }
            if ((stateLocal & 0b100) != 0 /* is-active doGeneric(Object[], int, Heap, InteropLibrary) */) {
                InteropLibrary interopLibrary_ = genericInterop;
                // If the library is not yet visible, control falls through to specialization.
                if (interopLibrary_ != null) {
                    return ArgJavaClassOptional.doGeneric(args, idx, heap, interopLibrary_);
                }
            }
        }
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(args, idx, heap);
    }

    private JavaClass executeAndSpecialize(Object[] args, int idx, Heap heap) throws UnsupportedTypeException {
        int stateLocal = state;
        // doMissing is added only while neither other path is active; after that, a missing
        // argument goes to the later paths.
        if ((stateLocal & 0b110) == 0 /* only-active doMissing(Object[], int, Heap) */ && Args.isMissing(args, idx)) {
            stateLocal |= 0b1 /* add-active doMissing(Object[], int, Heap) */;
            state = stateLocal;
            return ArgJavaClassOptional.doMissing(args, idx, heap);
        }
        if ((stateLocal & 0b100) == 0 /* only-active doJavaClass(Object[], int, Heap) */ && ArgJavaClassOptional.isJavaClass(args, idx)) {
            // Clearing bit 0 makes doJavaClass replace doMissing: 0b001 becomes (0b001 & ~1) |
            // 0b010 = 0b010.
            stateLocal = (stateLocal & 0xfffffffe /* remove-inactive doMissing(Object[], int, Heap) */) | 0b10 /* add-active doJavaClass(Object[], int, Heap) */;
            state = stateLocal;
            return ArgJavaClassOptional.doJavaClass(args, idx, heap);
        }
        // The dispatched library caches up to 3 receiver kinds, and insert adopts it as a child of
        // this node.
        InteropLibrary interopLibrary__ = (InteropLibrary) this.insert((InteropLibrary) INTEROP_LIBRARY.createDispatched(3));
        Objects.requireNonNull(interopLibrary__, "Specialization 'doGeneric(Object[], int, Heap, InteropLibrary)' cache 'interop' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
        // The fence orders the library's construction before its field write, and both come before
        // the state write, so a reader that sees bit 2 finds the library.
        VarHandle.storeStoreFence();
        genericInterop = interopLibrary__;
        // Only bit 2 is kept: 0b010 becomes (0b010 & ~3) | 0b100 = 0b100, and no other path is
        // tried after that.
        stateLocal = (stateLocal & 0xfffffffc /* remove-inactive doMissing(Object[], int, Heap) && doJavaClass(Object[], int, Heap) */) | 0b100 /* add-active doGeneric(Object[], int, Heap, InteropLibrary) */;
        state = stateLocal;
        return ArgJavaClassOptional.doGeneric(args, idx, heap, interopLibrary__);
    }

    @Override
    public NodeCost getCost() {
        int stateLocal = state;
        if (stateLocal == 0) {
            return NodeCost.UNINITIALIZED;
        }
        // Clearing the lowest set bit leaves zero only when a single bit is set, for example 0b100
        // & 0b011 = 0.
        if ((stateLocal & (stateLocal - 0b1)) == 0 /* is-single-active */) {
            return NodeCost.MONOMORPHIC;
        }
        return NodeCost.POLYMORPHIC;
    }

    @NeverDefault
    public static ArgJavaClassOptional create() {
        return new ArgJavaClassOptionalNodeGen();
    }

    @NeverDefault
    public static ArgJavaClassOptional getUncached() {
        return UNCACHED;
    }

    @GeneratedBy(ArgJavaClassOptional.class)
    @DenyReplace
    private static final class Uncached extends ArgJavaClassOptional {

        @Override
        @CompilerDirectives.TruffleBoundary
        public JavaClass execute(Object[] args, int idx, Heap heap) throws UnsupportedTypeException {
            // Each call uses the uncached interop library, and the boundary keeps the call out of
            // compiled code.
            return ArgJavaClassOptional.doGeneric(args, idx, heap, INTEROP_LIBRARY.getUncached());
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.MEGAMORPHIC;
        }

        @Override
        public boolean isAdoptable() {
            // The shared instance is never inserted into a node tree.
            return false;
        }

    }
}
