package com.oracle.truffle.heap.interop;

/**
 * Sorts the plain values that the language hands out as they are.
 */
public final class Types {

    private Types() {
    }

    public static boolean isPrimitiveValue(Object value) {
        return value instanceof Boolean || value instanceof Character || value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long ||
                        value instanceof Float || value instanceof Double || value instanceof String;
    }
}
