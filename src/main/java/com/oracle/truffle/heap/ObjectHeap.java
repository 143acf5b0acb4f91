/*
 * Exposes a jfluid heap dump to guest code as an object with invocable members, and executes it as
 * a replay of the dump's thread stacks. InvokeMember picks a specialization by member name. Most
 * members return an InteropIterator over lazy jfluid iterators that wraps each item as
 * ObjectInstance, ObjectJavaClass or ObjectRoot. forEachClass and forEachObject pass an iterator
 * and a callback to a ForEachRootNode call target, which calls the callback on each item until it
 * answers true. instances collects a class with its subclasses and chains their instances, and
 * FilterIterator adds a callback filter on top. The only state is the heap, which all members
 * share.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.Fallback;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.nodes.DirectCallNode;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.heap.interop.Args;
import com.oracle.truffle.heap.interop.InteropIterator;
import com.oracle.truffle.heap.interop.MemberDescriptor;
import com.oracle.truffle.heap.interop.ReadOnlyArray;
import com.oracle.truffle.heap.interop.nodes.ArgBooleanOptional;
import com.oracle.truffle.heap.interop.nodes.ArgBooleanOptionalNodeGen;
import com.oracle.truffle.heap.interop.nodes.ArgCallback;
import com.oracle.truffle.heap.interop.nodes.ArgCallbackNodeGen;
import com.oracle.truffle.heap.interop.nodes.ArgJavaClassOptional;
import com.oracle.truffle.heap.interop.nodes.ArgJavaClassOptionalNodeGen;
import com.oracle.truffle.heap.interop.nodes.UnwrapBoolean;
import com.oracle.truffle.heap.interop.nodes.UnwrapBooleanNodeGen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.graalvm.visualvm.lib.jfluid.heap.Heap;
import org.graalvm.visualvm.lib.jfluid.heap.Instance;
import org.graalvm.visualvm.lib.jfluid.heap.JavaClass;
import org.graalvm.visualvm.lib.jfluid.heap.ObjectFieldValue;
import org.graalvm.visualvm.lib.jfluid.heap.Value;

/**
 * The loaded heap dump: the {@code heap} object of OQL. Executing it replays the thread stacks
 * recorded in the dump.
 */
@ExportLibrary(InteropLibrary.class)
final class ObjectHeap implements TruffleObject {

    /**
     * getMembers and isMemberInvocable both answer from this list, so a new member needs an entry
     * here as well as a specialization; a name with no matching guard goes to doUnknown.
     */
    private static final MemberDescriptor MEMBERS = MemberDescriptor.methods(
                    InvokeMember.FOR_EACH_CLASS, InvokeMember.FOR_EACH_OBJECT, InvokeMember.FIND_CLASS, InvokeMember.FIND_OBJECT, InvokeMember.CLASSES,
                    InvokeMember.OBJECTS, InvokeMember.FINALIZABLES, InvokeMember.LIVEPATHS, InvokeMember.ROOTS);

    final Heap heap;

    ObjectHeap(Heap heap) {
        this.heap = heap;
    }

    @ExportMessage
    static boolean hasMembers(@SuppressWarnings("unused") ObjectHeap receiver) {
        return true;
    }

    @ExportMessage
    static Object getMembers(@SuppressWarnings("unused") ObjectHeap receiver, @SuppressWarnings("unused") boolean includeInternal) {
        return MEMBERS;
    }

    @ExportMessage
    static boolean isMemberInvocable(@SuppressWarnings("unused") ObjectHeap receiver, String member) {
        return MEMBERS.contains(member);
    }

    @ExportMessage
    boolean isExecutable() {
        return true;
    }

    @ExportMessage
    static class InvokeMember {

        static final String FOR_EACH_CLASS = "forEachClass";
        static final String FOR_EACH_OBJECT = "forEachObject";
        static final String FIND_CLASS = "findClass";
        static final String FIND_OBJECT = "findObject";
        static final String CLASSES = "classes";
        static final String OBJECTS = "objects";
        static final String FINALIZABLES = "finalizables";
        static final String LIVEPATHS = "livepaths";
        static final String ROOTS = "roots";

        @Specialization(guards = "FOR_EACH_CLASS.equals(member)")
        @TruffleBoundary
        static Object doForEachClass(ObjectHeap receiver, @SuppressWarnings("unused") String member, Object[] arguments) throws ArityException, UnsupportedTypeException {
            Args.checkArity(arguments, 1, 1);
            // Iterates the class list through a root node built anew on every call, unlike
            // forEachObject, which caches its call node.
            Object callback = ArgCallbackNodeGen.getUncached().execute(arguments, 0);
            List<JavaClass> classes = receiver.heap.getAllClasses();
            // The arguments are the iterator and then the callback, the order in which
            // ForEachRootNode reads them.
            new ForEachRootNode(HeapLanguage.get()).getCallTarget().call(classes.iterator(), callback);
            return HeapLanguage.NULL;
        }

