/*
 * Implements the OQL functions over heap objects as executable interop objects that HeapLanguage
 * puts into its symbol map. Each function checks its arity through Args and turns its arguments
 * into library Instance objects through toInstance or instanceArg. Heap results are wrapped back
 * as ObjectInstance, ObjectJavaClass or ObjectRoot values. Direct references come from referees,
 * which reachables, referees and refers use, optionally filtering fields through isExcluded;
 * referrers asks the heap library instead. toHtml renders any guest value recursively and turns
 * heap objects into links.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.heap.interop.Args;
import com.oracle.truffle.heap.interop.InteropIterator;
import com.oracle.truffle.heap.interop.ReadOnlyArray;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.graalvm.visualvm.lib.jfluid.heap.Field;
import org.graalvm.visualvm.lib.jfluid.heap.FieldValue;
import org.graalvm.visualvm.lib.jfluid.heap.GCRoot;
import org.graalvm.visualvm.lib.jfluid.heap.Instance;
import org.graalvm.visualvm.lib.jfluid.heap.JavaClass;
import org.graalvm.visualvm.lib.jfluid.heap.ObjectArrayInstance;
import org.graalvm.visualvm.lib.jfluid.heap.ObjectFieldValue;
import org.graalvm.visualvm.lib.jfluid.heap.Value;

/**
 * The OQL functions on objects. A heap object argument is an object of the heap or a class, which
 * stands for its {@code java.lang.Class} object.
 */
final class OQLGlobalSymbols {

    private OQLGlobalSymbols() {
    }

    /**
     * The object of the heap that a guest value is, or {@code null} if it is none.
     */
    @TruffleBoundary
    static Instance toInstance(Object value) {
        // A heap object wrapper gives its instance directly.
        if (value instanceof ObjectInstance) {
            return ((ObjectInstance) value).getInstance();
        }
        if (value instanceof ObjectJavaClass) {
            JavaClass clazz = ((ObjectJavaClass) value).getJavaClass();
            // The class id is looked up as an instance id, so a class and its Class object turn
            // into the same Instance.
            return clazz.getHeap().getInstanceByID(clazz.getJavaClassId());
        }
        // Anything else, e.g. a string, a number or an object from another language, is no heap
        // object.
        return null;
    }

    /**
     * Argument {@code index} as an object of the heap, else a type error naming the function.
     */
    @TruffleBoundary
    static Instance instanceArg(Object[] arguments, int index, String function) throws UnsupportedTypeException {
        Instance instance = toInstance(arguments[index]);
        if (instance == null) {
            // Argument positions are reported one-based: index 0 appears as argument 1.
            throw UnsupportedTypeException.create(arguments, function + " needs a heap object as argument " + (index + 1));
        }
        return instance;
    }

    /**
     * The class whose {@code java.lang.Class} object the instance is, else {@code null}.
     */
    @TruffleBoundary
    static JavaClass classObject(Instance instance) {
        JavaClass clazz = instance.getJavaClass();
        // Inverse of the class case of toInstance: only an instance of java.lang.Class is looked
        // up as a class, and the lookup by its id may still give null.
        return "java.lang.Class".equals(clazz.getName()) ? clazz.getHeap().getJavaClassByID(instance.getInstanceId()) : null;
    }

    /**
     * The objects an instance refers to directly, each once: the elements of an object array,
     * else the values of its object fields (of a class object: its static fields) other than
     * the excluded ones.
     */
    @TruffleBoundary
    static Collection<Instance> referees(Instance instance, ReachableExcludes excludes) {
        // Keyed by instance id, so an object referred to twice appears once, in first-seen order.
        Map<Long, Instance> referees = new LinkedHashMap<>();
        // Array elements are never filtered by excludes, and null elements are skipped.
        if (instance instanceof ObjectArrayInstance) {
            for (Instance element : ((ObjectArrayInstance) instance).getValues()) {
                if (element != null) {
                    referees.putIfAbsent(element.getInstanceId(), element);
                }
            }
            return referees.values();
        }
        // Copied into a new list because the static fields are appended to it.
        List<FieldValue> fields = new ArrayList<>(instance.getFieldValues());
        JavaClass clazz = classObject(instance);
        if (clazz != null) {
            fields.addAll(clazz.getStaticFieldValues());
        }
        for (FieldValue field : fields) {
            // Only object-valued fields are references, so primitive fields are skipped; a null
            // excludes filters nothing.
            if (field instanceof ObjectFieldValue && (excludes == null || !isExcluded(excludes, instance, field.getField()))) {
                Instance value = ((ObjectFieldValue) field).getInstance();
                if (value != null) {
                    referees.putIfAbsent(value.getInstanceId(), value);
                }
            }
        }
        return referees.values();
    }

