package com.oracle.truffle.heap.test;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The small program whose heap the tests query: run in a child JVM, it builds known objects
 * and dumps its heap to the file named by its argument.
 */
public final class Fixture {

    public static class Person {
        final String name;
        final int age;
        Person friend;
        final int[] numbers;
        final Object[] items;

        Person(String name, int age) {
            this.name = name;
            this.age = age;
            // Ann's numbers are {30, 31, 32}.
            this.numbers = new int[]{age, age + 1, age + 2};
            // The array holds the name and the object itself, so every Person is its own referrer
            // through items.
            this.items = new Object[]{name, this};
        }
    }

    public static class Employee extends Person {
        final boolean manager;

        Employee(String name, int age, boolean manager) {
            super(name, age);
            this.manager = manager;
        }
    }

    /** Its {@code finalize()} never returns, so objects found finalizable after it stay queued. */
    public static class Blocking {
        @Override
        protected void finalize() throws InterruptedException {
            // Counts down before blocking, so leavePending knows the finalizer thread has reached
            // this call.
            BLOCKED.countDown();
            // Nothing ever counts this latch down, so the finalizer thread waits here for good.
            new CountDownLatch(1).await();
        }
    }

    /** Finalizable: the JVM does not queue objects whose {@code finalize()} is empty. */
    public static class Pending {
        final String name;

        Pending(String name) {
            this.name = name;
        }

        @Override
        protected void finalize() {
            System.out.println(name + " is finalized");
        }
    }

    private static final CountDownLatch BLOCKED = new CountDownLatch(1);

    public static final int COUNT = 3;
    /**
     * Kept in a static so these objects are live in the dump and reachable as the statics member
     * people.
     */
    public static Person[] people;
    /**
     * The array is held only by this soft reference, so it has no strong path from a root.
     */
    public static SoftReference<Object[]> soft;

    private Fixture() {
    }

    /** The dump of this program, made once under {@code target/}. */
    public static synchronized File dump() throws Exception {
        File file = new File("target/fixture.hprof");
        // A dump left by an earlier run is reused, so a change to this class shows only after the
        // file is removed.
        if (!file.exists()) {
            Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                            "--add-opens=java.base/java.lang.ref=ALL-UNNAMED", Fixture.class.getName(), file.getPath()).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("the fixture did not dump its heap");
            }
        }
        return file;
    }

    /**
     * Runs the polyglot launcher, as the README's start does, and gives what it printed; fails
     * if it does not end normally.
     */
    public static String launch(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                        "org.graalvm.launcher.PolyglotLauncher", "--engine.WarnInterpreterOnly=false"));
        command.addAll(Arrays.asList(args));
        // Reading the whole output before waitFor keeps the child from blocking on a full pipe;
        // stderr is merged so failures show in it.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new AssertionError("the launcher failed:\n" + output);
        }
        return output;
    }

    public static void main(String[] args) throws Exception {
        build();
        leavePending();
        // true dumps only live objects; Dee and Eve survive because the finalizer queue still
        // holds them.
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(new File(args[0]).getAbsolutePath(), true);
    }

    private static void build() {
        Person ann = new Person("Ann", 30);
        Person bob = new Employee("Bob", 40, true);
        Person cid = new Person("Cid", 50);
        ann.friend = bob;
        bob.friend = cid;
        // Ann.friend is Bob, Bob.friend is Cid, Cid.friend stays null.
        people = new Person[]{ann, bob, cid};
        soft = new SoftReference<>(new Object[]{"only softly reachable"});
    }

    /** Leaves Dee and Eve in the finalizer's queue, behind a finalizer that never returns. */
    private static void leavePending() throws Exception {
        // Unreferenced at once, so a GC can queue it for finalization.
        new Blocking();
        while (!BLOCKED.await(10, TimeUnit.MILLISECONDS)) {
            System.gc();
        }
        // Made only after the finalizer thread is stuck, so these are queued but never finalized.
        new Pending("Dee");
        new Pending("Eve");
        Field queue = Class.forName("java.lang.ref.Finalizer").getDeclaredField("queue");
        Field length = ReferenceQueue.class.getDeclaredField("queueLength");
        queue.setAccessible(true);
        length.setAccessible(true);
        // A length of 2 means both Dee and Eve are queued; the stuck Blocking has already been
        // taken off.
        while (length.getLong(queue.get(null)) < 2) {
            System.gc();
            Thread.sleep(10);
        }
    }
}
