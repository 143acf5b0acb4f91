/*
 * Rebuilds the recorded guest thread stacks of a dump as a chain of Truffle call targets that
 * instruments can observe. create scans the GC roots once, grouping frame roots by thread and
 * frame number and keeping threads whose whole stack is marked as recorded. It then builds one
 * FrameRootNode per stack element, from the innermost frame outward, each calling the one built
 * before it. Every frame's body is a ReplayNode tagged as root wrapping a ReplayNode tagged as
 * statement, whose direct call runs the inner frame, and ReplayNodeWrapper lets probes see both. A
 * ReplayRootNode finally calls each thread's outermost frame in turn, and rebuilt Source objects
 * are shared through a map keyed by heap instance id.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.frame.FrameDescriptor;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.instrumentation.InstrumentableNode;
import com.oracle.truffle.api.instrumentation.ProbeNode;
import com.oracle.truffle.api.instrumentation.StandardTags;
import com.oracle.truffle.api.instrumentation.Tag;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.nodes.DirectCallNode;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.api.source.Source;
import com.oracle.truffle.api.source.SourceSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.graalvm.visualvm.lib.jfluid.heap.FieldValue;
import org.graalvm.visualvm.lib.jfluid.heap.GCRoot;
import org.graalvm.visualvm.lib.jfluid.heap.Heap;
import org.graalvm.visualvm.lib.jfluid.heap.Instance;
import org.graalvm.visualvm.lib.jfluid.heap.JavaFrameGCRoot;
import org.graalvm.visualvm.lib.jfluid.heap.ThreadObjectGCRoot;

/**
 * Replays the thread stacks recorded in a heap dump: each recorded frame becomes a root node
 * named after its recorded root name, whose frame holds the recorded locals and whose statement,
 * at the recorded source section, calls the next inner frame. Frames come from threads whose
 * stack elements are of classes {@code lang:<language id>}; a dump without them replays nothing.
 */
final class HeapReplay {

    /**
     * LANG_PREFIX marks the stack element classes of recorded frames, e.g. lang:js for language
     * js; FRAME_PREFIX marks the classes of locals objects.
     */
    private static final String LANG_PREFIX = "lang:";
    private static final String FRAME_PREFIX = "frame:";
    private static final String SECTION_CLASS = "com.oracle.truffle.api.source.SourceSection";

    private HeapReplay() {
    }

    @TruffleBoundary
    static CallTarget create(HeapLanguage language, Heap heap) {
        // Maps thread instance id to frame number to the heap objects rooted in that frame, such
        // as locals and source section objects.
        Map<Long, Map<Integer, List<Instance>>> frameRoots = new HashMap<>();
        List<ThreadObjectGCRoot> threads = new ArrayList<>();
        for (GCRoot root : heap.getGCRoots()) {
            if (root instanceof JavaFrameGCRoot) {
                JavaFrameGCRoot frameRoot = (JavaFrameGCRoot) root;
                long thread = frameRoot.getThreadGCRoot().getInstance().getInstanceId();
                frameRoots.computeIfAbsent(thread, k -> new HashMap<>()).computeIfAbsent(frameRoot.getFrameNumber(), k -> new ArrayList<>()).add(root.getInstance());
            } else if (root instanceof ThreadObjectGCRoot && isRecorded(((ThreadObjectGCRoot) root).getStackTrace())) {
                // A thread with any stack element outside the lang: classes is skipped entirely,
                // so a mixed stack replays nothing.
                threads.add((ThreadObjectGCRoot) root);
            }
        }
        // One Source per dumped source key object, shared across all threads, so frames from the
        // same script get the same Source.
        Map<Long, Source> sources = new HashMap<>();
        List<CallTarget> outermost = new ArrayList<>();
        for (ThreadObjectGCRoot thread : threads) {
            // A thread with no frame roots still replays, with frames that lack locals and source
            // sections.
            Map<Integer, List<Instance>> recorded = frameRoots.getOrDefault(thread.getInstance().getInstanceId(), Map.of());
            StackTraceElement[] stack = thread.getStackTrace();
            CallTarget inner = null;
            // stack[0] is the innermost frame, so the callee is built first: stack [a, b, c] gives
            // a with no inner call, b calling a and c calling b, and c is kept as outermost; frame
            // roots numbered i belong to stack[i].
            for (int i = 0; i < stack.length; i++) {
                Instance locals = null;
                SourceSection section = null;
                for (Instance instance : recorded.getOrDefault(i, List.of())) {
                    String className = instance.getJavaClass().getName();
                    // If several objects of one kind are rooted in the same frame, the last one
                    // listed wins.
                    if (className.startsWith(FRAME_PREFIX)) {
                        locals = instance;
                    } else if (SECTION_CLASS.equals(className)) {
                        // The language id is the class name after the prefix, e.g. lang:js gives
                        // js.
                        section = section(instance, stack[i].getClassName().substring(LANG_PREFIX.length()), sources);
                    }
                }
                inner = new FrameRootNode(language, stack[i].getMethodName(), section, locals, inner).getCallTarget();
            }
            // inner now holds the outermost frame's target; it would be null only for an empty
            // stack, which isRecorded already excludes.
            outermost.add(inner);
        }
        return new ReplayRootNode(language, outermost).getCallTarget();
    }

