/*
 * Wraps heap dump objects as Truffle interop values; create picks a plain object, an object-array
 * or a primitive-array wrapper, and maps a null reference to the language's null value. A plain
 * object exposes its field names as readable members, plus an invocable toString. Reading a field
 * passes its value back through toGuest, so nested references are wrapped the same way. Strings
 * and boxed primitives also answer the string, boolean and number messages from a value computed
 * once and cached on the wrapper, and identity comes from the dump's instance id.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.utilities.TriState;
import com.oracle.truffle.heap.interop.Args;
import com.oracle.truffle.heap.interop.MemberDescriptor;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.graalvm.visualvm.lib.jfluid.heap.FieldValue;
import org.graalvm.visualvm.lib.jfluid.heap.Instance;
import org.graalvm.visualvm.lib.jfluid.heap.ObjectArrayInstance;
import org.graalvm.visualvm.lib.jfluid.heap.PrimitiveArrayInstance;

/**
 * An object of the heap: its fields are its members; strings and boxed primitives act as their
 * values.
 */
@ExportLibrary(InteropLibrary.class)
public class ObjectInstance implements TruffleObject {

    /**
     * The only invocable member; it is appended to every object's member list and returns the
     * display string.
     */
    private static final String TO_STRING = "toString";

    /**
     * Package-visible so the array subclasses can cast it to their own heap type.
     */
    final Instance instance;
    /**
     * Built lazily by members(); null until first asked for.
     */
    private MemberDescriptor members;
    /**
     * Cache for value(): null means not computed yet, the wrapper itself means computed with no
     * value, and anything else is the result.
     */
    private Object value;

    ObjectInstance(Instance instance) {
        this.instance = instance;
    }

    @TruffleBoundary(allowInlining = true)
    public static TruffleObject create(Instance instance) {
        // A null reference in the dump becomes the language's null object rather than a Java null.
        if (instance == null) {
            return HeapLanguage.NULL;
        }
        // Arrays are tested before falling through to the plain wrapper, so they get the
        // subclasses with element access.
        if (instance instanceof ObjectArrayInstance) {
            return new ObjectArray((ObjectArrayInstance) instance);
        }
        if (instance instanceof PrimitiveArrayInstance) {
            return new PrimitiveArray((PrimitiveArrayInstance) instance);
        }
        return new ObjectInstance(instance);
    }

    public Instance getInstance() {
        return instance;
    }

    /**
     * Converts what the heap library gives for a field or an element into a guest value.
     */
    static Object toGuest(Object heapValue) {
        // Heap references, including null, go through create; any other value is returned
        // unchanged.
        if (heapValue == null || heapValue instanceof Instance) {
            return create((Instance) heapValue);
        }
        return heapValue;
    }

    /**
     * The text of a {@code java.lang.String}, the value of a boxed primitive, else {@code null}.
     */
    @TruffleBoundary
    final Object value() {
        if (value == null) {
            // The sentinel is set first, so a class matching none of the cases is not examined
            // again on later calls.
            value = this;
            String className = instance.getJavaClass().getName();
            if ("java.lang.String".equals(className)) {
                // If stringValue returns null, the cache is back to null and the lookup runs again
                // on the next call.
                value = stringValue(instance);
            } else if (className.startsWith("java.lang.")) {
                // Only these exact names after the prefix count, e.g. "java.lang.Integer" reads
                // its value field, while "java.lang.Object" matches no case and keeps the
                // sentinel.
                switch (className.substring("java.lang.".length())) {
                    case "Boolean":
                    case "Byte":
                    case "Short":
                    case "Integer":
                    case "Long":
                    case "Float":
                    case "Double":
                        value = instance.getValueOfField("value");
                        break;
                    case "Character":
                        // A Character becomes a one-character String, so it answers isString
                        // rather than isNumber.
                        value = String.valueOf(instance.getValueOfField("value"));
                        break;
                }
            }
        }
        // The sentinel is mapped back to null, so callers see null for objects without a value.
        return value == this ? null : value;
    }

