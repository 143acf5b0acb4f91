/*
 * Connects ObjectInstance to Truffle's InteropLibrary so that interop messages sent to heap
 * objects reach ObjectInstance's own methods. Loading the outer class runs a static block that
 * registers InteropLibraryExports. That export then hands out one of two library variants on
 * request: Uncached, usable from any call site, and Cached, held by a node for one receiver class.
 * Both variants capture the receiver's exact class when created and accept only receivers of that
 * exact class. Both forward each message to the same-named ObjectInstance method, differing only
 * in how they cast and whether calls cross a compilation boundary.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.utilities.TriState;

/**
 * Holder class with no instances; it exists only for its static registration and the nested export
 * types.
 */
@GeneratedBy(ObjectInstance.class)
final class ObjectInstanceGen {

    static {
        // Runs once, at class initialization; until this class is loaded, InteropLibrary lookups
        // for ObjectInstance receivers cannot find these exports.
        LibraryExport.register(ObjectInstance.class, new InteropLibraryExports());
    }

    /**
     * Private so that nothing creates instances; every member is static.
     */
    private ObjectInstanceGen() {
    }

    /**
     * Resolved once and shared by both accepts methods, which use its uncached instance only
     * inside assertions, so with assertions disabled it is never consulted at run time.
     */
    private static final com.oracle.truffle.api.library.LibraryFactory<com.oracle.truffle.api.library.DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = com.oracle.truffle.api.library.LibraryFactory.resolve(com.oracle.truffle.api.library.DynamicDispatchLibrary.class);