        @Specialization(guards = "FOR_EACH_OBJECT.equals(member)")
        static Object doForEachObject(ObjectHeap receiver, @SuppressWarnings("unused") String member, Object[] arguments,
                        @Cached(value = "makeForEach()", allowUncached = true) DirectCallNode node,
                        @Cached ArgCallback callbackArg,
                        @Cached ArgJavaClassOptional classArg,
                        @Cached ArgBooleanOptional subclassArg) throws ArityException, UnsupportedTypeException {
            Args.checkArity(arguments, 1, 3);
            Object callback = callbackArg.execute(arguments, 0);
            JavaClass clazz = classArg.execute(arguments, 1, receiver.heap);
            // Subclass instances are included unless the third argument says otherwise.
            boolean includeSubtypes = subclassArg.execute(arguments, 2, true);
            // The iterator is lazy, so instances are read from the dump only as the callback
            // consumes them.
            node.call(instances(receiver.heap, clazz, includeSubtypes), callback);
            return HeapLanguage.NULL;
        }

        @Specialization(guards = "FIND_CLASS.equals(member)")
        @TruffleBoundary
        static Object doFindClass(ObjectHeap receiver, @SuppressWarnings("unused") String member, Object[] arguments) throws ArityException, UnsupportedTypeException {
            Args.checkArity(arguments, 1, 1);
            return ObjectJavaClass.create(receiver.heap.getJavaClassByName(Args.getString(arguments, 0)));
        }

        @Specialization(guards = "FIND_OBJECT.equals(member)")
        @TruffleBoundary
        static Object doFindObject(ObjectHeap receiver, @SuppressWarnings("unused") String member, Object[] arguments) throws ArityException, UnsupportedTypeException {
            Args.checkArity(arguments, 1, 1);
            // The id defaults to 0 when the argument is missing.
            return ObjectInstance.create(receiver.heap.getInstanceByID(Args.getLong(arguments, 0, 0)));
        }

        @Specialization(guards = "CLASSES.equals(member)")
        @TruffleBoundary
        static Object doClasses(ObjectHeap receiver, @SuppressWarnings("unused") String member, Object[] arguments) throws ArityException {
            Args.checkArity(arguments, 0, 0);
            return new InteropIterator(receiver.heap.getAllClasses().iterator(), ObjectJavaClass::create);
        }

        @Specialization(guards = "OBJECTS.equals(member)")
        @TruffleBoundary
        static Object doObjects(ObjectHeap receiver, @SuppressWarnings("unused") String member, Object[] arguments) throws ArityException, UnsupportedTypeException {
            Args.checkArity(arguments, 0, 3);
            JavaClass clazz = ArgJavaClassOptionalNodeGen.getUncached().execute(arguments, 0, receiver.heap);
            boolean includeSubtypes = ArgBooleanOptionalNodeGen.getUncached().execute(arguments, 1, true);
            Iterator<Instance> instances = instances(receiver.heap, clazz, includeSubtypes);
            // The filter wraps the lazy iterator, so its callback runs only as guest code
            // iterates.
            if (!Args.isMissing(arguments, 2)) {
                instances = new FilterIterator(instances, ArgCallbackNodeGen.getUncached().execute(arguments, 2));
            }
            return new InteropIterator(instances, ObjectInstance::create);
        }

        @Specialization(guards = "FINALIZABLES.equals(member)")
        @TruffleBoundary
        static Object doFinalizables(ObjectHeap receiver, @SuppressWarnings("unused") String member, Object[] arguments) throws ArityException {
            Args.checkArity(arguments, 0, 0);
            List<Instance> pending = new ArrayList<>();
            // When the dump has no Finalizer class, or its queue is not an instance, the list
            // stays empty.
            JavaClass finalizer = receiver.heap.getJavaClassByName("java.lang.ref.Finalizer");
            Object queue = finalizer == null ? null : finalizer.getValueOfStaticField("queue");
            Object next = queue instanceof Instance ? ((Instance) queue).getValueOfField("head") : null;
            // Follows the queue's linked list from head through next fields, collecting each
            // reference's referent if it is an instance.
            while (next instanceof Instance) {
                Instance reference = (Instance) next;
                Object referent = reference.getValueOfField("referent");
                if (referent instanceof Instance) {
                    pending.add((Instance) referent);
                }
                next = reference.getValueOfField("next");
                // A reference whose next is itself, compared by instance id, ends the list;
                // without this check the walk would loop on it forever.
                if (next instanceof Instance && ((Instance) next).getInstanceId() == reference.getInstanceId()) {
                    break;
                }
            }
            return new InteropIterator(pending.iterator(), ObjectInstance::create);
        }

