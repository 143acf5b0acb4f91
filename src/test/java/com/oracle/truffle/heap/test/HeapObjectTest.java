/*
 * Tests the members of the heap value that evaluating a dump gives. One context and heap serve the
 * whole class. The tests check a launched heap.js query's output, the exact member set, livepaths
 * with and without weak references, and the errors of bad calls. expectError is shared with
 * BuiltInsTest and ObjectModelTest.
 */
package com.oracle.truffle.heap.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HeapObjectTest {

    private static final String PERSON = Fixture.Person.class.getName();

    private static Context context;
    private static Value heap;

    @BeforeClass
    public static void load() throws Exception {
        context = Context.newBuilder().allowAllAccess(true).build();
        heap = context.eval(Source.newBuilder("hprof", Fixture.dump()).build());
    }

    @AfterClass
    public static void close() {
        context.close();
    }

    @Test
    public void aQueryWalksTheHeap() throws Exception {
        String output = Fixture.launch("--polyglot", "src/test/resources/queries/heap.js", Fixture.dump().getPath());
        assertTrue(output, output.contains("forEachObject: 3 2 1\n"));
        assertTrue(output, output.contains("objects: Bob,Cid\n"));
        assertTrue(output, output.contains("findObject: Cid 50\n"));
        assertTrue(output, output.contains("findClass: " + PERSON + "\n"));
        assertTrue(output, output.contains("classes: true roots: true\n"));
        assertTrue(output, output.contains("livepaths: true true true\n"));
        // Dee and Eve are the two Pending objects that Fixture.leavePending keeps queued behind a
        // finalizer that never returns.
        assertTrue(output, output.contains("finalizables: Dee,Eve\n"));
    }

    @Test
    public void membersAreTheNineFunctions() {
        // As sets, the order is free but no extra member may appear.
        assertEquals(new HashSet<>(Arrays.asList("forEachClass", "forEachObject", "findClass", "findObject", "classes", "objects", "finalizables", "livepaths", "roots")),
                        heap.getMemberKeys());
        assertTrue(heap.canInvokeMember("livepaths"));
    }

    @Test
    public void livepathsFollowWeakReferencesOnlyIfAsked() {
        // The soft field holds a SoftReference whose array is reachable only through it.
        Value soft = heap.invokeMember("findClass", Fixture.class.getName()).getMember("statics").getMember("soft").getMember("referent");
        // Without the second argument no live path counts the soft reference, so the result is
        // empty; with true at least one path is found.
        assertEquals(0, heap.invokeMember("livepaths", soft).getArraySize());
        assertTrue(heap.invokeMember("livepaths", soft, true).getArraySize() > 0);
    }

    @Test
    public void errors() {
        // An unknown class gives null here, while forEachObject and objects throw for one.
        assertTrue(heap.invokeMember("findClass", "no.such.Class").isNull());
        expectError("non-existent member key 'nothing'", () -> heap.invokeMember("nothing"));
        expectError("Expected 1-3 argument", () -> heap.invokeMember("forEachObject"));
        expectError("must be a function or a string expression", () -> heap.invokeMember("forEachObject", 42));
        expectError("Class no.such.Class is not in the heap", () -> heap.invokeMember("forEachObject", "it", "no.such.Class"));
        expectError("Class no.such.Class is not in the heap", () -> heap.invokeMember("objects", "no.such.Class"));
    }

    /**
     * Only the message is checked, not the exception type. The AssertionError from fail is not a
     * RuntimeException and passes through the catch.
     */
    static void expectError(String message, Runnable action) {
        try {
            action.run();
            fail("no error: " + message);
        } catch (RuntimeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains(message));
        }
    }
}
