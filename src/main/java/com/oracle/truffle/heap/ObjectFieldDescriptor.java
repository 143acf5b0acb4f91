/*
 * Exposes one field of a heap dump class to Truffle interop as a read-only object with two
 * members, name and signature. A single shared static descriptor lists those members, and both
 * getMembers and isMemberReadable answer from it, so they agree with the cases readMember switches
 * on. readMember asks the wrapped field for its name, or takes the field's type name and maps it
 * through signature to a descriptor letter.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.heap.interop.MemberDescriptor;

import org.graalvm.visualvm.lib.jfluid.heap.Field;

/**
 * A field of a class: its {@code name} and its {@code signature}, a JVM type descriptor (only
 * {@code L} for a reference, as a dump does not record the field's class).
 */
@ExportLibrary(InteropLibrary.class)
final class ObjectFieldDescriptor implements TruffleObject {

    /**
     * Shared by every instance; a member counts as readable exactly when it is listed here, so
     * readMember must keep a case for each name.
     */
    private static final MemberDescriptor MEMBERS = MemberDescriptor.properties("name", "signature");

    private final Field field;

    ObjectFieldDescriptor(Field field) {
        this.field = field;
    }

    @ExportMessage
    static boolean hasMembers(@SuppressWarnings("unused") ObjectFieldDescriptor receiver) {
        return true;
    }

    @ExportMessage
    static Object getMembers(@SuppressWarnings("unused") ObjectFieldDescriptor receiver, @SuppressWarnings("unused") boolean includeInternal) {
        return MEMBERS;
    }

    @ExportMessage
    static boolean isMemberReadable(@SuppressWarnings("unused") ObjectFieldDescriptor receiver, String member) {
        return MEMBERS.contains(member);
    }

    @ExportMessage
    @TruffleBoundary
    static Object readMember(ObjectFieldDescriptor receiver, String member) throws UnknownIdentifierException {
        switch (member) {
            case "name":
                return receiver.field.getName();
            case "signature":
                // The type name is reduced to a single descriptor letter, e.g. "int" gives "I" and
                // "long" gives "J".
                return signature(receiver.field.getType().getName());
            default:
                throw UnknownIdentifierException.create(member);
        }
    }

    /**
     * Only the eight primitive type names have their own letters; any other name falls to the
     * default and yields a bare "L", with no class name and no trailing semicolon.
     */
    private static String signature(String type) {
        switch (type) {
            case "boolean":
                return "Z";
            case "char":
                return "C";
            case "byte":
                return "B";
            case "short":
                return "S";
            case "int":
                return "I";
            case "long":
                return "J";
            case "float":
                return "F";
            case "double":
                return "D";
            default:
                return "L";
        }
    }
}
