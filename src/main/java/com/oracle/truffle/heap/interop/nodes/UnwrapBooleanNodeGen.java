/*
 * Converts any value to a Boolean by trying four paths in order: a direct boolean check, an
 * interop boolean-like check, a path for values that are neither, and a generic fallback. The
 * paths map to bits 0 to 3 of state and share the one library held in interop. The execute method
 * runs the first active path whose guard holds. When none does, it deoptimizes, and
 * executeAndSpecialize tests the guards in the same order, stores the shared library if needed,
 * sets the matching bit and runs the path. Bits are only ever added, so several paths can be
 * active together.
 */
package com.oracle.truffle.heap.interop.nodes;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.lang.invoke.VarHandle;

@GeneratedBy(UnwrapBoolean.class)
public final class UnwrapBooleanNodeGen extends UnwrapBoolean {

    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);
    private static final UnwrapBooleanNodeGen.Uncached UNCACHED = new UnwrapBooleanNodeGen.Uncached();

    /**
     * Bits of the active paths, which are added and never cleared. Compiled code treats each value
     * as a constant and is invalidated when it changes.
     */
    @CompilerDirectives.CompilationFinal private int state;
    /**
     * Shared by getBooleanLike, getNothing and doGeneric, and written only while it is still null.
     */
    @Node.Child private InteropLibrary interop;

    private UnwrapBooleanNodeGen() {
    }

    @Override
    public Boolean execute(Object value) {
        int stateLocal = state;
        if (stateLocal != 0) {
            // Checked first, so a plain boolean never reaches the interop paths.
            if ((stateLocal & 0b1) != 0 /* is-active getBoolean(Object) */ && UnwrapBoolean.isBoolean(value)) {
                return UnwrapBoolean.getBoolean(value);
            }
            if ((stateLocal & 0b10) != 0 /* is-active getBooleanLike(Object, InteropLibrary) */) {
                InteropLibrary interopLibrary_ = interop;
                if (interopLibrary_ != null) {
                    if (UnwrapBoolean.isLikeBoolean(value, interopLibrary_)) {
                        return UnwrapBoolean.getBooleanLike(value, interopLibrary_);
                    }
                }
            }
            // Both earlier guards are negated, so this path runs only for values that neither
            // boolean path accepts.
            if ((stateLocal & 0b100) != 0 /* is-active getNothing(Object, InteropLibrary) */) {
                InteropLibrary interopLibrary1_ = interop;
                if (interopLibrary1_ != null) {
                    if (!UnwrapBoolean.isBoolean(value) && !UnwrapBoolean.isLikeBoolean(value, interopLibrary1_)) {
                        return UnwrapBoolean.getNothing(value, interopLibrary1_);
                    }
                }
            }
            // Runs without a guard whenever its bit is set and the library is present.
            if ((stateLocal & 0b1000) != 0 /* is-active doGeneric(Object, InteropLibrary) */) {
                InteropLibrary interopLibrary2_ = interop;
                if (interopLibrary2_ != null) {
                    return UnwrapBoolean.doGeneric(value, interopLibrary2_);
                }
            }
        }
        // Nothing matched, so compiled code is left before state or the library field changes.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(value);
    }

    private Boolean executeAndSpecialize(Object value) {
        int stateLocal = state;
        if (UnwrapBoolean.isBoolean(value)) {
            stateLocal |= 0b1 /* add-active getBoolean(Object) */;
            state = stateLocal;
            return UnwrapBoolean.getBoolean(value);
        }
        // Reuses the stored library if there is one. Otherwise it creates a dispatched library
        // that caches up to 3 receiver kinds and adopts it with insert.
        InteropLibrary interopLibrary_ = this.interop;
        InteropLibrary interopLibrary__;
        if (interopLibrary_ != null) {
            interopLibrary__ = interopLibrary_;
        } else {
            interopLibrary__ = (InteropLibrary) this.insert((InteropLibrary) INTEROP_LIBRARY.createDispatched(3));
            if (interopLibrary__ == null) {
                // A null library could not be told apart from the unset field, so it is rejected.
                throw new IllegalStateException("Specialization 'getBooleanLike(Object, InteropLibrary)' contains a shared cache with name 'interop' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
            }
        }
        if (UnwrapBoolean.isLikeBoolean(value, interopLibrary__)) {
            // The library is stored only when this path is chosen and the field is still empty, so
            // an earlier library stays in use. The fence publishes its construction before the
            // field write.
            if (interop == null) {
                VarHandle.storeStoreFence();
                this.interop = interopLibrary__;
            }
            // The bit is added to the existing bits: 0b0001 becomes 0b0011 once a boolean-like
            // value arrives.
            stateLocal |= 0b10 /* add-active getBooleanLike(Object, InteropLibrary) */;
            state = stateLocal;
            return UnwrapBoolean.getBooleanLike(value, interopLibrary__);
        }
        InteropLibrary interopLibrary1_;
        // Both negated guards are evaluated again here; when they hold, getNothing is chosen with
        // the same lazy library lookup.
        if (!UnwrapBoolean.isBoolean(value)) {
            InteropLibrary interop1 = this.interop;
            if (interop1 != null) {
                interopLibrary1_ = interop1;
            } else {
                interopLibrary1_ = (InteropLibrary) this.insert((InteropLibrary) INTEROP_LIBRARY.createDispatched(3));
                if (interopLibrary1_ == null) {
                    throw new IllegalStateException("Specialization 'getNothing(Object, InteropLibrary)' contains a shared cache with name 'interop' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
            }
            if (!UnwrapBoolean.isLikeBoolean(value, interopLibrary1_)) {
                if (interop == null) {
                    VarHandle.storeStoreFence();
                    this.interop = interopLibrary1_;
                }
                stateLocal |= 0b100 /* add-active getNothing(Object, InteropLibrary) */;
                state = stateLocal;
                return UnwrapBoolean.getNothing(value, interopLibrary1_);
            }
        }
        // Reached only when neither the getBooleanLike guard nor the getNothing guard held.
        InteropLibrary interopLibrary2_;
        interopLibrary2_ = this.interop;
        if (interopLibrary2_ != null) {
        } else {
            interopLibrary2_ = (InteropLibrary) this.insert((InteropLibrary) INTEROP_LIBRARY.createDispatched(3));
            if (interopLibrary2_ == null) {
                throw new IllegalStateException("Specialization 'doGeneric(Object, InteropLibrary)' contains a shared cache with name 'interop' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
            }
        }
        if (interop == null) {
            VarHandle.storeStoreFence();
            this.interop = interopLibrary2_;
        }
        // The bit is added beside the existing ones rather than replacing them.
        stateLocal |= 0b1000 /* add-active doGeneric(Object, InteropLibrary) */;
        state = stateLocal;
        return UnwrapBoolean.doGeneric(value, interopLibrary2_);
    }

    @Override
    public NodeCost getCost() {
        int stateLocal = state;
        if (stateLocal == 0) {
            return NodeCost.UNINITIALIZED;
        }
        // A single set bit means monomorphic: 0b0100 & 0b0011 = 0. By contrast, 0b0101 & 0b0100 =
        // 0b0100 gives POLYMORPHIC.
        if ((stateLocal & (stateLocal - 0b1)) == 0 /* is-single-active */) {
            return NodeCost.MONOMORPHIC;
        }
        return NodeCost.POLYMORPHIC;
    }

    @NeverDefault
    public static UnwrapBoolean create() {
        return new UnwrapBooleanNodeGen();
    }

    @NeverDefault
    public static UnwrapBoolean getUncached() {
        return UNCACHED;
    }

    @GeneratedBy(UnwrapBoolean.class)
    @DenyReplace
    private static final class Uncached extends UnwrapBoolean {

        @Override
        @CompilerDirectives.TruffleBoundary
        public Boolean execute(Object value) {
            // Uses the same guard order as the cached execute, but each interop call goes through
            // the uncached library and nothing is kept between calls.
            if (UnwrapBoolean.isBoolean(value)) {
                return UnwrapBoolean.getBoolean(value);
            }
            if (UnwrapBoolean.isLikeBoolean(value, INTEROP_LIBRARY.getUncached())) {
                return UnwrapBoolean.getBooleanLike(value, INTEROP_LIBRARY.getUncached());
            }
            if (!UnwrapBoolean.isBoolean(value) && !UnwrapBoolean.isLikeBoolean(value, INTEROP_LIBRARY.getUncached())) {
                return UnwrapBoolean.getNothing(value, INTEROP_LIBRARY.getUncached());
            }
            return UnwrapBoolean.doGeneric(value, INTEROP_LIBRARY.getUncached());
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.MEGAMORPHIC;
        }

        @Override
        public boolean isAdoptable() {
            // The shared instance never joins a node tree.
            return false;
        }

    }
}
