/*
 * Tests the functions that bindGlobalSymbols puts into the JavaScript bindings. One context serves
 * the whole class: it is set up once, the functions are bound into the js scope, and ann, the
 * first element of Fixture.people, is added there for the scripts. A launched symbols.js query is
 * checked against values read straight from the dump through HeapFactory. The other tests evaluate
 * JavaScript in the shared context or call the hprof bindings with bad arguments.
 */
package com.oracle.truffle.heap.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.regex.Pattern;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.graalvm.visualvm.lib.jfluid.heap.HeapFactory;
import org.graalvm.visualvm.lib.jfluid.heap.ObjectArrayInstance;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GlobalSymbolsTest {

    private static final String PERSON = Fixture.Person.class.getName();
    private static final String EMPLOYEE = Fixture.Employee.class.getName();
    private static Context context;

    @BeforeClass
    public static void load() throws Exception {
        context = Context.newBuilder().allowAllAccess(true).build();
        Value heap = context.eval(Source.newBuilder("hprof", Fixture.dump()).build());
        Value js = context.getBindings("js");
        // Binding must come first: the JavaScript evaluated by later tests calls classof,
        // reachables and toHtml as plain globals.
        context.getBindings("hprof").getMember("bindGlobalSymbols").execute(js);
        js.putMember("ann", heap.invokeMember("findClass", Fixture.class.getName()).getMember("statics").getMember("people").getArrayElement(0));
    }

    @AfterClass
    public static void close() {
        context.close();
    }

    @Test
    public void aQueryOnTheFixtureObjects() throws Exception {
        String output = Fixture.launch("--polyglot", "src/test/resources/queries/symbols.js", Fixture.dump().getPath());
        // Reading the same dump without the language gives Ann's size, the expected value of the
        // sizeof line.
        ObjectArrayInstance people = (ObjectArrayInstance) HeapFactory.createHeap(Fixture.dump()).getJavaClassByName(Fixture.class.getName()).getValueOfStaticField("people");
        String expected = String.join("\n",
                        "classof: " + EMPLOYEE,
                        "identical: true false",
                        "referees: Bob int[] java.lang.Object[] java.lang.String",
                        "referrers: Ann " + PERSON + "[] java.lang.Object[]",
                        "refers: true false",
                        "reachables: true true false",
                        "excluded: false false",
                        "root: thread object true null",
                        "sizeof: " + people.getValues().get(0).getSize(),
                        "toHtml: <a href='object/0x");
        assertTrue(output, output.contains(expected));
        // Pattern.quote is needed because the $ and dots of the class name are regex
        // metacharacters.
        assertTrue(output, Pattern.compile("toHtml: <a href='object/0x[0-9a-f]+'>" + Pattern.quote(EMPLOYEE) + "#\\d+</a>\n").matcher(output).find());
    }

    @Test
    public void wrongArgumentsAreErrors() {
        Value symbols = context.getBindings("hprof");
        assertError(IllegalArgumentException.class, "Expected 1 argument(s) but got 0", () -> symbols.getMember("classof").execute());
        assertError(IllegalArgumentException.class, "sizeof needs a heap object as argument 1", () -> symbols.getMember("sizeof").execute("Ann"));
        // Unlike the two calls above, this error reaches the host as a PolyglotException, and
        // assertError compares the exact class.
        assertError(PolyglotException.class, "refers needs two heap objects: 42 is none", () -> symbols.getMember("refers").execute(context.getBindings("js").getMember("ann"), 42));
    }

    /**
     * fail throws an AssertionError, which is not a RuntimeException, so it escapes the catch. The
     * type check uses equals, so a subclass of the expected type fails.
     */
    private static void assertError(Class<? extends RuntimeException> type, String message, Runnable call) {
        try {
            call.run();
            fail(message);
        } catch (RuntimeException ex) {
            assertEquals(type, ex.getClass());
            assertTrue(ex.getMessage(), ex.getMessage().contains(message));
        }
    }

    @Test
    public void reachablesSkipsTheExcludedFieldsAlsoOfSubclasses() {
        // Person.items is excluded in Bob (an Employee) too; Employee.friend only in Bob: Bob is reached, Cid not
        Value labels = context.eval("js", "const r = reachables(ann, ' " + PERSON + ".items, " + EMPLOYEE + ".friend ');" +
                        "Array.from({length: r.length}, (_, i) => r[i].name !== undefined ? String(r[i].name) : classof(r[i]).name).sort().join(' ')");
        // The list is trimmed of its blanks. With Person.items and Employee.friend excluded, Ann's
        // name, numbers and friend Bob are reached, and from Bob his name and numbers. The two
        // strings add their byte[] contents, which gives seven labels. Ann, the start, is not
        // among them.
        assertEquals("Bob byte[] byte[] int[] int[] java.lang.String java.lang.String", labels.asString());
    }

    @Test
    public void toHtmlOfArraysAndScriptObjects() {
        String html = context.eval("js", "toHtml([1, 'two', ann, [], {n: 3, f() {}, c: classof(ann), o: {}}])").asString();
        String person = Pattern.quote(PERSON);
        // matches needs the whole string. The function f is absent from the expected text, the
        // class is shown as a class link and the empty array and object as [] and {}.
        assertTrue(html, html.matches("\\[ 1, two, <a href='object/0x[0-9a-f]+'>" + person + "#\\d+</a>, \\[\\], " +
                        "\\{ n: 3, c: <a href='class/0x[0-9a-f]+'>class " + person + "</a>, o: \\{\\} \\} \\]"));
    }
}
