/*
 * Checks that a heap dump holding a recorded guest call stack replays as live execution.
 * `recordedDump` writes one such dump per run: a thread `main` whose frames `inner` and `outer`
 * each point at a statement inside `CODE`. `replayInDebugger` evaluates that dump as an `hprof`
 * source under a debugger session and records each stop. The tests compare the stops with the
 * replay option on and off, run the dump through a launcher with an Insight trace, check the
 * experimental warning, and replay a plain dump from `Fixture`.
 */
package com.oracle.truffle.heap.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.truffle.api.debug.DebugStackFrame;
import com.oracle.truffle.api.debug.DebugValue;
import com.oracle.truffle.api.debug.Debugger;
import com.oracle.truffle.api.debug.DebuggerSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.graalvm.tools.insight.heap.HeapDump;
import org.graalvm.tools.insight.heap.HeapDump.ClassInstance;
import org.graalvm.tools.insight.heap.HeapDump.ObjectInstance;
import org.junit.Test;

public class ReplayTest {

    private static final String CODE = "function outer(n, who) {\n  return inner(n / 2);\n}\nfunction inner(x) {\n  return x * 2;\n}\n";

    /**
     * Holds the dump once it is fully written. It is read and set only inside the synchronized
     * `recordedDump`.
     */
    private static File recorded;

    /**
     * A dump as Insight writes it: one thread, {@code inner} (frame 0) called by {@code outer}.
     * Written once a run, after removing the index that the heap library cached for an older one.
     */
    private static synchronized File recordedDump() throws Exception {
        if (recorded != null) {
            return recorded;
        }
        File file = new File("target/recorded.hprof");
        // `listFiles` returns null when the cache directory is absent, so an empty array stands
        // in. Deleting the files stops an index cached for an earlier dump at this path from being
        // used with the rewritten file.
        File[] cache = new File(file.getPath() + ".hwcache").listFiles();
        for (File f : cache == null ? new File[0] : cache) {
            Files.delete(f.toPath());
        }
        try (HeapDump.Builder builder = HeapDump.newHeapBuilder(new FileOutputStream(file))) {
            builder.dumpHeap(heap -> {
                ClassInstance lang = heap.newClass("lang:js").dumpClass();
                // These classes are named after Truffle's `SourceImpl$Key`, `Source` and
                // `SourceSection` and are chained key to source to section. Each section therefore
                // reaches `CODE` and the name `calc.js` through its source.
                ClassInstance keyClass = heap.newClass("com.oracle.truffle.api.source.SourceImpl$Key").field("uri", String.class).field("content", String.class)
                                .field("mimeType", String.class).field("name", String.class).dumpClass();
                ClassInstance sourceClass = heap.newClass("com.oracle.truffle.api.source.Source").field("key", keyClass).dumpClass();
                ClassInstance sectionClass = heap.newClass("com.oracle.truffle.api.source.SourceSection").field("source", sourceClass).field("charIndex", int.class)
                                .field("charLength", int.class).dumpClass();
                ObjectInstance key = heap.newInstance(keyClass).put("content", heap.dumpString(CODE)).put("mimeType", heap.dumpString("application/javascript"))
                                .put("name", heap.dumpString("calc.js")).dumpInstance();
                ObjectInstance source = heap.newInstance(sourceClass).put("key", key).dumpInstance();
                String outerStatement = "return inner(n / 2);";
                String innerStatement = "return x * 2;";
                // `charIndex` is where the statement starts in `CODE`. The first line "function
                // outer(n, who) {" is 24 characters plus a newline, and two spaces of indent
                // follow, so `outer`'s statement starts at 27 with length 20.
                ObjectInstance outerSection = heap.newInstance(sectionClass).put("source", source).putInt("charIndex", CODE.indexOf(outerStatement))
                                .putInt("charLength", outerStatement.length()).dumpInstance();
                ObjectInstance innerSection = heap.newInstance(sectionClass).put("source", source).putInt("charIndex", CODE.indexOf(innerStatement))
                                .putInt("charLength", innerStatement.length()).dumpInstance();
                // The field `none` is declared but never put, so it stays empty. That is why the
                // expected scope shows `none=null`.
                ObjectInstance outerFrame = heap.newInstance(heap.newClass("frame:outer").field("n", Integer.class).field("who", String.class).field("none", Object.class).dumpClass())
                                .put("n", heap.dumpPrimitive(42)).put("who", heap.dumpString("Ann")).dumpInstance();
                ObjectInstance innerFrame = heap.newInstance(heap.newClass("frame:inner").field("x", Double.class).dumpClass()).put("x", heap.dumpPrimitive(21.0)).dumpInstance();
                heap.newThread("main").addStackFrame(lang, "inner", "calc.js", 5, innerFrame, innerSection).addStackFrame(lang, "outer", "calc.js", 2, outerFrame, outerSection)
                                .dumpThread();
            });
        }
        // The cache is set only after the builder has closed. If writing fails, the field stays
        // null and the next call writes the dump again.
        recorded = file;
        return file;
    }

