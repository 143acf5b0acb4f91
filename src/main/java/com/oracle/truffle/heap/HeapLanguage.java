/*
 * Registers the Heap language with Truffle. Each polyglot context gets a Context holding the
 * symbol map of OQL functions and built-ins, its top scope, a cache of compiled expressions and
 * the current script language. initializeContext exports those symbols to the polyglot bindings
 * when allowed. parse accepts only a file that starts with the hprof header, loads it with
 * HeapFactory and returns a call target whose root node gives the resulting ObjectHeap, replaying
 * it first if the option is set. compileExpression turns OQL string expressions into guest
 * functions in the script language and caches them in the Context.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.instrumentation.ProvidedTags;
import com.oracle.truffle.api.instrumentation.StandardTags;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.api.source.Source;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionKey;
import org.graalvm.polyglot.io.ByteSequence;
import org.graalvm.visualvm.lib.jfluid.heap.Heap;
import org.graalvm.visualvm.lib.jfluid.heap.HeapFactory;

/**
 * The Heap language: loads a Java heap dump ({@code .hprof}) as an {@link ObjectHeap} and offers
 * the OQL functions in its top scope.
 */
@TruffleLanguage.Registration(id = HeapLanguage.ID, name = "Heap", byteMimeTypes = HeapLanguage.MIME_TYPE, interactive = false, fileTypeDetectors = HeapFileType.class)
@ProvidedTags({StandardTags.StatementTag.class, StandardTags.RootTag.class})
public final class HeapLanguage extends TruffleLanguage<HeapLanguage.Context> {

    public static final String ID = "hprof";
    public static final String MIME_TYPE = "application/x-netbeans-profiler-hprof";
    // Every accepted dump starts with these 17 bytes; parse compares them as ISO-8859-1 text.
    static final String HEADER = "JAVA PROFILE 1.0.";

    // One shared instance stands for null, e.g. as the result of built-ins that have nothing to
    // return.
    public static final TruffleObject NULL = new NullValue();

    // Both options are read by parse: REPLAY is off by default, and WARN is on by default, so each
    // parse prints the experimental warning.
    static final OptionKey<Boolean> REPLAY = new OptionKey<>(false);
    static final OptionKey<Boolean> WARN = new OptionKey<>(true);

    private static final LanguageReference<HeapLanguage> LANGUAGE = LanguageReference.create(HeapLanguage.class);
    private static final ContextReference<Context> CONTEXT = ContextReference.create(HeapLanguage.class);

    /**
     * The state of the language in one polyglot context.
     */
    static final class Context {
        final Env env;
        final Map<String, Object> symbols;
        final TopScope scope;
        /**
         * Compiled expression functions, keyed by language, argument names and text; filled by
         * compileExpression.
         */
        final Map<String, Object> expressions = new HashMap<>();
        /**
         * Set by the constructor and changed by setScriptLanguage; null means string expressions
         * are switched off.
         */
        String scriptLanguage;

        Context(Env env) {
            this.env = env;
            this.symbols = globalSymbols();
            // The top scope is built over the same map object that initializeContext and
            // bindGlobalSymbols write out.
            this.scope = new TopScope(symbols);
            // Defaults to JavaScript only when "js" is a public language of this context;
            // otherwise expressions stay switched off until setScriptLanguage picks a language.
            this.scriptLanguage = env.getPublicLanguages().containsKey("js") ? "js" : null;
        }
    }

    @Override
    protected Context createContext(Env env) {
        return new Context(env);
    }

