/**
 * Polyglot language with ability to process Heap dumps.
 *
 */
module com.oracle.truffle.heap {
    // Modules that read this one also read these GraalVM modules without declaring them.
    requires transitive org.graalvm.collections;
    requires transitive org.graalvm.polyglot;
    requires transitive org.graalvm.nativeimage;
    requires transitive org.graalvm.truffle;
    requires transitive org.graalvm.word;

    // Lets Truffle find HeapLanguageProvider through Java's ServiceLoader mechanism.
    provides com.oracle.truffle.api.provider.TruffleLanguageProvider with com.oracle.truffle.heap.HeapLanguageProvider;

    requires java.logging;
    requires org.graalvm.visualvm.lib.jfluid.heap;
}