    private static Object stringValue(Instance string) {
        // The backing array is expected to be a char[] or a byte[]; anything that is not a
        // primitive array yields null.
        Object array = string.getValueOfField("value");
        if (!(array instanceof PrimitiveArrayInstance)) {
            return null;
        }
        List<String> items = ((PrimitiveArrayInstance) array).getValues();
        // Each char[] element arrives as text whose first character is the element, e.g. items "h"
        // and "i" give "hi".
        if ("char[]".equals(((Instance) array).getJavaClass().getName())) {
            StringBuilder text = new StringBuilder(items.size());
            for (String item : items) {
                text.append(item.charAt(0));
            }
            return text.toString();
        }
        // Otherwise each element's text is parsed as a signed byte, e.g. "-1" gives the bit
        // pattern 0xFF.
        byte[] bytes = new byte[items.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Byte.parseByte(items.get(i));
        }
        Object coder = string.getValueOfField("coder");
        // A coder that is a Byte of 0, or is not a Byte at all, decodes as Latin-1 with one byte
        // per char; any non-zero Byte decodes as UTF-16 little-endian.
        boolean utf16 = coder instanceof Byte && (Byte) coder != 0;
        return new String(bytes, utf16 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
    }

    @TruffleBoundary
    final MemberDescriptor members() {
        if (members == null) {
            // The set drops repeated field names so each is listed once, keeping the order in
            // which they were first seen.
            Set<String> names = new LinkedHashSet<>();
            for (FieldValue field : instance.getFieldValues()) {
                names.add(field.getField().getName());
            }
            // toString is passed alongside the field names, so it appears even for an object with
            // no fields.
            members = MemberDescriptor.build(names.toArray(new String[0]), new String[]{TO_STRING});
        }
        return members;
    }

    @ExportMessage
    @TruffleBoundary
    TriState isIdenticalOrUndefined(Object other) {
        if (other instanceof ObjectInstance) {
            // Two wrappers are identical when their dump instance ids match, even if separate
            // create calls produced distinct Java objects.
            return TriState.valueOf(((ObjectInstance) other).instance.getInstanceId() == instance.getInstanceId());
        }
        // For values that are not heap objects this side claims neither identity nor difference.
        return TriState.UNDEFINED;
    }

    @ExportMessage
    @TruffleBoundary
    int identityHashCode() {
        // Hashes the same id that isIdenticalOrUndefined compares, so identical wrappers get equal
        // hash codes.
        return Long.hashCode(instance.getInstanceId());
    }

    @ExportMessage
    boolean hasMembers() {
        return true;
    }

    @ExportMessage
    Object getMembers(@SuppressWarnings("unused") boolean includeInternal) {
        return members();
    }

    @ExportMessage
    boolean isMemberReadable(String member, @SuppressWarnings("unused") @CachedLibrary("this") InteropLibrary receiverLibrary) {
        return members().hasProperty(member);
    }

    @ExportMessage
    @TruffleBoundary
    Object readMember(String member, @CachedLibrary("this") InteropLibrary receiverLibrary) throws UnknownIdentifierException {
        // Unknown names are rejected before any lookup in the heap.
        if (!isMemberReadable(member, receiverLibrary)) {
            throw UnknownIdentifierException.create(member);
        }
        // The field value is wrapped, so a reference field reads as another wrapper and a null
        // reference reads as the language's null.
        return toGuest(instance.getValueOfField(member));
    }

    @ExportMessage
    boolean isMemberInvocable(String member) {
        return TO_STRING.equals(member);
    }

    @ExportMessage
    @TruffleBoundary
    Object invokeMember(String member, Object... arguments) throws UnknownIdentifierException, ArityException {
        if (!isMemberInvocable(member)) {
            throw UnknownIdentifierException.create(member);
        }
        // toString accepts exactly zero arguments.
        Args.checkArity(arguments, 0, 0);
        return toDisplayString(true);
    }

    @ExportMessage
    boolean hasLanguage() {
        return true;
    }

    @ExportMessage
    Class<? extends TruffleLanguage<?>> getLanguage() {
        return HeapLanguage.class;
    }

    @ExportMessage
    @TruffleBoundary
    Object toDisplayString(@SuppressWarnings("unused") boolean allowSideEffects) {
        Object text = value();
        // Without a value, the text is the class name and instance id, e.g.
        // "java.util.HashMap#42".
        return text != null ? String.valueOf(text) : instance.getJavaClass().getName() + "#" + instance.getInstanceId();
    }

    @ExportMessage
    boolean isBoolean() {
        return value() instanceof Boolean;
    }

    @ExportMessage
    boolean asBoolean() throws UnsupportedMessageException {
        if (!isBoolean()) {
            throw UnsupportedMessageException.create();
        }
        // The cast is valid because isBoolean has just checked the cached value's type.
        return (Boolean) value();
    }

    @ExportMessage
    boolean isString() {
        return value() instanceof String;
    }

    @ExportMessage
    String asString() throws UnsupportedMessageException {
        if (!isString()) {
            throw UnsupportedMessageException.create();
        }
        return (String) value();
    }

    @ExportMessage
    boolean isNumber() {
        return value() instanceof Number;
    }

    /**
     * Shared guard for every as* number message, so a non-number fails with
     * UnsupportedMessageException.
     */
    private Object number() throws UnsupportedMessageException {
        if (!isNumber()) {
            throw UnsupportedMessageException.create();
        }
        return value();
    }

    @ExportMessage
    @TruffleBoundary
    boolean fitsInByte() {
        // The range check is delegated to the interop library on the boxed value, e.g. an Integer
        // 300 fits in short but not in byte.
        return isNumber() && InteropLibrary.getUncached().fitsInByte(value());
    }

    @ExportMessage
    @TruffleBoundary
    boolean fitsInShort() {
        return isNumber() && InteropLibrary.getUncached().fitsInShort(value());
    }

    @ExportMessage
    @TruffleBoundary
    boolean fitsInInt() {
        return isNumber() && InteropLibrary.getUncached().fitsInInt(value());
    }

    @ExportMessage
    @TruffleBoundary
    boolean fitsInLong() {
        return isNumber() && InteropLibrary.getUncached().fitsInLong(value());
    }

    @ExportMessage
    @TruffleBoundary
    boolean fitsInFloat() {
        return isNumber() && InteropLibrary.getUncached().fitsInFloat(value());
    }

    @ExportMessage
    @TruffleBoundary
    boolean fitsInDouble() {
        return isNumber() && InteropLibrary.getUncached().fitsInDouble(value());
    }

    @ExportMessage
    @TruffleBoundary
    byte asByte() throws UnsupportedMessageException {
        // number() throws first for non-numbers, so the uncached library only receives a boxed
        // number, which then decides whether it fits.
        return InteropLibrary.getUncached().asByte(number());
    }

    @ExportMessage
    @TruffleBoundary
    short asShort() throws UnsupportedMessageException {
        return InteropLibrary.getUncached().asShort(number());
    }

    @ExportMessage
    @TruffleBoundary
    int asInt() throws UnsupportedMessageException {
        return InteropLibrary.getUncached().asInt(number());
    }

    @ExportMessage
    @TruffleBoundary
    long asLong() throws UnsupportedMessageException {
        return InteropLibrary.getUncached().asLong(number());
    }

    @ExportMessage
    @TruffleBoundary
    float asFloat() throws UnsupportedMessageException {
        return InteropLibrary.getUncached().asFloat(number());
    }

    @ExportMessage
    @TruffleBoundary
    double asDouble() throws UnsupportedMessageException {
        return InteropLibrary.getUncached().asDouble(number());
    }

    /**
     * An array of objects: its elements are objects.
     */
    @ExportLibrary(InteropLibrary.class)
    public static final class ObjectArray extends ObjectInstance {

        ObjectArray(ObjectArrayInstance instance) {
            super(instance);
        }

        @ExportMessage
        boolean hasArrayElements() {
            return true;
        }

        @ExportMessage
        long getArraySize() {
            // The length comes straight from the dump's array.
            return ((ObjectArrayInstance) instance).getLength();
        }

        @ExportMessage
        boolean isArrayElementReadable(long index) {
            // Bounds check shared with readArrayElement; negative and past-the-end indices are not
            // readable.
            return index >= 0 && index < getArraySize();
        }

        @ExportMessage
        @TruffleBoundary
        Object readArrayElement(long index) throws InvalidArrayIndexException {
            if (!isArrayElementReadable(index)) {
                throw InvalidArrayIndexException.create(index);
            }
            // The index fits in an int because it was checked against the length; each element
            // goes through create, so a null element becomes the language's null.
            return create(((ObjectArrayInstance) instance).getValues().get((int) index));
        }
    }

    /**
     * An array of a primitive type: its elements are numbers, booleans or characters.
     */
    @ExportLibrary(InteropLibrary.class)
    public static final class PrimitiveArray extends ObjectInstance {

        PrimitiveArray(PrimitiveArrayInstance instance) {
            super(instance);
        }

        @ExportMessage
        boolean hasArrayElements() {
            return true;
        }

        @ExportMessage
        long getArraySize() {
            return ((PrimitiveArrayInstance) instance).getLength();
        }

        @ExportMessage
        boolean isArrayElementReadable(long index) {
            // Same bounds rule as the object array: 0 up to length minus one.
            return index >= 0 && index < getArraySize();
        }

        @ExportMessage
        @TruffleBoundary
        Object readArrayElement(long index) throws InvalidArrayIndexException {
            if (!isArrayElementReadable(index)) {
                throw InvalidArrayIndexException.create(index);
            }
            // Elements come from the heap library as text and are parsed according to the array's
            // class name, e.g. "42" in an int[] becomes Integer 42.
            String item = ((PrimitiveArrayInstance) instance).getValues().get((int) index);
            switch (instance.getJavaClass().getName()) {
                case "boolean[]":
                    return Boolean.parseBoolean(item);
                case "char[]":
                    // A char element is returned as a Character taken from the first character of
                    // its text.
                    return item.charAt(0);
                case "byte[]":
                    return Byte.parseByte(item);
                case "short[]":
                    return Short.parseShort(item);
                case "int[]":
                    return Integer.parseInt(item);
                case "long[]":
                    return Long.parseLong(item);
                case "float[]":
                    return Float.parseFloat(item);
                default:
                    // double[] and any class name not listed above land here and are parsed as a
                    // double.
                    return Double.parseDouble(item);
            }
        }
    }
}
