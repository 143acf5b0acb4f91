/*
 * Wraps two name lists, properties and methods, as one read-only interop array, so a guest
 * language sees every member name as an element. The build method turns a null list into an empty
 * one, and the properties and methods helpers each fill one side only. contains, hasProperty and
 * hasMethod answer lookups on the host side. readArrayElement lists the properties first, then the
 * methods.
 */
package com.oracle.truffle.heap.interop;

import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

import java.util.Arrays;

/**
 * The names of the members of an object: properties to read and methods to invoke.
 */
@ExportLibrary(InteropLibrary.class)
public final class MemberDescriptor implements TruffleObject {

    /**
     * dimensions = 1 makes the array elements compilation-final as well as the reference, so
     * neither array may be changed after construction.
     */
    @CompilationFinal(dimensions = 1) private final String[] properties;
    @CompilationFinal(dimensions = 1) private final String[] methods;

    private MemberDescriptor(String[] properties, String[] methods) {
        this.properties = properties;
        this.methods = methods;
    }

    public static MemberDescriptor build(String[] properties, String[] methods) {
        // Null becomes an empty array, so later code can read lengths without null checks. A
        // non-null array is kept as passed.
        return new MemberDescriptor(properties == null ? new String[0] : properties, methods == null ? new String[0] : methods);
    }

    public static MemberDescriptor properties(String... properties) {
        return build(properties, null);
    }

    public static MemberDescriptor methods(String... methods) {
        return build(null, methods);
    }

    @TruffleBoundary
    public boolean contains(String member) {
        // A name listed as both a property and a method still gives one true. An unknown name
        // gives false.
        return hasProperty(member) || hasMethod(member);
    }

    @TruffleBoundary
    public boolean hasProperty(String member) {
        // Linear scan through a list view of the array, with no sorting or hashing. This keeps the
        // call behind a TruffleBoundary.
        return Arrays.asList(properties).contains(member);
    }

    @TruffleBoundary
    public boolean hasMethod(String member) {
        return Arrays.asList(methods).contains(member);
    }

    @ExportMessage
    static boolean hasArrayElements(@SuppressWarnings("unused") MemberDescriptor descriptor) {
        return true;
    }

    @ExportMessage
    static boolean isArrayElementReadable(MemberDescriptor descriptor, long index) {
        // Bounds come from the combined size, so indices of both lists count as readable.
        return index >= 0 && index < getArraySize(descriptor);
    }

    @ExportMessage
    static long getArraySize(MemberDescriptor descriptor) {
        // Duplicate names are not merged. Each listed name counts once per occurrence.
        return descriptor.properties.length + descriptor.methods.length;
    }

    @ExportMessage
    static Object readArrayElement(MemberDescriptor descriptor, long index) throws InvalidArrayIndexException {
        if (!isArrayElementReadable(descriptor, index)) {
            throw InvalidArrayIndexException.create(index);
        }
        int i = (int) index;
        // The cast is within range because the index was checked against the combined size.
        // Example: properties {"a","b"} and methods {"c"} give size 3, and index 2 falls past the
        // two properties to methods[2 - 2], which is "c".
        return i < descriptor.properties.length ? descriptor.properties[i] : descriptor.methods[i - descriptor.properties.length];
    }
}
