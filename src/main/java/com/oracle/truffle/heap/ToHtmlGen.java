/*
 * Exposes OQLGlobalSymbols.ToHtml objects to Truffle interop by forwarding the isExecutable and
 * execute messages to ToHtml's static methods. A static initializer registers an export whose
 * createCached returns a new Cached node and whose createUncached returns a new Uncached object.
 * Cached builds a dispatched InteropLibrary child on its first execute, records that in a state
 * bit, and passes that child to ToHtml.execute on later calls. Uncached keeps no state and passes
 * the uncached InteropLibrary instead. Both accept any instance of ToHtml and assert that such
 * receivers do not also use dynamic dispatch.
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
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(OQLGlobalSymbols.ToHtml.class)
final class ToHtmlGen {
  /**
   * Used only inside the accepts assertions, to check that an accepted receiver resolves to no
   * dynamic dispatch target.
   */
  private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

  /**
   * Supplies the InteropLibrary handed to ToHtml.execute: dispatched nodes on the cached path, the
   * uncached instance on the uncached path.
   */
  private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

  static {
    // Registration happens when this class is initialized, so the export for ToHtml exists once
    // the class has loaded.
    LibraryExport.register(OQLGlobalSymbols.ToHtml.class, new InteropLibraryExports());
  }

  private ToHtmlGen() {}

  @GeneratedBy(OQLGlobalSymbols.ToHtml.class)
  private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {
    private InteropLibraryExports() {
      super(InteropLibrary.class, OQLGlobalSymbols.ToHtml.class, false, false, 0);
    }

    @Override
    protected InteropLibrary createUncached(Object receiver) {
      assert receiver instanceof OQLGlobalSymbols.ToHtml;
      // Each request gets a fresh Uncached, although the object holds no per-receiver data.
      InteropLibrary uncached = new Uncached();
      return uncached;
    }

    @Override
    protected InteropLibrary createCached(Object receiver) {
      assert receiver instanceof OQLGlobalSymbols.ToHtml;
      // A fresh node per cached call site, because each Cached owns its own state and child and
      // must not be shared between ASTs.
      return new Cached();
    }

    @GeneratedBy(OQLGlobalSymbols.ToHtml.class)
    private static final class Cached extends InteropLibrary {
      /**
       * Bit 0 set means the call child has been created; 0 means execute has not yet run. Being
       * compilation-final, compiled code treats it as a constant, so changing it must go through
       * invalidation.
       */
      @CompilerDirectives.CompilationFinal
      private int state;

      /**
       * Null until the first execute; after that it is the InteropLibrary that every later
       * ToHtml.execute call on this node receives.
       */
      @Node.Child
      private InteropLibrary call;

      protected Cached() {
      }

      @Override
      public boolean accepts(Object receiver) {
        // Acceptance uses instanceof, so instances of ToHtml subclasses are accepted as well.
        assert !(receiver instanceof OQLGlobalSymbols.ToHtml) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
        return receiver instanceof OQLGlobalSymbols.ToHtml;
      }

      @Override
      public boolean isExecutable(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        // A cached library must be adopted into an AST before it handles messages.
        assert assertAdopted();
        return OQLGlobalSymbols.ToHtml.isExecutable((OQLGlobalSymbols.ToHtml) receiver);
      }

      @Override
      public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        assert assertAdopted();
        OQLGlobalSymbols.ToHtml castReceiver = (OQLGlobalSymbols.ToHtml)receiver;
        int currentState = this.state;
        // The fast path needs both a set state bit and a non-null child; if either is missing,
        // control falls through to specialization.
        if (currentState != 0) {
          InteropLibrary callNode = this.call;
          if (callNode != null) {
            return OQLGlobalSymbols.ToHtml.execute(castReceiver, arguments, callNode);
          }
        }
        // Because state is compilation-final, compiled code is invalidated and execution returns
        // to the interpreter before state is changed.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(castReceiver, arguments);
      }

      private Object executeAndSpecialize(OQLGlobalSymbols.ToHtml receiver, Object[] arguments) throws ArityException, UnsupportedMessageException {
        int currentState = this.state;
        // insert adopts the new dispatched library as a child of this node; the limit of 3 caps
        // how many receiver specializations it keeps before it falls back to uncached dispatch.
        InteropLibrary callNode = this.insert(INTEROP_LIBRARY_.createDispatched(3));
        Objects.requireNonNull(callNode, "Specialization 'execute(ToHtml, Object[], InteropLibrary)' cache 'call' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
        // The fence orders the writes, so another thread that reads the new call field or state
        // sees a fully constructed child node.
        VarHandle.storeStoreFence();
        this.call = callNode;
        // Setting bit 0 moves getCost from UNINITIALIZED to MONOMORPHIC and enables the fast path
        // in execute.
        currentState |= 1;
        this.state = currentState;
        // The first call does its real work here with the child just created, so its result is not
        // lost to specialization.
        return OQLGlobalSymbols.ToHtml.execute(receiver, arguments, callNode);
      }

      @Override
      public NodeCost getCost() {
        // There is only one specialization, so the cost is either UNINITIALIZED (state 0) or
        // MONOMORPHIC.
        int currentState = this.state;
        if (currentState == 0) {
          return NodeCost.UNINITIALIZED;
        }
        return NodeCost.MONOMORPHIC;
      }
    }

    /**
     * Used without a parent node; it is never adopted, so any caller may hold it.
     */
    @GeneratedBy(OQLGlobalSymbols.ToHtml.class)
    @DenyReplace
    private static final class Uncached extends InteropLibrary {
      protected Uncached() {
      }

      @Override
      @CompilerDirectives.TruffleBoundary
      public boolean accepts(Object receiver) {
        assert !(receiver instanceof OQLGlobalSymbols.ToHtml) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
        return receiver instanceof OQLGlobalSymbols.ToHtml;
      }

      @Override
      public boolean isAdoptable() {
        return false;
      }

      @Override
      public NodeCost getCost() {
        // Reported as megamorphic because it handles any ToHtml receiver without specializing.
        return NodeCost.MEGAMORPHIC;
      }

      @Override
      @CompilerDirectives.TruffleBoundary
      public boolean isExecutable(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        // There is no adoption assertion, unlike in Cached, because this object is never adopted.
        return OQLGlobalSymbols.ToHtml.isExecutable((OQLGlobalSymbols.ToHtml) receiver);
      }

      @Override
      @CompilerDirectives.TruffleBoundary
      public Object execute(Object receiver, Object... arguments) throws ArityException, UnsupportedMessageException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        OQLGlobalSymbols.ToHtml castReceiver = (OQLGlobalSymbols.ToHtml)receiver;
        // A fresh uncached InteropLibrary lookup is made on every call, since there is no node in
        // which to cache one.
        return OQLGlobalSymbols.ToHtml.execute(castReceiver, arguments, INTEROP_LIBRARY_.getUncached());
      }
    }
  }
}
