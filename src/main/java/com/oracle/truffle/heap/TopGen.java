/*
 * Exposes OQLSequenceGlobals.Top objects to Truffle interop by forwarding isExecutable and execute
 * to Top's static methods, with the receiver and arguments unchanged. A static initializer
 * registers the export. Neither Cached nor Uncached keeps any state, so the export hands back one
 * shared instance of each for every receiver. Both accept any instance of Top and, when assertions
 * are enabled, check that such receivers use no dynamic dispatch.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(OQLSequenceGlobals.Top.class)
final class TopGen {
  /**
   * Used only in the accepts assertions, to confirm that an accepted Top receiver resolves to no
   * dynamic dispatch target.
   */
  private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

  static {
    // Running registration in the static initializer ties the export's existence to this class
    // being loaded.
    LibraryExport.register(OQLSequenceGlobals.Top.class, new InteropLibraryExports());
  }

  private TopGen() {}

  @GeneratedBy(OQLSequenceGlobals.Top.class)
  private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {
    /**
     * These singletons are created when the export class initializes and are shared by every
     * caller, which works only because neither has fields.
     */
    private static final Uncached UNCACHED = new Uncached();

    private static final Cached CACHE = new Cached();

    private InteropLibraryExports() {
      super(InteropLibrary.class, OQLSequenceGlobals.Top.class, false, false, 0);
    }

    @Override
    protected InteropLibrary createUncached(Object receiver) {
      assert receiver instanceof OQLSequenceGlobals.Top;
      // Every uncached request returns the same shared instance.
      InteropLibrary uncached = UNCACHED;
      return uncached;
    }

    @Override
    protected InteropLibrary createCached(Object receiver) {
      assert receiver instanceof OQLSequenceGlobals.Top;
      // Every cached request returns the same shared instance rather than a new node, since there
      // is nothing to specialize.
      return CACHE;
    }

    @GeneratedBy(OQLSequenceGlobals.Top.class)
    private static final class Cached extends InteropLibrary {
      protected Cached() {
      }

      @Override
      public boolean accepts(Object receiver) {
        assert !(receiver instanceof OQLSequenceGlobals.Top) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
        // Uses instanceof, so Top subclasses are accepted too.
        return receiver instanceof OQLSequenceGlobals.Top;
      }

      @Override
      public boolean isAdoptable() {
        // Not adoptable, so the shared CACHE instance is never inserted under one parent, which
        // would tie it to a single AST.
        return false;
      }

      @Override
      public boolean isExecutable(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return OQLSequenceGlobals.Top.isExecutable((OQLSequenceGlobals.Top) receiver);
      }

      @Override
      public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        // There is no assertAdopted check here, because this node is never adopted.
        return OQLSequenceGlobals.Top.execute((OQLSequenceGlobals.Top) receiver, arguments);
      }
    }

    @GeneratedBy(OQLSequenceGlobals.Top.class)
    @DenyReplace
    private static final class Uncached extends InteropLibrary {
      protected Uncached() {
      }

      @Override
      @CompilerDirectives.TruffleBoundary
      public boolean accepts(Object receiver) {
        assert !(receiver instanceof OQLSequenceGlobals.Top) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
        return receiver instanceof OQLSequenceGlobals.Top;
      }

      @Override
      public boolean isAdoptable() {
        return false;
      }

      @Override
      public NodeCost getCost() {
        return NodeCost.MEGAMORPHIC;
      }

      @Override
      @CompilerDirectives.TruffleBoundary
      public boolean isExecutable(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return OQLSequenceGlobals.Top.isExecutable((OQLSequenceGlobals.Top) receiver);
      }

      @Override
      @CompilerDirectives.TruffleBoundary
      public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        // The receiver is cast after the accepts assertion; the arguments pass through untouched,
        // and so do any exceptions from Top.execute.
        return OQLSequenceGlobals.Top.execute((OQLSequenceGlobals.Top) receiver, arguments);
      }
    }
  }
}