    /**
     * Factory registered with LibraryExport that builds InteropLibrary instances for
     * ObjectInstance receivers; the framework calls createUncached or createCached depending on
     * whether a caching node is involved.
     */
    @GeneratedBy(ObjectInstance.class)
    static class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // Ties this export to InteropLibrary as the library and ObjectInstance as the receiver
            // type; the remaining flag and number arguments are fixed constants.
            super(InteropLibrary.class, ObjectInstance.class, false, false, 0);
        }

        /**
         * Builds a fresh Uncached library whose receiver class is the exact class of
         * receiverValue; the assertion checks the type only when assertions are enabled, and
         * without them a wrong receiver fails in the Uncached constructor's cast with a
         * ClassCastException.
         */
        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            assert receiverValue instanceof ObjectInstance;
            InteropLibrary lib = new Uncached(receiverValue);
            return lib;
        }

        /**
         * Same as createUncached, but returns a Cached library meant to be held by a node and
         * reused for every receiver of the same exact class.
         */
        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            assert receiverValue instanceof ObjectInstance;
            return new Cached(receiverValue);
        }

        /**
         * Variant usable without being adopted into a node tree; each message is marked
         * TruffleBoundary, so compiled code calls it out of line instead of inlining
         * ObjectInstance's logic.
         */
        @GeneratedBy(ObjectInstance.class)
        static class Uncached extends InteropLibrary {

            /**
             * Exact runtime class of the receiver this library was created for; accepts compares
             * incoming receivers against it, so one instance serves all receivers of that class
             * but neither subclasses nor superclasses.
             */
            private final Class<? extends ObjectInstance> receiverClass_;

            protected Uncached(Object receiver) {
                receiverClass_ = ((ObjectInstance) receiver).getClass();
            }

            @TruffleBoundary
            @Override
            public boolean accepts(Object receiver_) {
                // Requires that receivers of the exported class do not also name a dynamic
                // dispatch target; a non-null dispatch result would mean the library should have
                // been chosen through DynamicDispatchLibrary instead of this export. Receivers of
                // other classes skip the check because the left side of the OR is already true.
                assert receiver_.getClass() != receiverClass_ || ObjectInstanceGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Exact-class test: for a library created from an ObjectInstance of class C, a
                // receiver of class C yields true while an instance of a subclass of C yields
                // false, so the caller must pick or create another library for it.
                return CompilerDirectives.isExact(receiver_, receiverClass_);
            }

            @Override
            public final boolean isAdoptable() {
                // Returning false keeps this shared instance from being inserted into an AST as a
                // child node.
                return false;
            }

            @Override
            public final NodeCost getCost() {
                // Reports megamorphic cost because this variant assumes nothing about the call
                // site's receivers beyond the class check and runs every message behind a
                // boundary.
                return NodeCost.MEGAMORPHIC;
            }

            @TruffleBoundary
            @Override
            protected TriState isIdenticalOrUndefined(Object receiverValue, Object obj) {
                // Every message repeats this assertion, so with assertions enabled a caller that
                // skipped accepts gets an AssertionError here rather than a wrong dispatch; the
                // plain cast that follows only needs the receiver to be some ObjectInstance.
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                // The TriState result lets ObjectInstance answer identical, not identical, or
                // undefined for obj; it is returned unchanged.
                return receiver_.isIdenticalOrUndefined(obj);
            }

            @TruffleBoundary
            @Override
            public int identityHashCode(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                // An UnsupportedMessageException from ObjectInstance propagates to the caller
                // unchanged, as it does for every other throwing message below.
                return receiver_.identityHashCode();
            }

            @TruffleBoundary
            @Override
            public boolean hasMembers(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                return receiver_.hasMembers();
            }

            @TruffleBoundary
            @Override
            public Object getMembers(Object receiverValue, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                // includeInternal is passed through unchanged, so ObjectInstance alone decides
                // which members count as internal.
                return receiver_.getMembers(includeInternal);
            }

            @TruffleBoundary
            @Override
            public boolean isMemberReadable(Object receiverValue, java.lang.String arg1) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                // Passing this library rather than a new one lets ObjectInstance send further
                // interop messages on the same receiver through a library already known to accept
                // its class.
                InteropLibrary receiverLibrary = this;;
                return receiver_.isMemberReadable(arg1, receiverLibrary);
            }

            @TruffleBoundary
            @Override
            public boolean isMemberInvocable(Object receiverValue, java.lang.String arg1) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                // Unlike isMemberReadable, this message hands over no library, so ObjectInstance
                // answers from the member name alone.
                return receiver_.isMemberInvocable(arg1);
            }

            @TruffleBoundary
            @Override
            public Object invokeMember(Object receiverValue, java.lang.String arg1, Object... arg2) throws UnsupportedMessageException, ArityException, UnknownIdentifierException, UnsupportedTypeException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                // The varargs array arg2 is handed over as is, so argument-count checks and any
                // ArityException or UnsupportedTypeException come from
                // ObjectInstance.invokeMember.
                return receiver_.invokeMember(arg1, arg2);
            }

            @TruffleBoundary
            @Override
            public Object readMember(Object receiverValue, java.lang.String arg1) throws UnknownIdentifierException, UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                // As in isMemberReadable, this library itself is supplied so readMember can use
                // other messages on the same receiver; an UnknownIdentifierException for an absent
                // member comes from ObjectInstance.
                InteropLibrary receiverLibrary = this;;
                return receiver_.readMember(arg1, receiverLibrary);
            }

            @TruffleBoundary
            @Override
            public boolean hasLanguage(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                // hasLanguage and getLanguage are forwarded independently; any
                // UnsupportedMessageException from getLanguage originates in ObjectInstance, since
                // nothing here checks hasLanguage first.
                return receiver_.hasLanguage();
            }

            @TruffleBoundary
            @Override
            public Class<? extends com.oracle.truffle.api.TruffleLanguage<?>> getLanguage(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                return receiver_.getLanguage();
            }

            @TruffleBoundary
            @Override
            public Object toDisplayString(Object receiverValue, boolean arg1) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                // arg1 is InteropLibrary's allowSideEffects flag for toDisplayString and reaches
                // ObjectInstance untouched.
                return receiver_.toDisplayString(arg1);
            }

            @TruffleBoundary
            @Override
            public boolean isBoolean(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                // From here to the end of the class, the primitive messages follow one pattern: an
                // is or fits query paired with an as conversion, each forwarded straight to
                // ObjectInstance with no conversion or range check in this layer.
                return receiver_.isBoolean();
            }

            @TruffleBoundary
            @Override
            public boolean asBoolean(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                return receiver_.asBoolean();
            }

            @TruffleBoundary
            @Override
            public boolean isNumber(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                return receiver_.isNumber();
            }

            @TruffleBoundary
            @Override
            public boolean isString(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                return receiver_.isString();
            }

            @TruffleBoundary
            @Override
            public String asString(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                return receiver_.asString();
            }

            @TruffleBoundary
            @Override
            public boolean fitsInByte(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                // Whether a value fits in a byte, or in any of the wider types below, is decided
                // entirely by ObjectInstance; this class adds no range logic.
                return receiver_.fitsInByte();
            }

            @TruffleBoundary
            @Override
            public boolean fitsInShort(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                return receiver_.fitsInShort();
            }

            @TruffleBoundary
            @Override
            public boolean fitsInInt(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                return receiver_.fitsInInt();
            }

            @TruffleBoundary
            @Override
            public boolean fitsInLong(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                return receiver_.fitsInLong();
            }

            @TruffleBoundary
            @Override
            public boolean fitsInFloat(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                return receiver_.fitsInFloat();
            }

            @TruffleBoundary
            @Override
            public boolean fitsInDouble(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                return receiver_.fitsInDouble();
            }

            @TruffleBoundary
            @Override
            public byte asByte(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                // This conversion is not preceded by a fitsInByte call here, so any
                // UnsupportedMessageException for a value that does not fit can only come from
                // ObjectInstance.
                return receiver_.asByte();
            }

            @TruffleBoundary
            @Override
            public short asShort(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                return receiver_.asShort();
            }

            @TruffleBoundary
            @Override
            public int asInt(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                return receiver_.asInt();
            }

            @TruffleBoundary
            @Override
            public long asLong(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                return receiver_.asLong();
            }

            @TruffleBoundary
            @Override
            public float asFloat(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                return receiver_.asFloat();
            }

            @TruffleBoundary
            @Override
            public double asDouble(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = ((ObjectInstance) (receiverValue));
                // Like every uncached message, this one uses an ordinary checked cast; the
                // exact-class cast appears only in Cached.
                return receiver_.asDouble();
            }
        }

        /**
         * Node-held variant bound to a single receiver class and reported as monomorphic; its
         * messages carry no TruffleBoundary, so compiled code can inline ObjectInstance's methods
         * for the cached class.
         */
        @GeneratedBy(ObjectInstance.class)
        static class Cached extends InteropLibrary {

            /**
             * Fixed when the library is created; all later messages assume receivers of exactly
             * this class, which accepts enforces.
             */
            private final Class<? extends ObjectInstance> receiverClass_;

            protected Cached(Object receiver) {
                // This cast throws ClassCastException if the factory's assertion was skipped and
                // the receiver is not an ObjectInstance.
                receiverClass_ = ((ObjectInstance) receiver).getClass();
            }

            /**
             * Same exact-class test as in Uncached but without TruffleBoundary, so in compiled
             * code it can be inlined as the guard in front of the cached path.
             */
            @Override
            public boolean accepts(Object receiver_) {
                assert receiver_.getClass() != receiverClass_ || ObjectInstanceGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return CompilerDirectives.isExact(receiver_, receiverClass_);
            }

            @Override
            public NodeCost getCost() {
                // Monomorphic because each instance serves receivers of one exact class.
                return NodeCost.MONOMORPHIC;
            }

            @Override
            protected TriState isIdenticalOrUndefined(Object receiverValue, Object obj) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // castExact lets the compiler treat the receiver's class as exactly
                // receiverClass_, so calls on receiver_ can be bound to that class's methods
                // instead of being dispatched virtually; this relies on accepts having matched the
                // exact class.
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                return receiver_.isIdenticalOrUndefined(obj);
            }

            @Override
            public int identityHashCode(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                // Every Cached message repeats the same assert, exact cast and forward sequence;
                // only the ObjectInstance method called differs.
                return receiver_.identityHashCode();
            }

            @Override
            public boolean hasMembers(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                return receiver_.hasMembers();
            }

            @Override
            public Object getMembers(Object receiverValue, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                // includeInternal reaches ObjectInstance unchanged, as in the uncached path.
                return receiver_.getMembers(includeInternal);
            }

            @Override
            public boolean isMemberReadable(Object receiverValue, java.lang.String arg1) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                // Passing this Cached library lets ObjectInstance send follow-up messages on the
                // same receiver through this exact-class library rather than a separately obtained
                // one.
                InteropLibrary receiverLibrary = this;;
                return receiver_.isMemberReadable(arg1, receiverLibrary);
            }

            @Override
            public boolean isMemberInvocable(Object receiverValue, java.lang.String arg1) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                return receiver_.isMemberInvocable(arg1);
            }

            @Override
            public Object invokeMember(Object receiverValue, java.lang.String arg1, Object... arg2) throws UnsupportedMessageException, ArityException, UnknownIdentifierException, UnsupportedTypeException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                // Arguments are neither copied nor checked here; arity and type errors are raised,
                // if at all, by ObjectInstance.invokeMember.
                return receiver_.invokeMember(arg1, arg2);
            }

            @Override
            public Object readMember(Object receiverValue, java.lang.String arg1) throws UnknownIdentifierException, UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                InteropLibrary receiverLibrary = this;;
                // Same library passing as in isMemberReadable, so readability checks and reads on
                // a receiver see the same library instance.
                return receiver_.readMember(arg1, receiverLibrary);
            }

            @Override
            public boolean hasLanguage(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                return receiver_.hasLanguage();
            }

            @Override
            public Class<? extends com.oracle.truffle.api.TruffleLanguage<?>> getLanguage(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                // The language class comes directly from ObjectInstance; nothing here stores it
                // between calls.
                return receiver_.getLanguage();
            }

            @Override
            public Object toDisplayString(Object receiverValue, boolean arg1) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                // The side-effect flag is forwarded as given, just as in Uncached.
                return receiver_.toDisplayString(arg1);
            }

            @Override
            public boolean isBoolean(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                return receiver_.isBoolean();
            }

            @Override
            public boolean asBoolean(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                // As in the uncached variant, whether the receiver supports boolean or string
                // conversion is decided by ObjectInstance alone.
                return receiver_.asBoolean();
            }

            @Override
            public boolean isNumber(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                return receiver_.isNumber();
            }

            @Override
            public boolean isString(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                return receiver_.isString();
            }

            @Override
            public String asString(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                return receiver_.asString();
            }

            @Override
            public boolean fitsInByte(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                // fits queries run with no range check in this layer; ObjectInstance determines
                // each answer.
                return receiver_.fitsInByte();
            }

            @Override
            public boolean fitsInShort(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                return receiver_.fitsInShort();
            }

            @Override
            public boolean fitsInInt(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                return receiver_.fitsInInt();
            }

            @Override
            public boolean fitsInLong(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                return receiver_.fitsInLong();
            }

            @Override
            public boolean fitsInFloat(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                return receiver_.fitsInFloat();
            }

            @Override
            public boolean fitsInDouble(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                return receiver_.fitsInDouble();
            }

            @Override
            public byte asByte(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                // Conversions are not guarded by the matching fits query here, so handling of
                // out-of-range values lies with ObjectInstance.asByte and its siblings.
                return receiver_.asByte();
            }

            @Override
            public short asShort(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                return receiver_.asShort();
            }

            @Override
            public int asInt(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                return receiver_.asInt();
            }

            @Override
            public long asLong(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                return receiver_.asLong();
            }

            @Override
            public float asFloat(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                return receiver_.asFloat();
            }

            @Override
            public double asDouble(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                ObjectInstance receiver_ = CompilerDirectives.castExact(receiverValue, receiverClass_);
                // With this message both variants override the same set of messages, so moving a
                // call site between Cached and Uncached changes only how the call is cast and
                // compiled, not which ObjectInstance method runs.
                return receiver_.asDouble();
            }
        }
    }
}