    private static boolean isRecorded(StackTraceElement[] stack) {
        // A null or empty stack counts as unrecorded; otherwise every element's class must start
        // with lang:.
        if (stack == null || stack.length == 0) {
            return false;
        }
        for (StackTraceElement element : stack) {
            if (element.getClassName() == null || !element.getClassName().startsWith(LANG_PREFIX)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds a recorded {@code SourceSection}, its source from the dumped text, name and mime
     * type; {@code null} when the dump lacks the text.
     */
    private static SourceSection section(Instance section, String languageId, Map<Long, Source> sources) {
        // Walks section.source.key; if any link is not a heap object, the section cannot be
        // rebuilt and null is returned.
        Object sourceValue = section.getValueOfField("source");
        Object key = sourceValue instanceof Instance ? ((Instance) sourceValue).getValueOfField("key") : null;
        if (!(key instanceof Instance)) {
            return null;
        }
        Instance keyInstance = (Instance) key;
        // The cache is checked before content is read, so each key object becomes a Source once.
        Source source = sources.get(keyInstance.getInstanceId());
        if (source == null) {
            String content = string(keyInstance.getValueOfField("content"));
            if (content == null) {
                return null;
            }
            String name = string(keyInstance.getValueOfField("name"));
            // A missing name falls back to "unnamed"; the mime type is passed as read, which may
            // be null.
            source = Source.newBuilder(languageId, content, name == null ? "unnamed" : name).mimeType(string(keyInstance.getValueOfField("mimeType"))).build();
            sources.put(keyInstance.getInstanceId(), source);
        }
        Object index = section.getValueOfField("charIndex");
        Object length = section.getValueOfField("charLength");
        // Bounds are checked against the rebuilt text: content of 10 chars with charIndex 8 and
        // charLength 5 gives 13 > 10, so the section is unavailable but the frame keeps its
        // source.
        if (!(index instanceof Integer) || !(length instanceof Integer) || (Integer) index < 0 || (Integer) index + (Integer) length > source.getLength()) {
            return source.createUnavailableSection();
        }
        return source.createSection((Integer) index, (Integer) length);
    }

    private static String string(Object value) {
        // The raw field value is first turned into a guest value so interop can tell whether it is
        // a string; any non-string gives null.
        Object guest = ObjectInstance.toGuest(value);
        InteropLibrary interop = InteropLibrary.getUncached();
        try {
            return interop.isString(guest) ? interop.asString(guest) : null;
        } catch (UnsupportedMessageException ex) {
            return null;
        }
    }

    /**
     * Runs the recorded stacks of the threads one after the other.
     */
    private static final class ReplayRootNode extends RootNode {
        /**
         * One call node per thread, in the order the threads were found among the GC roots.
         */
        @Children private final DirectCallNode[] threads;

        ReplayRootNode(HeapLanguage language, List<CallTarget> threads) {
            super(language);
            this.threads = new DirectCallNode[threads.size()];
            for (int i = 0; i < this.threads.length; i++) {
                this.threads[i] = DirectCallNode.create(threads.get(i));
            }
        }

        @Override
        @ExplodeLoop
        public Object execute(VirtualFrame frame) {
            // The array is fixed at construction, so ExplodeLoop can unroll this; each call runs a
            // whole thread stack down to its innermost frame before the next thread starts.
            for (DirectCallNode thread : threads) {
                thread.call();
            }
            return HeapLanguage.NULL;
        }

        @Override
        public boolean isInternal() {
            return true;
        }
    }

    /**
     * One recorded frame: its locals are frame slots named after the fields of its
     * {@code frame:<name>} object. They are auxiliary slots, which the default scope of a node
     * shows to a debugger.
     */
    private static final class FrameRootNode extends RootNode {
        private final String name;
        private final SourceSection section;
        /**
         * slots[i] and values[i] belong together: the frame slot and the guest value of the i-th
         * field of the locals object, converted once at construction.
         */
        @CompilationFinal(dimensions = 1) private final int[] slots;
        @CompilationFinal(dimensions = 1) private final Object[] values;
        @Child private ReplayNode body;

        FrameRootNode(HeapLanguage language, String name, SourceSection section, Instance locals, CallTarget inner) {
            // Each frame gets a fresh descriptor, so slot names of different frames never clash.
            super(language, new FrameDescriptor());
            this.name = name;
            this.section = section;
            List<FieldValue> fields = locals == null ? List.of() : locals.getFieldValues();
            this.slots = new int[fields.size()];
            this.values = new Object[fields.size()];
            for (int i = 0; i < slots.length; i++) {
                String field = fields.get(i).getField().getName();
                // findOrAddAuxiliarySlot returns the existing slot for a repeated name, so a later
                // field with the same name overwrites the earlier value at execution.
                slots[i] = getFrameDescriptor().findOrAddAuxiliarySlot(field);
                values[i] = ObjectInstance.toGuest(locals.getValueOfField(field));
            }
            // Body shape: a RootTag node whose only child is a StatementTag node holding the call
            // into the inner frame, so instruments see root entry, then the statement, then the
            // inner frame; the innermost statement has no call and returns NULL.
            this.body = new ReplayNode(true, section, new ReplayNode(false, section, null, inner == null ? null : DirectCallNode.create(inner)), null);
        }

        @Override
        @ExplodeLoop
        public Object execute(VirtualFrame frame) {
            for (int i = 0; i < slots.length; i++) {
                // Locals are written anew on every call and before the body runs, so a debugger
                // suspended at the statement already sees them.
                frame.setAuxiliarySlot(slots[i], values[i]);
            }
            return body.execute(frame);
        }

        @Override
        public String getName() {
            // The recorded method name, which tools show as the frame's name in stack traces.
            return name;
        }

        @Override
        public SourceSection getSourceSection() {
            return section;
        }
    }

    /**
     * The body of a frame (tagged {@code RootTag}) or its statement (tagged
     * {@code StatementTag}), which calls the next inner frame if there is one.
     */
    static class ReplayNode extends Node implements InstrumentableNode {
        /**
         * true selects RootTag for a frame body; false selects StatementTag for its statement.
         */
        private final boolean root;
        private final SourceSection section;
        @Child private ReplayNode statement;
        @Child private DirectCallNode call;

        ReplayNode(boolean root, SourceSection section, ReplayNode statement, DirectCallNode call) {
            this.root = root;
            this.section = section;
            this.statement = statement;
            this.call = call;
        }

        ReplayNode(ReplayNode delegate) {
            // Copies only the tag kind and section; a wrapper built through this constructor
            // reaches the children only through its delegate.
            this(delegate.root, delegate.section, null, null);
        }

        Object execute(VirtualFrame frame) {
            // The root-tagged node built by FrameRootNode has a statement and runs it; the
            // statement node has none and makes the call instead.
            if (statement != null) {
                return statement.execute(frame);
            }
            if (call != null) {
                call.call();
            }
            return HeapLanguage.NULL;
        }

        @Override
        public boolean isInstrumentable() {
            // A frame with a null section has no instrumentable nodes, so it gives no root or
            // statement events; an unavailable section is still non-null.
            return section != null;
        }

        @Override
        public boolean hasTag(Class<? extends Tag> tag) {
            // Each node carries exactly one tag, chosen by root.
            return tag == (root ? StandardTags.RootTag.class : StandardTags.StatementTag.class);
        }

        @Override
        public SourceSection getSourceSection() {
            return section;
        }

        @Override
        public WrapperNode createWrapper(ProbeNode probe) {
            // Instrumentation puts this wrapper in place of the node when a probe is attached.
            return new ReplayNodeWrapper(this, probe);
        }
    }

    /**
     * The wrapper through which instruments observe a {@link ReplayNode}.
     */
    static final class ReplayNodeWrapper extends ReplayNode implements InstrumentableNode.WrapperNode {
        @Child private ReplayNode delegateNode;
        @Child private ProbeNode probeNode;

        ReplayNodeWrapper(ReplayNode delegateNode, ProbeNode probeNode) {
            super(delegateNode);
            this.delegateNode = delegateNode;
            this.probeNode = probeNode;
        }

        @Override
        public ReplayNode getDelegateNode() {
            return delegateNode;
        }

        @Override
        public ProbeNode getProbeNode() {
            return probeNode;
        }

        @Override
        public NodeCost getCost() {
            // The wrapper itself does not count as a node for cost-based heuristics.
            return NodeCost.NONE;
        }

        @Override
        Object execute(VirtualFrame frame) {
            Object returnValue;
            // Loops only when the probe asks to reenter the node.
            for (;;) {
                boolean wasOnReturnExecuted = false;
                try {
                    probeNode.onEnter(frame);
                    returnValue = delegateNode.execute(frame);
                    // Set before onReturnValue, so a throwable from that callback is reported as
                    // coming after the return event ran.
                    wasOnReturnExecuted = true;
                    probeNode.onReturnValue(frame, returnValue);
                    break;
                } catch (Throwable t) {
                    // The probe decides: UNWIND_ACTION_REENTER runs the delegate again, a non-null
                    // value replaces the result, and null rethrows the original throwable.
                    Object result = probeNode.onReturnExceptionalOrUnwind(frame, t, wasOnReturnExecuted);
                    if (result == ProbeNode.UNWIND_ACTION_REENTER) {
                        continue;
                    } else if (result != null) {
                        returnValue = result;
                        break;
                    }
                    throw t;
                }
            }
            return returnValue;
        }
    }
}
