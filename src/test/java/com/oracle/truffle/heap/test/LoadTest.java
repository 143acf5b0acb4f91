/*
 * Tests the loading of dumps. A dump evaluated as an hprof source gives the heap value, a file
 * that is no dump fails as a guest error naming the file, and the launcher runs examples/query.js.
 * Each test makes its own context, closed by try-with-resources.
 */
package com.oracle.truffle.heap.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.junit.Test;

public class LoadTest {

    @Test
    public void evalOfADumpGivesTheHeap() throws Exception {
        try (Context context = Context.create("hprof")) {
            Value heap = context.eval(Source.newBuilder("hprof", Fixture.dump()).build());
            assertTrue(heap.canInvokeMember("forEachObject"));
            assertEquals("com.oracle.truffle.heap.test.Fixture$Person", heap.invokeMember("findClass", Fixture.Person.class.getName()).getMember("name").asString());
        }
    }

    @Test
    public void aFileThatIsNoDumpIsAnError() throws Exception {
        // Both suffixes fail alike, so the check rests on the contents, not on the file's
        // extension.
        for (String suffix : new String[]{".hprof", ".txt"}) {
            File file = File.createTempFile("not-a-dump", suffix);
            file.deleteOnExit();
            Files.writeString(file.toPath(), "JAVA PROFILE? no, some text");
            try (Context context = Context.create("hprof")) {
                context.eval(Source.newBuilder("hprof", file).build());
                // fail throws an AssertionError, which is not a PolyglotException, so it escapes
                // the catch.
                fail();
            } catch (PolyglotException ex) {
                assertTrue(ex.isGuestException());
                assertTrue(ex.getMessage(), ex.getMessage().contains(file.getPath() + " is not a heap dump"));
            }
        }
    }

    @Test
    public void theStartRunsTheReadmeQuery() throws Exception {
        String output = Fixture.launch("--polyglot", "examples/query.js", Fixture.dump().getPath());
        // (?s) lets .* cross newlines. The output needs a classes count line directly followed by
        // a strings count line, then a threads line with main somewhere after it.
        assertTrue(output, output.matches("(?s).*\\d+ classes\n\\d+ strings\nthreads: .*main.*"));
    }
}
