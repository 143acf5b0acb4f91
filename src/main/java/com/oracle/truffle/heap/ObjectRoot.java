/*
 * Presents one GC root of the heap to scripts as a read-only object with four properties, computed
 * from the wrapped GCRoot on each read. The description and the referrer both depend on thread,
 * which finds the owning thread root only for Java frame and JNI local roots. Other kinds of root
 * have no thread, so their description lacks the thread part and their referrer reads as null.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.heap.interop.MemberDescriptor;

import org.graalvm.visualvm.lib.jfluid.heap.GCRoot;
import org.graalvm.visualvm.lib.jfluid.heap.JavaFrameGCRoot;
import org.graalvm.visualvm.lib.jfluid.heap.JniLocalGCRoot;
import org.graalvm.visualvm.lib.jfluid.heap.ThreadObjectGCRoot;

/**
 * A GC root: {@code id} of its object, {@code type}, {@code description} and
 * {@code referrer}, the thread of a frame's local.
 */
@ExportLibrary(InteropLibrary.class)
class ObjectRoot implements TruffleObject {

    /**
     * Holds only properties, so isMemberReadable answers from this list and no member is
     * invocable.
     */
    private static final MemberDescriptor MEMBERS = MemberDescriptor.properties("id", "type", "description", "referrer");

    final GCRoot root;

    ObjectRoot(GCRoot root) {
        this.root = root;
    }

    @ExportMessage
    static boolean hasMembers(@SuppressWarnings("unused") ObjectRoot receiver) {
        return true;
    }

    @ExportMessage
    static Object getMembers(@SuppressWarnings("unused") ObjectRoot receiver, @SuppressWarnings("unused") boolean includeInternal) {
        return MEMBERS;
    }

    @ExportMessage
    static boolean isMemberReadable(@SuppressWarnings("unused") ObjectRoot receiver, String member) {
        return MEMBERS.contains(member);
    }

    @ExportMessage
    @TruffleBoundary
    static Object readMember(ObjectRoot receiver, String member) throws UnknownIdentifierException {
        GCRoot root = receiver.root;
        switch (member) {
            case "id":
                // The id of the object the root keeps alive, not an id of the root itself.
                return root.getInstance().getInstanceId();
            case "type":
                return root.getKind();
            case "description":
                ThreadObjectGCRoot thread = thread(root);
                // Built from kind, class name and instance id: a root of kind K on instance 7 of
                // java.lang.String reads "K root of java.lang.String#7", with " in thread " and
                // the thread object's id appended when thread finds one.
                String description = root.getKind() + " root of " + root.getInstance().getJavaClass().getName() + "#" + root.getInstance().getInstanceId();
                return thread == null ? description : description + " in thread " + thread.getInstance().getInstanceId();
            case "referrer":
                ThreadObjectGCRoot referrer = thread(root);
                // The referrer is the thread object wrapped as an instance, so scripts can follow
                // a frame's local back to its thread.
                return referrer == null ? HeapLanguage.NULL : ObjectInstance.create(referrer.getInstance());
            default:
                throw UnknownIdentifierException.create(member);
        }
    }

    /**
     * Only these two root kinds record a thread root; for every other kind null is returned and
     * callers fall back to their thread-less result.
     */
    private static ThreadObjectGCRoot thread(GCRoot root) {
        if (root instanceof JavaFrameGCRoot) {
            return ((JavaFrameGCRoot) root).getThreadGCRoot();
        }
        if (root instanceof JniLocalGCRoot) {
            return ((JniLocalGCRoot) root).getThreadGCRoot();
        }
        return null;
    }
}
