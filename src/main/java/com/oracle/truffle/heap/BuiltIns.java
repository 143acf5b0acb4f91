/*
 * Three executable interop objects add setup helpers beside the OQL functions. Each checks for
 * exactly one argument through Args.checkArity and runs behind a TruffleBoundary.
 * BindGlobalSymbols copies the current context's symbol map into a guest object, member by member.
 * SetScriptLanguage changes the script language stored in that same context, which
 * HeapLanguage.compileExpression reads later. WrapVisitor wraps a guest object in a VisitorObject;
 * HeapLanguage.globalSymbols puts all three into the symbol map after the OQL functions.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.heap.interop.Args;

import java.util.Map;

/**
 * The built-ins beside the OQL functions: {@code bindGlobalSymbols(bindings)} writes all the
 * functions into a bindings object, {@code setScriptLanguage(id)} sets the language of string
 * expressions ({@code null} switches them off), {@code wrapVisitor(visitor)} makes a
 * {@link VisitorObject}.
 */
final class BuiltIns {

    private BuiltIns() {
    }

    @ExportLibrary(InteropLibrary.class)
    static final class BindGlobalSymbols implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") BindGlobalSymbols receiver) {
            // Always executable, so guest code can call the object like a function; execute does
            // all argument checking.
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") BindGlobalSymbols receiver, Object[] arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            Args.checkArity(arguments, 1, 1);
            InteropLibrary interop = InteropLibrary.getUncached();
            // Entries are written in the symbol map's order, which HeapLanguage builds as a
            // LinkedHashMap, so a failure part way leaves the earlier symbols already bound.
            for (Map.Entry<String, Object> symbol : HeapLanguage.getContext().symbols.entrySet()) {
                try {
                    interop.writeMember(arguments[0], symbol.getKey(), symbol.getValue());
                } catch (UnknownIdentifierException ex) {
                    // A member name the bindings object rejects becomes a type error on the
                    // arguments; an UnsupportedMessageException from writeMember passes out
                    // unchanged.
                    throw UnsupportedTypeException.create(arguments, "Cannot bind " + symbol.getKey() + " in " + interop.toDisplayString(arguments[0]));
                }
            }
            // The bindings object passed in is returned itself, now holding the symbols.
            return arguments[0];
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class SetScriptLanguage implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") SetScriptLanguage receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") SetScriptLanguage receiver, Object[] arguments) throws ArityException, UnsupportedTypeException {
            Args.checkArity(arguments, 1, 1);
            HeapLanguage.Context context = HeapLanguage.getContext();
            // A missing argument maps to null, which compileExpression reads as string expressions
            // being switched off; otherwise the argument is read through Args.getString.
            String language = Args.isMissing(arguments, 0) ? null : Args.getString(arguments, 0);
            // The id must be a public language of this context, e.g. "js" only when JavaScript is
            // available; on failure the stored language stays unchanged and a HeapException
            // reaches the user.
            if (language != null && !context.env.getPublicLanguages().containsKey(language)) {
                throw new HeapException("No language " + language + " in this context: it cannot be the script language");
            }
            // Kept per context and read by every later compileExpression call; functions already
            // cached stay under keys that carry their old language.
            context.scriptLanguage = language;
            return HeapLanguage.NULL;
        }
    }

    @ExportLibrary(InteropLibrary.class)
    static final class WrapVisitor implements TruffleObject {

        @ExportMessage
        static boolean isExecutable(@SuppressWarnings("unused") WrapVisitor receiver) {
            return true;
        }

        @ExportMessage
        @TruffleBoundary
        static Object execute(@SuppressWarnings("unused") WrapVisitor receiver, Object[] arguments) throws ArityException, UnsupportedTypeException {
            Args.checkArity(arguments, 1, 1);
            // The check runs before wrapping, so here a VisitorObject is only created around an
            // object that VisitorObject.canVisit accepts.
            if (!VisitorObject.canVisit(arguments[0])) {
                throw UnsupportedTypeException.create(arguments, "The visitor has no visit(Object) method");
            }
            return new VisitorObject(arguments[0]);
        }
    }
}