        @Specialization(guards = "LIVEPATHS.equals(member)")
        @TruffleBoundary
        static Object doLivepaths(@SuppressWarnings("unused") ObjectHeap receiver, @SuppressWarnings("unused") String member, Object[] arguments) throws ArityException, UnsupportedTypeException {
            Args.checkArity(arguments, 1, 2);
            // Only a heap object wrapper has referrers to walk.
            if (!(arguments[0] instanceof ObjectInstance)) {
                throw UnsupportedTypeException.create(arguments, "livepaths needs a heap object");
            }
            // Weak references are skipped unless the second argument is true.
            boolean includeWeak = ArgBooleanOptionalNodeGen.getUncached().execute(arguments, 1, false);
            Instance target = ((ObjectInstance) arguments[0]).getInstance();
            // walks the referrers breadth first: each root is reached by its shortest path
            Map<Long, Instance> towardsTarget = new HashMap<>();
            // Maps each visited instance id to the instance one step nearer the target, with null
            // for the target; the containsKey check below visits each instance once, so cycles
            // end.
            towardsTarget.put(target.getInstanceId(), null);
            ArrayDeque<Instance> queue = new ArrayDeque<>();
            queue.add(target);
            List<Object> paths = new ArrayList<>();
            while (!queue.isEmpty()) {
                Instance current = queue.poll();
                // A GC root ends its branch and is not expanded further, so no path passes through
                // another root.
                if (current.isGCRoot()) {
                    List<Object> path = new ArrayList<>();
                    // Follows the map from the root back toward the target: with root R referring
                    // to A and A to target T, the path is [R, A, T]; when the target is itself a
                    // root the path is [T].
                    for (Instance i = current; i != null; i = towardsTarget.get(i.getInstanceId())) {
                        path.add(ObjectInstance.create(i));
                    }
                    paths.add(new ReadOnlyArray(path.toArray()));
                    continue;
                }
                for (Value reference : current.getReferences()) {
                    Instance referrer = reference.getDefiningInstance();
                    // References with no defining instance are skipped, and so are already visited
                    // referrers, which already have a shorter or equal path.
                    if (referrer != null && (includeWeak || !isWeak(reference)) && !towardsTarget.containsKey(referrer.getInstanceId())) {
                        towardsTarget.put(referrer.getInstanceId(), current);
                        queue.add(referrer);
                    }
                }
            }
            return new ReadOnlyArray(paths.toArray());
        }

        @Specialization(guards = "ROOTS.equals(member)")
        @TruffleBoundary
        static Object doRoots(ObjectHeap receiver, @SuppressWarnings("unused") String member, Object[] arguments) throws ArityException {
            Args.checkArity(arguments, 0, 0);
            return new InteropIterator(receiver.heap.getGCRoots().iterator(), ObjectRoot::new);
        }

        @Fallback
        static Object doUnknown(@SuppressWarnings("unused") ObjectHeap receiver, String member, @SuppressWarnings("unused") Object[] arguments) throws UnknownIdentifierException {
            throw UnknownIdentifierException.create(member);
        }

        static DirectCallNode makeForEach() {
            return DirectCallNode.create(new ForEachRootNode(HeapLanguage.get()).getCallTarget());
        }
    }

    @ExportMessage
    static class Execute {

        /**
         * The replay call target is built once for each of up to three heaps, matched by identity.
         */
        @Specialization(guards = "receiver == cachedReceiver", limit = "3")
        static Object doDefault(@SuppressWarnings("unused") ObjectHeap receiver, Object[] arguments, @SuppressWarnings("unused") @Cached("receiver") ObjectHeap cachedReceiver,
                        @Cached("createReplay(receiver)") CallTarget replay) {
            return replay.call(arguments);
        }

        /**
         * Once the cache is replaced, a new replay target is built on every call.
         */
        @Specialization(replaces = "doDefault")
        static Object noCacheReplay(ObjectHeap receiver, Object[] arguments) {
            return createReplay(receiver).call(arguments);
        }

        @TruffleBoundary
        static CallTarget createReplay(ObjectHeap receiver) {
            return HeapReplay.create(HeapLanguage.get(), receiver.heap);
        }
    }

    private static boolean isWeak(Value reference) {
        // A reference is weak only when it is the referent field of an instance of a
        // java.lang.ref.Reference subclass; a dump without that class has no weak references.
        if (reference instanceof ObjectFieldValue && "referent".equals(((ObjectFieldValue) reference).getField().getName())) {
            JavaClass clazz = reference.getDefiningInstance().getJavaClass();
            JavaClass referenceClass = clazz.getHeap().getJavaClassByName("java.lang.ref.Reference");
            return referenceClass != null && ObjectJavaClass.isSubclass(clazz, referenceClass);
        }
        return false;
    }

