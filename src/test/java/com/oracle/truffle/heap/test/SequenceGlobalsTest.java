/*
 * Tests the sequence functions that the `hprof` language exposes as bindings. Some tests call them
 * through a launched query script and others call them directly through polyglot values. Each test
 * opens a fresh context with full access and closes it afterwards, so switching off string
 * expressions in one test cannot leak into another. The tests cover arity and type error messages,
 * string predicates, and a `javac` run that has the annotation processor compile the main sources.
 */
package com.oracle.truffle.heap.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SequenceGlobalsTest {

    /**
     * With full host access, this Java array is passed in as an array argument.
     */
    private static final int[] NUMBERS = {1, 2, 3};

    private Context context;

    @Before
    public void open() {
        context = Context.newBuilder().allowAllAccess(true).build();
    }

    @After
    public void close() {
        context.close();
    }

    private Value function(String name) {
        return context.getBindings("hprof").getMember(name);
    }

    /**
     * `fail` throws an `AssertionError`, which is not a `RuntimeException`. The catch clause
     * therefore never swallows it, and an action that throws nothing still fails the test.
     */
    private static void expectError(String message, Runnable action) {
        try {
            action.run();
            fail("no error: " + message);
        } catch (RuntimeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains(message));
        }
    }

    @Test
    public void aQueryUsesEveryFunction() throws Exception {
        String output = Fixture.launch("--polyglot", "src/test/resources/queries/sequences.js", Fixture.dump().getPath());
        assertTrue(output, output.contains("length 2 count 2 2\n"
                        + "map 30 40 50 0/2 1/2\n"
                        + "sum 120 80\n"
                        + "max 50 Cid min 30 Ann\n"
                        + "sort 30 40 50 50 40 30\n"
                        + "top Cid Bob\n"
                        + "unique 30 40 50 2 3\n"
                        + "contains true false true false\n"
                        + "concat 4 1 2 80\n"
                        + "toArray 3 0 1 2 2\n"));
    }

    @Test
    public void wrongArgumentsAreArityAndTypeErrors() {
        // `count` takes one or two arguments, and `contains` takes exactly two. The messages give
        // these arities.
        expectError("Expected 1-2 argument(s) but got 0", () -> function("count").execute());
        expectError("Expected 2 argument(s) but got 1", () -> function("contains").execute(NUMBERS));
        expectError("Expected 2 argument(s) but got 3", () -> function("contains").execute(NUMBERS, "it", 1));
        expectError("Argument 0 must be an array or an enumeration", () -> function("length").execute(42));
        expectError("Argument 0 must be an array or an enumeration", () -> function("contains").execute(42, "it == 1"));
        expectError("Argument 1 must be a function or a string expression", () -> function("contains").execute(NUMBERS, 42));
    }

    @Test
    public void stringExpressionsCanBeSwitchedOff() {
        // The cast passes null as the single argument rather than as a null varargs array.
        function("setScriptLanguage").execute((Object) null);
        expectError("String expressions are switched off", () -> function("count").execute(NUMBERS, "it > 1"));
        expectError("String expressions are switched off", () -> function("contains").execute(NUMBERS, "it > 1"));
    }

    @Test
    public void containsUsesEachExpressionItIsGiven() {
        Value contains = function("contains");
        assertTrue(contains.execute(NUMBERS, "it == 2").asBoolean());
        assertFalse(contains.execute(NUMBERS, "it == 5").asBoolean());
        // Besides `it`, a string expression can use `index` and `array`. It is true for the
        // element at index 2 of the three-element array.
        assertTrue(contains.execute(NUMBERS, "index == 2 && array.length == 3").asBoolean());
    }

    @Test
    public void theDslProcessorGeneratesTheNodes() throws Exception {
        Path out = Files.createDirectories(Paths.get("target", "dsl-check"));
        // The tools' own `javac` compiles with the test classpath as both classpath and processor
        // path. Class files and generated sources both go to `target/dsl-check`.
        List<String> args = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "javac").toString(), "-d", out.toString(), "-s", out.toString(),
                        "-cp", System.getProperty("java.class.path"), "-processorpath", System.getProperty("java.class.path")));
        // `Files.walk` keeps directories open, so the stream is closed with try-with-resources.
        try (Stream<Path> files = Files.walk(Paths.get("src", "main", "java"))) {
            // the committed *Gen.java files and the provider are what the processor emits
            args.addAll(files.map(Path::toString).filter(f -> f.endsWith(".java") && !f.endsWith("Gen.java") &&
                            !f.endsWith("HeapLanguageProvider.java") && !f.endsWith("module-info.java")).collect(Collectors.toList()));
        }
        // Merging stderr into stdout lets a single read drain all compiler output. This means the
        // process cannot block on an unread stream before `waitFor`.
        Process javac = new ProcessBuilder(args).redirectErrorStream(true).start();
        String output = new String(javac.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test, with the compiler's output as the message.
        assertEquals(output, 0, javac.waitFor());
    }
}