    /**
     * Whether a field of an object is excluded: a static field by the name of its class, an
     * instance field by the name of the object's class or of any superclass up to the one that
     * declares the field.
     */
    private static boolean isExcluded(ReachableExcludes excludes, Instance owner, Field field) {
        JavaClass declaring = field.getDeclaringClass();
        // Example: class B extends A, A declares field f and the object is a B: the walk checks
        // B.f, then A.f, and stops at A; for a static field it starts at the declaring class, so
        // only A.f is checked.
        for (JavaClass c = field.isStatic() ? declaring : owner.getJavaClass(); c != null; c = c.getSuperClass()) {
            if (excludes.isExcluded(c.getName() + "." + field.getName())) {
                return true;
            }
            // Stops at the declaring class, so names of classes above it are never checked.
            if (c.getJavaClassId() == declaring.getJavaClassId()) {
                break;
            }
        }
        return false;
    }

    /**
     * {@code allocTrace(obj)}: the allocation site of obj; the heap library gives none, so null.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class AllocTrace implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") AllocTrace receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") AllocTrace receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Args.checkArity(arguments, 1, 1);
            // The argument is still checked, so allocTrace of a non-heap object fails with a type
            // error instead of returning null.
            instanceArg(arguments, 0, "allocTrace");
            return HeapLanguage.NULL;
        }
    }

    /**
     * {@code classof(obj)}: the class of obj.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class ClassOf implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") ClassOf receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") ClassOf receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Args.checkArity(arguments, 1, 1);
            // A class argument first becomes its Class object, so classof of a class gives the
            // class java.lang.Class.
            return ObjectJavaClass.create(instanceArg(arguments, 0, "classof").getJavaClass());
        }
    }

    /**
     * {@code identical(a, b)}: whether a and b are the same heap object.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Identical implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Identical receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") Identical receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Args.checkArity(arguments, 2, 2);
            // Compared by instance id, so two wrappers of the same object, or a class and its
            // Class object, are identical.
            return instanceArg(arguments, 0, "identical").getInstanceId() == instanceArg(arguments, 1, "identical").getInstanceId();
        }
    }

    /**
     * {@code reachables(obj, excluded)}: the objects transitively referred to from obj, each once,
     * obj itself not included; the fields named in the optional comma-separated list
     * {@code excluded} ({@code className.fieldName}) are not followed.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Reachables implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Reachables receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") Reachables receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Args.checkArity(arguments, 1, 2);
            Instance start = instanceArg(arguments, 0, "reachables");
            // A missing second argument becomes an empty string; either way the string goes to
            // ReachableExcludesImpl.
            ReachableExcludes excludes = new ReachableExcludesImpl(Args.isMissing(arguments, 1) ? "" : Args.getString(arguments, 1));
            Set<Long> seen = new HashSet<>();
            // The start is marked as seen before the walk, so a cycle back to it never adds it to
            // the result.
            seen.add(start.getInstanceId());
            List<Object> reachables = new ArrayList<>();
            ArrayDeque<Instance> pending = new ArrayDeque<>();
            pending.add(start);
            // Breadth-first walk: with a→b, b→a and b→c, a gives new b, b gives seen a and new c,
            // c gives nothing, so the result is [b, c].
            while (!pending.isEmpty()) {
                for (Instance referee : referees(pending.poll(), excludes)) {
                    // seen.add returns false for an id already present, which both removes
                    // duplicates from the result and stops revisits.
                    if (seen.add(referee.getInstanceId())) {
                        reachables.add(ObjectInstance.create(referee));
                        pending.add(referee);
                    }
                }
            }
            // The whole reachable set is collected before anything is returned.
            return new ReadOnlyArray(reachables.toArray());
        }
    }

    /**
     * {@code referees(obj)}: the array of objects obj refers to directly.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Referees implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Referees receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") Referees receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Args.checkArity(arguments, 1, 1);
            // No excludes: every object field and array element counts.
            Collection<Instance> referees = referees(instanceArg(arguments, 0, "referees"), null);
            Object[] values = new Object[referees.size()];
            int i = 0;
            for (Instance referee : referees) {
                // Wrapped in the order referees yields them, which is first-seen order.
                values[i++] = ObjectInstance.create(referee);
            }
            return new ReadOnlyArray(values);
        }
    }

    /**
     * {@code referrers(obj)}: the enumeration of the objects that refer to obj, each once.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Referrers implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Referrers receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") Referrers receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Args.checkArity(arguments, 1, 1);
            Map<Long, Instance> referrers = new LinkedHashMap<>();
            // Each reference is a Value pointing at obj; its defining instance is the object that
            // holds it.
            for (Value reference : instanceArg(arguments, 0, "referrers").getReferences()) {
                Instance referrer = reference.getDefiningInstance();
                if (referrer != null) {
                    // An object that refers through several fields or elements is kept once, at
                    // its first reference.
                    referrers.putIfAbsent(referrer.getInstanceId(), referrer);
                }
            }
            // A lazy iterator: each referrer is wrapped by ObjectInstance.create only when the
            // guest iterates to it, after duplicates are already removed.
            return new InteropIterator(referrers.values().iterator(), ObjectInstance::create);
        }
    }

    /**
     * {@code refers(from, to)}: whether from refers to to directly.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Refers implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Refers receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(@SuppressWarnings("unused") Refers receiver, Object[] arguments, @CachedLibrary(limit = "1") InteropLibrary interop) throws ArityException {
            Args.checkArity(arguments, 2, 2);
            Instance from = toInstance(arguments[0]);
            Instance to = toInstance(arguments[1]);
            if (from == null || to == null) {
                // The message names the first argument that is not a heap object, checking from
                // before to.
                throw notAHeapObject(interop.toDisplayString(from == null ? arguments[0] : arguments[1]));
            }
            return refers(from, to);
        }

        @TruffleBoundary
        private static boolean refers(Instance from, Instance to) {
            for (Instance referee : referees(from, null)) {
                // Linear scan over the direct referees of from, with nothing excluded; static
                // fields count when from is a Class object.
                if (referee.getInstanceId() == to.getInstanceId()) {
                    return true;
                }
            }
            return false;
        }

        @TruffleBoundary
        private static HeapException notAHeapObject(Object displayString) {
            String text;
            try {
                // toDisplayString yields a value interop expects to be a string, so a failing
                // asString is treated as unreachable.
                text = InteropLibrary.getUncached().asString(displayString);
            } catch (UnsupportedMessageException ex) {
                throw CompilerDirectives.shouldNotReachHere(ex);
            }
            return new HeapException("refers needs two heap objects: " + text + " is none");
        }
    }

    /**
     * {@code root(obj)}: the root of obj if obj is a GC root, else null.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Root implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") Root receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") Root receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Args.checkArity(arguments, 1, 1);
            Instance instance = instanceArg(arguments, 0, "root");
            // getGCRoots may give null or an empty collection for an object that is no root; both
            // give NULL.
            Collection<GCRoot> roots = instance.getJavaClass().getHeap().getGCRoots(instance);
            // When the object is a root more than once, only the first root the collection yields
            // is returned.
            return roots == null || roots.isEmpty() ? HeapLanguage.NULL : new ObjectRoot(roots.iterator().next());
        }
    }

    /**
     * {@code sizeof(obj)}: the shallow size of obj in bytes.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class SizeOf implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") SizeOf receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") SizeOf receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Args.checkArity(arguments, 1, 1);
            return instanceArg(arguments, 0, "sizeof").getSize();
        }
    }

    /**
     * {@code toHtml(x)}: heap objects and classes as HTML links naming them, arrays as
     * {@code [ e1, e2 ]} and objects with members as {@code { key: value, ... }} with each part
     * rendered so in turn, anything else as its text.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class ToHtml implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") ToHtml receiver) {
            return true;
        }

        @ExportMessage
        static Object execute(@SuppressWarnings("unused") ToHtml receiver, Object[] arguments, @CachedLibrary(limit = "3") InteropLibrary call) throws ArityException, UnsupportedMessageException {
            Args.checkArity(arguments, 1, 1);
            return html(arguments[0], call);
        }

        private static String html(Object value, InteropLibrary interop) throws UnsupportedMessageException {
            // Heap objects are checked first, so a heap wrapper that also has members renders as a
            // link.
            Instance instance = toInstance(value);
            if (instance != null) {
                return link(instance);
            }
            if (interop.isNull(value)) {
                return "null";
            }
            // Strings, numbers, booleans and executables always use their display text, even if
            // they have elements or members; arrays are tried before members, so a value with both
            // renders as an array.
            if (!interop.isString(value) && !interop.isNumber(value) && !interop.isBoolean(value) && !interop.isExecutable(value)) {
                if (interop.hasArrayElements(value)) {
                    return elements(value);
                }
                if (interop.hasMembers(value)) {
                    return members(value);
                }
            }
            return text(interop.toDisplayString(value));
        }

        @TruffleBoundary
        private static String link(Instance instance) {
            JavaClass clazz = classObject(instance);
            if (clazz != null) {
                // Class objects link by class id in hex, e.g. id 255 of java.util.Map gives <a
                // href='class/0xff'>class java.util.Map</a>.
                return "<a href='class/0x" + Long.toHexString(clazz.getJavaClassId()) + "'>class " + escape(clazz.getName()) + "</a>";
            }
            // Other objects link by hex instance id and show the decimal id after the class name,
            // e.g. id 255 of java.lang.String gives <a
            // href='object/0xff'>java.lang.String#255</a>.
            return "<a href='object/0x" + Long.toHexString(instance.getInstanceId()) + "'>" + escape(instance.getJavaClass().getName()) + "#" + instance.getInstanceId() + "</a>";
        }

        private static String escape(String name) {
            // & is replaced first, so the & of the entities added next is not escaped again; e.g.
            // A<B> becomes A&lt;B&gt;.
            return name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        /**
         * {@code [ e1, e2 ]}, unreadable elements left out.
         */
        @TruffleBoundary
        private static String elements(Object array) throws UnsupportedMessageException {
            InteropLibrary interop = InteropLibrary.getUncached(array);
            // An empty array gives [] instead of "[  ]"; elements 1 and 2 give [ 1, 2 ].
            StringJoiner html = new StringJoiner(", ", "[ ", " ]").setEmptyValue("[]");
            long size = interop.getArraySize(array);
            for (long i = 0; i < size; i++) {
                // Readability is checked first, so an InvalidArrayIndexException below is not
                // expected.
                if (interop.isArrayElementReadable(array, i)) {
                    try {
                        Object element = interop.readArrayElement(array, i);
                        // Each element gets its own uncached library and is rendered by html in
                        // turn.
                        html.add(html(element, InteropLibrary.getUncached(element)));
                    } catch (InvalidArrayIndexException ex) {
                        throw CompilerDirectives.shouldNotReachHere(ex);
                    }
                }
            }
            return html.toString();
        }