    /**
     * The instances of a class, and of its subclasses if asked.
     */
    @TruffleBoundary
    static Iterator<Instance> instances(Heap heap, JavaClass clazz, boolean includeSubtypes) {
        if (!includeSubtypes) {
            // Only the instances of the class itself.
            return clazz.getInstancesIterator();
        }
        if (clazz.getSuperClass() == null) {
            // A class with no superclass is the root of the hierarchy, so all instances are
            // returned without walking subclasses.
            return heap.getAllInstancesIterator();
        }
        // Collects the class and all its subclasses breadth first, each once by class id;
        // LinkedHashMap keeps discovery order, so the class's own instances come first.
        Map<Long, JavaClass> classes = new LinkedHashMap<>();
        ArrayDeque<JavaClass> pending = new ArrayDeque<>(Collections.singleton(clazz));
        while (!pending.isEmpty()) {
            JavaClass c = pending.poll();
            if (classes.putIfAbsent(c.getJavaClassId(), c) == null) {
                pending.addAll(c.getSubClasses());
            }
        }
        Iterator<JavaClass> each = classes.values().iterator();
        return new Iterator<>() {
            private Iterator<Instance> current = Collections.emptyIterator();

            @Override
            public boolean hasNext() {
                // Moves to the next class until one has instances, so classes with none are
                // skipped and the chain stays lazy.
                while (!current.hasNext() && each.hasNext()) {
                    current = each.next().getInstancesIterator();
                }
                return current.hasNext();
            }

            @Override
            public Instance next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return current.next();
            }
        };
    }

    /**
     * Keeps the instances for which the filter callback answers {@code true}.
     */
    private static final class FilterIterator implements Iterator<Instance> {
        private final Iterator<Instance> source;
        private final Object filter;
        /**
         * Holds one accepted instance ahead; while it is set, repeated hasNext calls do not call
         * the filter again.
         */
        private Instance next;

        FilterIterator(Iterator<Instance> source, Object filter) {
            this.source = source;
            this.filter = filter;
        }

        @Override
        public boolean hasNext() {
            while (next == null && source.hasNext()) {
                Instance candidate = source.next();
                // The filter gets the instance wrapped as a guest object, and its answer is
                // unwrapped to a boolean.
                if (call(filter, ObjectInstance.create(candidate))) {
                    next = candidate;
                }
            }
            return next != null;
        }

        @Override
        public Instance next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Instance result = next;
            // Clearing the held instance lets the next hasNext search again.
            next = null;
            return result;
        }
    }

    /**
     * Calls a callback and tells whether it answered {@code true}.
     */
    @TruffleBoundary
    static boolean call(Object callback, Object... arguments) {
        return UnwrapBooleanNodeGen.getUncached().execute(OQLSequenceGlobals.invoke(callback, arguments));
    }

    /**
     * Calls the callback given as the second argument for each element of the iterator given as
     * the first, heap objects and classes as guest values, until it answers {@code true}.
     */
    private static final class ForEachRootNode extends RootNode {
        /**
         * One dispatched library, shared by every call in the loop, that caches up to three
         * callback kinds.
         */
        @Child private InteropLibrary call = InteropLibrary.getFactory().createDispatched(3);
        @Child private UnwrapBoolean unwrap = UnwrapBooleanNodeGen.create();

        ForEachRootNode(HeapLanguage language) {
            super(language);
        }

        @Override
        public Object execute(VirtualFrame frame) {
            Iterator<?> elements = (Iterator<?>) frame.getArguments()[0];
            Object callback = frame.getArguments()[1];
            // The loop stops early at the first true answer; the node returns NULL in both cases.
            while (hasNext(elements)) {
                Object element = next(elements);
                try {
                    if (unwrap.execute(call.execute(callback, element))) {
                        break;
                    }
                } catch (InteropException ex) {
                    throw OQLSequenceGlobals.callError(callback, ex);
                }
            }
            return HeapLanguage.NULL;
        }

        /**
         * Iterator calls run behind a boundary so that jfluid's Java code stays out of partial
         * evaluation.
         */
        @TruffleBoundary
        private static boolean hasNext(Iterator<?> elements) {
            return elements.hasNext();
        }

        @TruffleBoundary
        private static Object next(Iterator<?> elements) {
            Object element = elements.next();
            // Any item that is not a JavaClass is cast to Instance, so the iterators passed in
            // must yield only these two types.
            return element instanceof JavaClass ? ObjectJavaClass.create((JavaClass) element) : ObjectInstance.create((Instance) element);
        }
    }
}
