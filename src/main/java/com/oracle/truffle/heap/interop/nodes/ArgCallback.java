package com.oracle.truffle.heap.interop.nodes;

import com.oracle.truffle.api.dsl.GenerateUncached;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.heap.HeapLanguage;
import com.oracle.truffle.heap.interop.Args;

/**
 * A callback argument: an executable, or a string expression over {@code it},
 * {@code index} and {@code array} in the script language.
 */
@GenerateUncached
public abstract class ArgCallback extends Node {

    public abstract Object execute(Object[] args, int idx) throws UnsupportedTypeException;

    @Specialization
    public static Object doGeneric(Object[] args, int idx, @CachedLibrary(limit = "3") InteropLibrary interop) throws UnsupportedTypeException {
        return toCallback(args, idx, interop, "it", "index", "array");
    }

    /**
     * Argument {@code idx} as a callback: an executable as it is, a string expression over the
     * given names compiled into one.
     */
    public static Object toCallback(Object[] args, int idx, InteropLibrary interop, String... names) throws UnsupportedTypeException {
        if (idx < args.length && interop.isExecutable(args[idx])) {
            return args[idx];
        }
        String expression = Args.tryUnwrapString(args, idx);
        if (expression == null) {
            throw UnsupportedTypeException.create(args, "Argument " + idx + " must be a function or a string expression");
        }
        return HeapLanguage.compileExpression(expression, names);
    }
}
