/*
 * Wraps one class of a heap dump as an interop object that scripts read through seven properties
 * and call through four methods, all listed in MEMBERS. Instances come only from create, which
 * turns a null class into HeapLanguage.NULL, so a missing superclass reads as null rather than as
 * a wrapper. readMember and invokeMember switch on the member name and wrap each class they return
 * through create again. The signers and protection domain are read from the class dump record by
 * reflection in classDumpReference, which answers null when that reflection fails.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.heap.interop.Args;
import com.oracle.truffle.heap.interop.MemberDescriptor;
import com.oracle.truffle.heap.interop.ReadOnlyArray;
import com.oracle.truffle.heap.interop.nodes.ArgJavaClassOptionalNodeGen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.graalvm.visualvm.lib.jfluid.heap.JavaClass;

/**
 * A class of the heap.
 */
@ExportLibrary(InteropLibrary.class)
public final class ObjectJavaClass implements TruffleObject {

    /**
     * The first array names the readable properties and the second the invocable methods;
     * isMemberReadable and isMemberInvocable consult only this descriptor, so the switches in
     * readMember and invokeMember must keep the same names.
     */
    private static final MemberDescriptor MEMBERS = MemberDescriptor.build(
                    new String[]{"name", "superclass", "statics", "fields", "loader", "signers", "protectionDomain"},
                    new String[]{"isSubclassOf", "isSuperclassOf", "subclasses", "superclasses"});

    private final JavaClass clazz;

    private ObjectJavaClass(JavaClass clazz) {
        this.clazz = clazz;
    }

    public static TruffleObject create(JavaClass clazz) {
        // Every class handed out passes through here, so the superclass of a root class, or an
        // absent class, reads as the language's null.
        return clazz == null ? HeapLanguage.NULL : new ObjectJavaClass(clazz);
    }

    /**
     * Exposes the wrapped class so that VisitorObject can hand the library object itself to a host
     * visitor.
     */
    public JavaClass getJavaClass() {
        return clazz;
    }

    @ExportMessage
    static boolean hasMembers(@SuppressWarnings("unused") ObjectJavaClass receiver) {
        return true;
    }

    @ExportMessage
    static Object getMembers(@SuppressWarnings("unused") ObjectJavaClass receiver, @SuppressWarnings("unused") boolean includeInternal) {
        return MEMBERS;
    }

    @ExportMessage
    static boolean isMemberReadable(@SuppressWarnings("unused") ObjectJavaClass receiver, String member) {
        return MEMBERS.hasProperty(member);
    }

    @ExportMessage
    static boolean isMemberInvocable(@SuppressWarnings("unused") ObjectJavaClass receiver, String member) {
        return MEMBERS.hasMethod(member);
    }

    @ExportMessage
    @TruffleBoundary
    static Object readMember(ObjectJavaClass receiver, String member) throws UnknownIdentifierException {
        JavaClass clazz = receiver.clazz;
        switch (member) {
            case "name":
                return clazz.getName();
            case "superclass":
                // For a class with no superclass the library gives null, which create turns into
                // HeapLanguage.NULL.
                return create(clazz.getSuperClass());
            case "statics":
                return ObjectStatics.create(clazz);
            case "fields":
                // One ObjectFieldDescriptor per declared field, kept in the order the library
                // lists them; a class without fields yields an empty array.
                List<org.graalvm.visualvm.lib.jfluid.heap.Field> fields = clazz.getFields();
                Object[] descriptors = new Object[fields.size()];
                for (int i = 0; i < descriptors.length; i++) {
                    descriptors[i] = new ObjectFieldDescriptor(fields.get(i));
                }
                return new ReadOnlyArray(descriptors);
            case "loader":
                return ObjectInstance.create(clazz.getClassLoader());
            case "signers":
                return classDumpReference(clazz, false);
            case "protectionDomain":
                return classDumpReference(clazz, true);
            default:
                throw UnknownIdentifierException.create(member);
        }
    }