        /**
         * {@code { key: value, ... }} of the readable members that are not methods.
         */
        @TruffleBoundary
        private static String members(Object object) throws UnsupportedMessageException {
            InteropLibrary interop = InteropLibrary.getUncached(object);
            Object keys = interop.getMembers(object);
            InteropLibrary keysInterop = InteropLibrary.getUncached(keys);
            // Example: a member a with value 1 and a method m give { a: 1 }; with no eligible
            // members the result is {}.
            StringJoiner html = new StringJoiner(", ", "{ ", " }").setEmptyValue("{}");
            long size = keysInterop.getArraySize(keys);
            for (long i = 0; i < size; i++) {
                try {
                    // Member keys are read as strings from the keys array that getMembers returns.
                    String key = InteropLibrary.getUncached().asString(keysInterop.readArrayElement(keys, i));
                    // Methods and unreadable members are left out.
                    if (interop.isMemberReadable(object, key) && !interop.isMemberInvocable(object, key)) {
                        Object value = interop.readMember(object, key);
                        html.add(key + ": " + html(value, InteropLibrary.getUncached(value)));
                    }
                } catch (InvalidArrayIndexException | UnknownIdentifierException ex) {
                    throw CompilerDirectives.shouldNotReachHere(ex);
                }
            }
            return html.toString();
        }

        @TruffleBoundary
        private static String text(Object displayString) throws UnsupportedMessageException {
            // The display string is read back as a Java String through interop.
            return InteropLibrary.getUncached().asString(displayString);
        }
    }
}
