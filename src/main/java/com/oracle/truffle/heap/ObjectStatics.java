/*
 * Makes the static fields of one class in a heap dump readable as members of an interop object.
 * The constructor reads the field names once into a member descriptor, and the exported messages
 * answer membership questions from that descriptor. Values are fetched from the heap class only
 * when a member is read.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.heap.interop.MemberDescriptor;
import com.oracle.truffle.heap.interop.Types;

import java.util.List;

import org.graalvm.visualvm.lib.jfluid.heap.FieldValue;
import org.graalvm.visualvm.lib.jfluid.heap.Instance;
import org.graalvm.visualvm.lib.jfluid.heap.JavaClass;

@ExportLibrary(InteropLibrary.class)
final class ObjectStatics implements TruffleObject {

    /**
     * The heap class whose static field values are looked up on each member read.
     */
    private final JavaClass clazz;
    /**
     * Holds the static field names captured at construction; it answers both getMembers and
     * isMemberReadable.
     */
    private final MemberDescriptor members;

    @TruffleBoundary(allowInlining = true)
    public static TruffleObject create(JavaClass clazz) {
        // A missing class becomes the language's null value, so callers always get a TruffleObject
        // back.
        if (clazz == null) {
            return HeapLanguage.NULL;
        }
        return new ObjectStatics(clazz);
    }

    private ObjectStatics(JavaClass clazz) {
        this.clazz = clazz;
        // Element i of the field list supplies names[i], so the names keep the order in which the
        // heap class reports its static fields.
        List<FieldValue> staticFieldValues = clazz.getStaticFieldValues();
        String[] names = new String[staticFieldValues.size()];
        for (int i = 0; i < staticFieldValues.size(); ++i) {
            FieldValue value = staticFieldValues.get(i);
            names[i] = value.getField().getName();
        }
        members = MemberDescriptor.build(names, null);
    }

    @ExportMessage
    static boolean hasMembers(@SuppressWarnings("unused") ObjectStatics receiver) {
        // Always true, even for a class with no static fields; such a class simply has an empty
        // member list.
        return true;
    }

    @ExportMessage
    static Object getMembers(ObjectStatics receiver, @SuppressWarnings("unused") boolean includeInternal) {
        return receiver.members;
    }

    @ExportMessage
    static boolean isMemberReadable(ObjectStatics receiver, String member) {
        return receiver.members.contains(member);
    }

    @ExportMessage
    @TruffleBoundary(allowInlining = true)
    static Object readMember(ObjectStatics receiver, String member) {
        // The value comes straight from the heap class by field name; a name that the class does
        // not have reaches the branches below as null.
        Object value = receiver.clazz.getValueOfStaticField(member);
        // A null value goes down the same path as an object reference, so ObjectInstance.create
        // decides how a null field is shown.
        if (value == null || value instanceof Instance) {
            return ObjectInstance.create((Instance) value);
        } else {
            // Primitive values pass through unchanged; any other kind of value ends in the
            // exception below.
            if (Types.isPrimitiveValue(value)) {
                return value;
            } else {
                throw new IllegalStateException("unreachable");
            }
        }
    }
}