    @ExportMessage
    @TruffleBoundary
    static Object invokeMember(ObjectJavaClass receiver, String member, Object... args) throws UnknownIdentifierException, ArityException, UnsupportedTypeException {
        // Each method checks its exact argument count before it reads any argument.
        switch (member) {
            case "isSubclassOf":
                Args.checkArity(args, 1, 1);
                // The argument is resolved to a class of the same heap by the optional-class node;
                // the receiver is the candidate subclass, so a class counts as a subclass of
                // itself.
                return isSubclass(receiver.clazz, ArgJavaClassOptionalNodeGen.getUncached().execute(args, 0, receiver.clazz.getHeap()));
            case "isSuperclassOf":
                Args.checkArity(args, 1, 1);
                // Same test with the roles swapped: the argument is walked upward and the receiver
                // is the class looked for; if the node gives null, isSubclass returns false at
                // once.
                return isSubclass(ArgJavaClassOptionalNodeGen.getUncached().execute(args, 0, receiver.clazz.getHeap()), receiver.clazz);
            case "subclasses":
                Args.checkArity(args, 0, 0);
                List<Object> subclasses = new ArrayList<>();
                for (JavaClass subclass : receiver.clazz.getSubClasses()) {
                    subclasses.add(create(subclass));
                }
                return new ReadOnlyArray(subclasses.toArray());
            case "superclasses":
                Args.checkArity(args, 0, 0);
                List<Object> superclasses = new ArrayList<>();
                // Walks upward from the direct superclass, nearest first and without the class
                // itself: for C extends B extends Object the array is [B, Object].
                for (JavaClass c = receiver.clazz.getSuperClass(); c != null; c = c.getSuperClass()) {
                    superclasses.add(create(c));
                }
                return new ReadOnlyArray(superclasses.toArray());
            default:
                throw UnknownIdentifierException.create(member);
        }
    }

    /**
     * Compares by class id, not by identity, while climbing from clazz through each superclass;
     * reaching the end of the chain without a match gives false.
     */
    static boolean isSubclass(JavaClass clazz, JavaClass superclass) {
        for (JavaClass c = clazz; c != null; c = c.getSuperClass()) {
            if (c.getJavaClassId() == superclass.getJavaClassId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The signers or the protection domain of a class: the heap library reads them from the
     * class dump record but does not give them out, so they are read from the record here.
     */
    private static Object classDumpReference(JavaClass clazz, boolean protectionDomain) {
        try {
            // HprofObject declares fileOffset, the start of this class's record in the dump file,
            // so that field is looked up there rather than on the class of clazz.
            Class<?> hprofObject = Class.forName("org.graalvm.visualvm.lib.jfluid.heap.HprofObject");
            Method getBuffer = clazz.getClass().getDeclaredMethod("getHprofBuffer");
            Field fileOffset = hprofObject.getDeclaredField("fileOffset");
            Field segmentField = clazz.getClass().getDeclaredField("classDumpSegment");
            getBuffer.setAccessible(true);
            fileOffset.setAccessible(true);
            segmentField.setAccessible(true);
            Object segment = segmentField.get(clazz);
            // Both offsets are relative to the start of the class record and come from the class
            // dump segment the class belongs to.
            int loaderOffset = fieldInt(segment, "classLoaderIDOffset");
            int domainOffset = fieldInt(segment, "protectionDomainIDOffset");
            // the signers come right after the class loader, the protection domain after them
            int offset = protectionDomain ? domainOffset : (loaderOffset + domainOffset) / 2;
            // The ID is read at the record start plus the chosen offset; with a loader offset of
            // 16 and a domain offset of 32, the signers are read at offset 24, halfway between.
            Object buffer = getBuffer.invoke(clazz);
            Method getID = Class.forName("org.graalvm.visualvm.lib.jfluid.heap.HprofByteBuffer").getDeclaredMethod("getID", long.class);
            getID.setAccessible(true);
            long id = (Long) getID.invoke(buffer, fileOffset.getLong(clazz) + offset);
            // An ID of 0 is passed on as null rather than looked up in the heap.
            return ObjectInstance.create(id == 0 ? null : clazz.getHeap().getInstanceByID(id));
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // A missing field or method, or a failed call along the way, makes the member read as
            // null instead of raising an error.
            return HeapLanguage.NULL;
        }
    }

    /**
     * Reads an int field declared directly on the object's own class; a field declared only on a
     * superclass raises NoSuchFieldException.
     */
    private static int fieldInt(Object object, String name) throws ReflectiveOperationException {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(object);
    }
}
