/*
 * Tests the built-in functions that the hprof language puts in its bindings. Before each test a
 * new context with all access allowed is built and the fixture's heap dump is evaluated in it as
 * an hprof source, so no test sees another's context. Most tests call the functions from the
 * bindings or from the heap value. One test runs a query script through the launcher in a child
 * JVM and searches its printed output.
 */
package com.oracle.truffle.heap.test;

import static com.oracle.truffle.heap.test.HeapObjectTest.expectError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.graalvm.visualvm.lib.jfluid.heap.Instance;
import org.graalvm.visualvm.lib.jfluid.heap.JavaClass;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BuiltInsTest {

    /**
     * Class.getName gives the binary name with the $ separator of a nested class, which is the
     * form the tests look up in the dump.
     */
    private static final String PERSON = Fixture.Person.class.getName();

    private Context context;
    private Value heap;
    private Value bindings;

    @Before
    public void load() throws Exception {
        context = Context.newBuilder().allowAllAccess(true).build();
        // Fixture.dump() starts the child JVM only while target/fixture.hprof does not exist, so
        // later tests reuse the first dump.
        heap = context.eval(Source.newBuilder("hprof", Fixture.dump()).build());
        bindings = context.getBindings("hprof");
    }

    @After
    public void close() {
        context.close();
    }

    @Test
    public void aQueryBindsTheFunctionsIntoItsGlobalScope() throws Exception {
        String output = Fixture.launch("--polyglot", "src/test/resources/queries/builtins.js", Fixture.dump().getPath());
        // The numbers match the fixture's three people and their ages of 30, 40 and 50 set in
        // Fixture.build.
        assertTrue(output, output.contains("bound: " + PERSON + " 3 30,40,50\n"));
    }

    @Test
    public void theTopScopeHoldsEveryFunction() {
        String[] names = {"allocTrace", "classof", "identical", "reachables", "referees", "referrers", "refers", "root", "sizeof", "toHtml", "concat", "contains", "count",
                        "length", "map", "max", "min", "sort", "sum", "toArray", "top", "unique", "bindGlobalSymbols", "setScriptLanguage", "wrapVisitor"};
        // The keys are compared as a List, so the bindings must hold exactly these names in
        // exactly this order.
        assertEquals(List.of(names), new ArrayList<>(bindings.getMemberKeys()));
        Value global = context.eval("js", "({})");
        // bindGlobalSymbols must give back the very object it was handed, after filling it with
        // every name checked below.
        assertEquals(global, bindings.getMember("bindGlobalSymbols").execute(global));
        for (String name : names) {
            assertTrue(name, global.getMember(name).canExecute());
            assertTrue(name, context.getPolyglotBindings().getMember(name).canExecute());
        }
    }

    @Test
    public void setScriptLanguageSwitchesStringExpressions() {
        Value setScriptLanguage = bindings.getMember("setScriptLanguage");
        // The cast makes null the single argument, rather than a null varargs array; null switches
        // string expressions off.
        setScriptLanguage.execute((Object) null);
        expectError("String expressions are switched off", () -> heap.invokeMember("forEachObject", "true", PERSON));
        setScriptLanguage.execute("js");
        heap.invokeMember("forEachObject", "true", PERSON);
        expectError("No language python in this context", () -> setScriptLanguage.execute("python"));
        expectError("Expected 1 argument", () -> setScriptLanguage.execute());
    }

    /**
     * visit answers true for the second value it gets, so a wrapped visit walking a longer
     * sequence stops there.
     */
    public static final class Visitor {
        final List<Object> visited = new ArrayList<>();

        @HostAccess.Export
        public boolean visit(Object value) {
            visited.add(value);
            return visited.size() == 2;
        }
    }

    @Test
    public void aVisitorReceivesInstancesUntilItAnswersTrue() {
        Visitor visitor = new Visitor();
        Value wrapped = bindings.getMember("wrapVisitor").execute(visitor);
        // objects(PERSON) may give an Employee as well as a Person, hence the check on the shared
        // Fixture$ prefix; the visit stops after two items because the visitor answered true.
        assertTrue(wrapped.invokeMember("visit", heap.invokeMember("objects", PERSON)).asBoolean());
        assertEquals(2, visitor.visited.size());
        assertTrue(((Instance) visitor.visited.get(1)).getJavaClass().getName().startsWith(PERSON.replace("Person", "")));
        visitor.visited.clear();
        // Person has the single subclass Employee, so the visitor sees one item, never answers
        // true, and the wrapped visit gives false.
        assertFalse(wrapped.invokeMember("visit", heap.invokeMember("findClass", PERSON).invokeMember("subclasses")).asBoolean());
        assertEquals(Fixture.Employee.class.getName(), ((JavaClass) visitor.visited.get(0)).getName());
        expectError("The visitor has no visit(Object) method", () -> bindings.getMember("wrapVisitor").execute(new Object()));
        expectError("Expected 1 argument", () -> wrapped.invokeMember("visit"));
    }
}