    @Override
    protected void initializeContext(Context context) {
        // Exporting needs polyglot bindings access; without it, the symbols are reachable only
        // through the top scope or bindGlobalSymbols.
        if (context.env.isPolyglotBindingsAccessAllowed()) {
            for (Map.Entry<String, Object> entry : context.symbols.entrySet()) {
                context.env.exportSymbol(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    protected Object getScope(Context context) {
        return context.scope;
    }

    @Override
    protected OptionDescriptors getOptionDescriptors() {
        return new HeapLanguageOptionDescriptors();
    }

    @Override
    protected CallTarget parse(ParsingRequest request) throws Exception {
        Context context = CONTEXT.get(null);
        Source source = request.getSource();
        // HeapFactory reads the dump from a java.io.File, so a source without a path, e.g. one
        // built from a literal string, is refused before its content is looked at.
        if (source.getPath() == null) {
            throw new HeapException(source.getName() + " is not a file: a heap dump is loaded from a .hprof file");
        }
        // ISO-8859-1 maps each char from 0 to 255 to one byte, so a character source yields the
        // same bytes for the header check as a byte source would.
        ByteSequence bytes = source.hasBytes() ? source.getBytes() : ByteSequence.create(source.getCharacters().toString().getBytes(StandardCharsets.ISO_8859_1));
        // The length test comes first, so subSequence is never asked for 17 bytes of a shorter
        // source; e.g. a 10-byte file fails here with the not-a-heap-dump message.
        if (bytes.length() < HEADER.length() || !HEADER.equals(new String(bytes.subSequence(0, HEADER.length()).toByteArray(), StandardCharsets.ISO_8859_1))) {
            throw new HeapException(source.getPath() + " is not a heap dump: it does not begin with " + HEADER);
        }
        if (context.env.getOptions().get(WARN)) {
            // Autoflush makes the warning appear at once on the context's error stream; the
            // wrapper is not closed, so env.err() stays open.
            PrintStream err = new PrintStream(context.env.err(), true);
            err.println("[hprof] Warning: support for .hprof files is experimental");
        }
        Heap heap;
        try {
            // The whole dump is loaded during parse, before the call target runs; an IOException
            // surfaces as a HeapException carrying the library's message.
            heap = HeapFactory.createHeap(new File(source.getPath()));
        } catch (IOException ex) {
            throw new HeapException(source.getPath() + " cannot be loaded: " + ex.getMessage());
        }
        // The replay option is read once here and fixed in the root node, so a later change of the
        // option needs a new parse.
        return new LoadRootNode(this, new ObjectHeap(heap), context.env.getOptions().get(REPLAY)).getCallTarget();
    }

    /**
     * Gives the loaded heap, after replaying it when {@code hprof.replay} is set.
     */
    private static final class LoadRootNode extends RootNode {
        private final ObjectHeap heap;
        private final boolean replay;

        LoadRootNode(HeapLanguage language, ObjectHeap heap, boolean replay) {
            super(language);
            this.heap = heap;
            this.replay = replay;
        }

        @Override
        public Object execute(VirtualFrame frame) {
            if (replay) {
                // The call target's call arguments are passed on to the replay as given.
                ObjectHeap.Execute.noCacheReplay(heap, frame.getArguments());
            }
            return heap;
        }

        @Override
        public boolean isInternal() {
            // Internal, so tools do not show this loading step as guest code.
            return true;
        }
    }

    static HeapLanguage get() {
        // Both lookups pass null and resolve from the context entered on the current thread, so
        // they rely on a context being entered.
        return LANGUAGE.get(null);
    }

    static Context getContext() {
        return CONTEXT.get(null);
    }

    private static Map<String, Object> globalSymbols() {
        // A LinkedHashMap keeps this insertion order, which is the order of export and binding;
        // each call builds new function objects for the new Context.
        Map<String, Object> symbols = new LinkedHashMap<>();
        symbols.put("allocTrace", new OQLGlobalSymbols.AllocTrace());
        symbols.put("classof", new OQLGlobalSymbols.ClassOf());
        symbols.put("identical", new OQLGlobalSymbols.Identical());
        symbols.put("reachables", new OQLGlobalSymbols.Reachables());
        symbols.put("referees", new OQLGlobalSymbols.Referees());
        symbols.put("referrers", new OQLGlobalSymbols.Referrers());
        symbols.put("refers", new OQLGlobalSymbols.Refers());
        symbols.put("root", new OQLGlobalSymbols.Root());
        symbols.put("sizeof", new OQLGlobalSymbols.SizeOf());
        symbols.put("toHtml", new OQLGlobalSymbols.ToHtml());
        symbols.put("concat", new OQLSequenceGlobals.Concat());
        symbols.put("contains", new OQLSequenceGlobals.Contains());
        symbols.put("count", new OQLSequenceGlobals.Count());
        symbols.put("length", new OQLSequenceGlobals.Length());
        symbols.put("map", new OQLSequenceGlobals.Map());
        symbols.put("max", new OQLSequenceGlobals.Max());
        symbols.put("min", new OQLSequenceGlobals.Min());
        symbols.put("sort", new OQLSequenceGlobals.Sort());
        symbols.put("sum", new OQLSequenceGlobals.Sum());
        symbols.put("toArray", new OQLSequenceGlobals.ToArray());
        symbols.put("top", new OQLSequenceGlobals.Top());
        symbols.put("unique", new OQLSequenceGlobals.Unique());
        symbols.put("bindGlobalSymbols", new BuiltIns.BindGlobalSymbols());
        symbols.put("setScriptLanguage", new BuiltIns.SetScriptLanguage());
        symbols.put("wrapVisitor", new BuiltIns.WrapVisitor());
        return symbols;
    }

    /**
     * Compiles a string expression over the given argument names in the script language into an
     * executable. JavaScript expressions are wrapped into a function; in another language the
     * expression must itself evaluate to one.
     */
    @TruffleBoundary
    public static Object compileExpression(String expression, String... argumentNames) {
        Context context = getContext();
        String language = context.scriptLanguage;
        if (language == null) {
            throw new HeapException("String expressions are switched off (setScriptLanguage(null)): cannot evaluate '" + expression + "'");
        }
        // Example: language "js", arguments ("it", "i") and expression "it.size > 10" give the key
        // "js:it,i:it.size > 10".
        String key = language + ':' + String.join(",", argumentNames) + ':' + expression;
        Object function = context.expressions.get(key);
        if (function == null) {
            // For that example, the JavaScript text is "(function(it, i) { return (it.size > 10);
            // })"; other languages get the expression unchanged.
            String text = "js".equals(language) ? "(function(" + String.join(", ", argumentNames) + ") { return (" + expression + "); })" : expression;
            // parsePublic compiles the text and call() evaluates it once; that result, not the
            // source, is cached, so a repeated expression skips both parsing and evaluation.
            function = context.env.parsePublic(Source.newBuilder(language, text, "expression").build()).call();
            context.expressions.put(key, function);
        }
        return function;
    }
}
