/*
 * Resolves an optional argument to a heap class. A missing argument gives java.lang.Object. A
 * class object gives the class it wraps. A string is looked up by name in the given heap.
 * doMissing and doJavaClass cover the first two cases, and doGeneric replaces both and handles
 * strings as well. Any other argument, or a name the heap lookup does not find, becomes an
 * UnsupportedTypeException.
 */
package com.oracle.truffle.heap.interop.nodes;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GenerateUncached;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.heap.ObjectJavaClass;
import com.oracle.truffle.heap.interop.Args;

import org.graalvm.visualvm.lib.jfluid.heap.Heap;
import org.graalvm.visualvm.lib.jfluid.heap.JavaClass;

/**
 * An optional class argument: a class object or a class name; missing means
 * {@code java.lang.Object}.
 */
@GenerateUncached
public abstract class ArgJavaClassOptional extends Node {

    /**
     * heap is the dump that names are resolved against. It is not used when a class object is
     * passed.
     */
    public abstract JavaClass execute(Object[] args, int idx, Heap heap) throws UnsupportedTypeException;

    @Specialization(guards = "isMissing(args, idx)")
    @TruffleBoundary
    public static JavaClass doMissing(@SuppressWarnings("unused") Object[] args, @SuppressWarnings("unused") int idx, Heap heap) {
        return heap.getJavaClassByName("java.lang.Object");
    }

    @Specialization(guards = "isJavaClass(args, idx)")
    public static JavaClass doJavaClass(Object[] args, int idx, @SuppressWarnings("unused") Heap heap) {
        // The guard isJavaClass makes the cast hold.
        return ((ObjectJavaClass) args[idx]).getJavaClass();
    }

    /**
     * Since it replaces both narrower paths, this method repeats their checks in the same order:
     * missing first, then class object, then name.
     */
    @Specialization(replaces = {"doMissing", "doJavaClass"})
    @TruffleBoundary
    public static JavaClass doGeneric(Object[] args, int idx, Heap heap, @SuppressWarnings("unused") @CachedLibrary(limit = "3") InteropLibrary interop) throws UnsupportedTypeException {
        if (Args.isMissing(args, idx)) {
            return doMissing(args, idx, heap);
        }
        if (isJavaClass(args, idx)) {
            return doJavaClass(args, idx, heap);
        }
        String name = Args.tryUnwrapString(args, idx);
        // A null from Args.tryUnwrapString means the argument is neither a class object nor a
        // usable string.
        if (name == null) {
            throw UnsupportedTypeException.create(args, "Argument " + idx + " must be a class or a class name");
        }
        JavaClass clazz = heap.getJavaClassByName(name);
        // A null lookup means the heap has no class by that name, and this is reported as a type
        // error.
        if (clazz == null) {
            throw UnsupportedTypeException.create(args, "Class " + name + " is not in the heap");
        }
        return clazz;
    }

    public static boolean isJavaClass(Object[] args, int idx) {
        // The bounds test keeps an index past the end from throwing. Such an index simply fails
        // the guard.
        return idx < args.length && args[idx] instanceof ObjectJavaClass;
    }

    static boolean isMissing(Object[] args, int idx) {
        return Args.isMissing(args, idx);
    }

}
