/*
 * Tests how heap objects, arrays, classes and GC roots look to polyglot code. The tests cover
 * field reads, strings and boxed values read as plain values, identity taken from the heap object,
 * root members and error messages. One context and heap serve the whole class. people() walks from
 * the Fixture class to its static people array on each call.
 */
package com.oracle.truffle.heap.test;

import static com.oracle.truffle.heap.test.HeapObjectTest.expectError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ObjectModelTest {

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

    private static Value people() {
        return heap.invokeMember("findClass", Fixture.class.getName()).getMember("statics").getMember("people");
    }

    @Test
    public void aQueryReadsObjectsArraysAndClasses() throws Exception {
        String output = Fixture.launch("--polyglot", "src/test/resources/queries/objects.js", Fixture.dump().getPath());
        assertTrue(output, output.contains("fields: Ann 31 Bob 50\n"));
        assertTrue(output, output.contains("arrays: 3 32 2 Ann 3\n"));
        assertTrue(output, output.contains("class: com.oracle.truffle.heap.test.Fixture$Person java.lang.Object 3\n"));
        assertTrue(output, output.contains("fields: age:I friend:L items:L name:L numbers:L\n"));
        assertTrue(output, output.contains("subclasses: com.oracle.truffle.heap.test.Fixture$Employee true false true\n"));
        assertTrue(output, output.matches("(?s).*\nroot: [a-zA-Z ]+\n.*"));
    }

    @Test
    public void stringsAndBoxedValuesActAsValues() {
        Value bob = people().getArrayElement(1);
        assertEquals("Bob", bob.getMember("name").asString());
        assertTrue(bob.getMember("manager").asBoolean());
        Value integers = heap.invokeMember("findClass", "java.lang.Integer$IntegerCache").getMember("statics").getMember("cache");
        // IntegerCache's cache starts at -128, so index 130 holds 130 - 128 = 2, read as a plain
        // int because boxed values act as values.
        assertEquals(2, integers.getArrayElement(130).asInt());
        assertTrue(heap.invokeMember("findClass", "java.lang.Boolean").getMember("statics").getMember("TRUE").asBoolean());
    }

    @Test
    public void identityIsThatOfTheHeapObject() {
        Value ann = people().getArrayElement(0);
        Value again = people().getArrayElement(0);
        // Two separate reads of the same array element must be equal.
        assertEquals(ann, again);
        assertNotEquals(ann, people().getArrayElement(1));
        assertTrue(ann.toString().startsWith(Fixture.Person.class.getName() + "#"));
        assertEquals(ann.toString(), ann.invokeMember("toString").asString());
        // JavaScript's === also sees the two reads as the same object.
        assertTrue(context.eval("js", "(a, b) => a === b").execute(ann, again).asBoolean());
        assertFalse(ann.hasArrayElements());
    }

    @Test
    public void aRootHasItsMembers() {
        Value roots = heap.invokeMember("roots");
        // roots is walked like an enumeration with hasMoreElements and nextElement until the first
        // Java frame root; the test returns there.
        while (roots.invokeMember("hasMoreElements").asBoolean()) {
            Value root = roots.invokeMember("nextElement");
            if (root.getMember("type").asString().equals("Java frame")) {
                assertTrue(root.getMember("referrer").getMember("name").isString());
                assertTrue(root.getMember("description").asString().contains("Java frame"));
                assertTrue(root.getMember("id").asLong() != 0);
                return;
            }
        }
        // This is reached only if no root of type Java frame turned up.
        throw new AssertionError("no Java frame root");
    }

    @Test
    public void errors() {
        Value ann = people().getArrayElement(0);
        // A missing field on an object gives null, while invoking an unknown member on a class is
        // an error.
        assertNull(ann.getMember("nothing"));
        expectError("non-existent member key 'nothing'", () -> heap.invokeMember("findClass", Fixture.class.getName()).invokeMember("nothing"));
        expectError("Expected 1 argument", () -> heap.invokeMember("findClass", Fixture.class.getName()).invokeMember("isSubclassOf"));
        // numbers holds age, age + 1 and age + 2, so 3 is one past its end.
        expectError("Invalid array index 3", () -> ann.getMember("numbers").getArrayElement(3));
        // Negative indexes are rejected as well.
        expectError("Invalid array index -1", () -> people().getArrayElement(-1));
    }
}