    /**
     * Replays the dump under the debugger, from its first statement into the next one; one line
     * per stop, with the frames that have a source section.
     */
    private static List<String> replayInDebugger(File dump, boolean replayOption) throws Exception {
        List<String> stops = new ArrayList<>();
        // Standard error goes to a discarded buffer, so output such as the experimental warning
        // does not reach the console.
        try (Engine engine = Engine.create();
                        Context context = Context.newBuilder().engine(engine).option("hprof.replay", String.valueOf(replayOption)).err(new ByteArrayOutputStream()).build();
                        DebuggerSession session = Debugger.find(engine).startSession(event -> {
                            DebugStackFrame top = event.getTopStackFrame();
                            // A `TreeMap` sorts the scope's values by name. This makes the printed
                            // map stable, for example `{n=42, none=null, who=Ann}`.
                            Map<String, String> values = new TreeMap<>();
                            for (DebugValue value : top.getScope().getDeclaredValues()) {
                                values.put(value.getName(), value.toDisplayString());
                            }
                            List<String> stack = new ArrayList<>();
                            for (DebugStackFrame frame : event.getStackFrames()) {
                                // Only frames with a source section are listed, so the stack part
                                // of a stop names just the replayed guest frames.
                                if (frame.getSourceSection() != null) {
                                    stack.add(frame.getName());
                                }
                            }
                            // Each stop becomes one line: frame name, source name, start line,
                            // sorted values and stack, for example `inner calc.js:5 {x=21.0}
                            // [inner, outer]`.
                            stops.add(top.getName() + " " + top.getSourceSection().getSource().getName() + ":" + top.getSourceSection().getStartLine() + " " + values + " " + stack);
                            // The first stop steps into the next statement, and every later stop
                            // continues. Together these give the two expected stops.
                            if (stops.size() == 1) {
                                event.prepareStepInto(1);
                            } else {
                                event.prepareContinue();
                            }
                        })) {
            // Suspends at the first statement that runs, which is the first stop.
            session.suspendNextExecution();
            Value heap = context.eval(Source.newBuilder("hprof", dump).build());
            // Without the option, the evaluated value has to be executed for the frames to run.
            // With the option, evaluation alone must produce the same stops.
            if (!replayOption) {
                heap.execute();
            }
        }
        return stops;
    }

    @Test
    public void theDebuggerStopsInEachRecordedFrame() throws Exception {
        // `outer`, the bottom recorded frame, is reached first, and stepping into it then reaches
        // `inner` with both frames on the stack.
        List<String> expected = List.of("outer calc.js:2 {n=42, none=null, who=Ann} [outer]", "inner calc.js:5 {x=21.0} [inner, outer]");
        File dump = recordedDump();
        assertEquals(expected, replayInDebugger(dump, false));
        assertEquals(expected, replayInDebugger(dump, true));
    }

    @Test
    public void theStartReplaysWithHprofReplay() throws Exception {
        File trace = new File("target/replay-trace.js");
        // On each statement entered, the trace prints the name, source name and line, the same
        // shape as the start of a debugger stop.
        Files.writeString(trace.toPath(), "insight.on('enter', ctx => print(`${ctx.name} ${ctx.source.name}:${ctx.line}`), {statements: true});\n");
        String output = Fixture.launch("--insight=" + trace.getPath(), "--hprof.replay", recordedDump().getPath());
        // Both lines must appear together and in this order, so `outer` has to run before `inner`.
        assertTrue(output, output.contains("outer calc.js:2\ninner calc.js:5\n"));
    }

    @Test
    public void theWarningShowsUnlessSwitchedOff() throws Exception {
        assertEquals("[hprof] Warning: support for .hprof files is experimental\n", load(Context.newBuilder()));
        // `hprof.warn` is set here with experimental options allowed. Set to false, it leaves the
        // error stream empty.
        assertEquals("", load(Context.newBuilder().allowExperimentalOptions(true).option("hprof.warn", "false")));
    }

    /**
     * Evaluates `Fixture`'s dump in the given builder's context and returns whatever was written
     * to its error stream.
     */
    private static String load(Context.Builder builder) throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        try (Context context = builder.err(err).build()) {
            context.eval(Source.newBuilder("hprof", Fixture.dump()).build());
        }
        return err.toString();
    }

    @Test
    public void aPlainJdkDumpReplaysWithoutError() throws Exception {
        try (Context context = Context.newBuilder().option("hprof.replay", "true").err(new ByteArrayOutputStream()).build()) {
            Value heap = context.eval(Source.newBuilder("hprof", Fixture.dump()).build());
            // A dump with no recorded frames still evaluates, and executing the result gives null.
            assertTrue(heap.execute().isNull());
        }
    }
}
