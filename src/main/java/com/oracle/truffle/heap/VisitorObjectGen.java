/*
 * Exposes VisitorObject instances to Truffle interop by forwarding hasMembers, getMembers,
 * isMemberInvocable and invokeMember to VisitorObject's static methods. A static initializer
 * registers the export, which builds a new Cached or Uncached instance per request. Each instance
 * records the exact runtime class of the receiver it was built for. It then accepts only receivers
 * of exactly that class, so subclasses of VisitorObject each get their own library instance.
 * Cached casts with castExact so compiled code can rely on that exact type, while Uncached uses
 * plain casts and runs each message behind TruffleBoundary.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(VisitorObject.class)
public final class VisitorObjectGen {
  /**
   * Consulted only in the accepts assertions, and only for receivers whose class matches the
   * recorded one.
   */
  private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

  static {
    // The export is registered once, when this class is initialized.
    LibraryExport.register(VisitorObject.class, new InteropLibraryExports());
  }

  private VisitorObjectGen() {}

  @GeneratedBy(VisitorObject.class)
  public static class InteropLibraryExports extends LibraryExport<InteropLibrary> {
    private InteropLibraryExports() {
      super(InteropLibrary.class, VisitorObject.class, false, false, 0);
    }

    @Override
    protected InteropLibrary createUncached(Object receiver) {
      assert receiver instanceof VisitorObject;
      // A new instance is needed per request because each one captures the class of the receiver
      // it was created for.
      InteropLibrary uncached = new Uncached(receiver);
      return uncached;
    }

    @Override
    protected InteropLibrary createCached(Object receiver) {
      assert receiver instanceof VisitorObject;
      // The new node is bound to this receiver's exact class and will reject receivers of any
      // other class.
      return new Cached(receiver);
    }

    @GeneratedBy(VisitorObject.class)
    public static class Cached extends InteropLibrary {
      /**
       * Set once from the first receiver and never changed; accepts compares every later receiver
       * against it.
       */
      private final Class<? extends VisitorObject> receiverClass;

      protected Cached(Object receiver) {
        VisitorObject castReceiver = (VisitorObject) receiver;
        // The unchecked cast holds because getClass on a VisitorObject always yields VisitorObject
        // or one of its subclasses.
        receiverClass = (Class<? extends VisitorObject>) castReceiver.getClass();
      }

      @Override
      public boolean accepts(Object receiver) {
        assert receiver.getClass() != receiverClass || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
        // This is an exact class match, not instanceof: a library built for an instance of some
        // subclass rejects a plain VisitorObject, and a library built for a plain VisitorObject
        // rejects any subclass instance.
        return CompilerDirectives.isExact(receiver, receiverClass);
      }

      @Override
      public boolean hasMembers(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        // castExact tells the compiler the receiver has exactly receiverClass, which is valid only
        // because accepts has matched that class.
        return VisitorObject.hasMembers((VisitorObject)CompilerDirectives.castExact(receiver, receiverClass));
      }

      @Override
      public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        // includeInternal is passed on unchanged, and UnsupportedMessageException comes from
        // VisitorObject.getMembers.
        return VisitorObject.getMembers((VisitorObject)CompilerDirectives.castExact(receiver, receiverClass), includeInternal);
      }

      @Override
      public boolean isMemberInvocable(Object receiver, String member) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return VisitorObject.isMemberInvocable((VisitorObject)CompilerDirectives.castExact(receiver, receiverClass), member);
      }

      @Override
      public Object invokeMember(Object receiver, String member, Object... arguments) throws UnsupportedMessageException, ArityException, UnknownIdentifierException, UnsupportedTypeException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        // The member name and arguments are forwarded unchanged, and each declared exception comes
        // from VisitorObject.invokeMember.
        return VisitorObject.invokeMember((VisitorObject)CompilerDirectives.castExact(receiver, receiverClass), member, arguments);
      }
    }

    @GeneratedBy(VisitorObject.class)
    public static class Uncached extends InteropLibrary {
      private final Class<? extends VisitorObject> receiverClass;

      protected Uncached(Object receiver) {
        // The cast and class capture match Cached's constructor, so both variants apply the same
        // exact-class acceptance rule.
        receiverClass = (Class<? extends VisitorObject>) ((VisitorObject) receiver).getClass();
      }

      @Override
      @CompilerDirectives.TruffleBoundary
      public boolean accepts(Object receiver) {
        assert receiver.getClass() != receiverClass || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
        return CompilerDirectives.isExact(receiver, receiverClass);
      }

      /**
       * Declared final, so subclasses cannot make an Uncached adoptable.
       */
      public final boolean isAdoptable() {
        return false;
      }

      public final NodeCost getCost() {
        return NodeCost.MEGAMORPHIC;
      }

      @Override
      @CompilerDirectives.TruffleBoundary
      public boolean hasMembers(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        // A plain cast is enough here because the boundary keeps this out of compiled code;
        // accepts has already asserted the exact class.
        return VisitorObject.hasMembers((VisitorObject)receiver);
      }

      @Override
      @CompilerDirectives.TruffleBoundary
      public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return VisitorObject.getMembers((VisitorObject)receiver, includeInternal);
      }

      /**
       * Kept behind a boundary like the other uncached messages, so compiled callers reach it
       * through a call rather than by inlining it.
       */
      @CompilerDirectives.TruffleBoundary
      public boolean isMemberInvocable(Object receiver, String member) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return VisitorObject.isMemberInvocable((VisitorObject)receiver, member);
      }

      @CompilerDirectives.TruffleBoundary
      public Object invokeMember(Object receiver, String member, Object... arguments) throws UnsupportedMessageException, ArityException, UnknownIdentifierException, UnsupportedTypeException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        // Exceptions thrown by VisitorObject.invokeMember propagate to the caller unchanged.
        return VisitorObject.invokeMember((VisitorObject)receiver, member, arguments);
      }
    }
  }
}
