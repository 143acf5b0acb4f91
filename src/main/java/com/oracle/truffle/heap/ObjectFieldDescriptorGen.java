/*
 * Exposes ObjectFieldDescriptor values to Truffle's InteropLibrary as objects with readable
 * members by registering an export for that class when this holder is initialized. createUncached
 * and createCached use the receiver only in an assertion and return one shared Uncached or Cached
 * object. Each member message (hasMembers, getMembers, isMemberReadable, readMember) checks the
 * receiver with accepts and forwards it to the static method of the same name on
 * ObjectFieldDescriptor. accepts admits only ObjectFieldDescriptor instances and, under
 * assertions, rejects any that also use dynamic dispatch, so the factory for that library is
 * resolved before registration.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(ObjectFieldDescriptor.class)
final class ObjectFieldDescriptorGen {

    @GeneratedBy(ObjectFieldDescriptor.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        @Override
        protected InteropLibrary createUncached(Object receiverValue) {
            assert receiverValue instanceof ObjectFieldDescriptor;
            // One UNCACHED instance serves every descriptor, so per-receiver data must come from
            // the receiver argument on each call and never from this object.
            InteropLibrary uncached = UNCACHED;
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiverValue) {
            assert receiverValue instanceof ObjectFieldDescriptor;
            // CACHE is shared the same way; it is created after UNCACHED when this nested class is
            // initialized, which happens when the static block builds the export.
            return CACHE;
        }

        private static final InteropLibraryExports.Uncached UNCACHED = new InteropLibraryExports.Uncached();

        @GeneratedBy(ObjectFieldDescriptor.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // The dispatch check runs only when assertions are enabled: a descriptor whose
                // dynamic dispatch returns a class would conflict with this class-bound export.
                assert !(receiver instanceof ObjectFieldDescriptor) || ObjectFieldDescriptorGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof ObjectFieldDescriptor;
            }

            public boolean isAdoptable() {
                // Not adoptable, so the single instance is never inserted under one particular
                // node and can be shared by all call sites.
                return false;
            }

            public com.oracle.truffle.api.nodes.NodeCost getCost() {
                // Reports megamorphic cost because this one object handles every descriptor
                // receiver.
                return NodeCost.MEGAMORPHIC;
            }

            @CompilerDirectives.TruffleBoundary
            public boolean hasMembers(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectFieldDescriptor.hasMembers((ObjectFieldDescriptor) receiverValue);
            }

            @CompilerDirectives.TruffleBoundary
            public Object getMembers(Object receiverValue, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // includeInternal is forwarded unchanged; ObjectFieldDescriptor.getMembers decides
                // whether internal members are listed.
                return ObjectFieldDescriptor.getMembers((ObjectFieldDescriptor) receiverValue, includeInternal);
            }

            @CompilerDirectives.TruffleBoundary
            public boolean isMemberReadable(Object receiverValue, String member) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // Whether a given name is readable is decided entirely by the descriptor; this
                // layer does no member lookup of its own.
                return ObjectFieldDescriptor.isMemberReadable((ObjectFieldDescriptor) receiverValue, member);
            }

            @CompilerDirectives.TruffleBoundary
            public Object readMember(Object receiverValue, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // UnknownIdentifierException and UnsupportedMessageException from
                // ObjectFieldDescriptor.readMember propagate to the caller as is.
                return ObjectFieldDescriptor.readMember((ObjectFieldDescriptor) receiverValue, member);
            }
        }

        @GeneratedBy(ObjectFieldDescriptor.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            public boolean accepts(Object receiver) {
                assert !(receiver instanceof ObjectFieldDescriptor) || ObjectFieldDescriptorGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Same test as the uncached accepts, so both variants admit exactly the same
                // receivers.
                return receiver instanceof ObjectFieldDescriptor;
            }

            public boolean isAdoptable() {
                return false;
            }

            public boolean hasMembers(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                // With assertions off, a wrong receiver type is caught only by the cast, which
                // throws ClassCastException.
                return ObjectFieldDescriptor.hasMembers((ObjectFieldDescriptor) receiverValue);
            }

            public Object getMembers(Object receiverValue, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectFieldDescriptor.getMembers((ObjectFieldDescriptor) receiverValue, includeInternal);
            }

            public boolean isMemberReadable(Object receiverValue, String member) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectFieldDescriptor.isMemberReadable((ObjectFieldDescriptor) receiverValue, member);
            }

            public Object readMember(Object receiverValue, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                return ObjectFieldDescriptor.readMember((ObjectFieldDescriptor) receiverValue, member);
            }
        }

        private static final InteropLibraryExports.Cached CACHE = new InteropLibraryExports.Cached();

        private InteropLibraryExports() {
            // Binds this export to InteropLibrary for ObjectFieldDescriptor receivers.
            super(InteropLibrary.class, ObjectFieldDescriptor.class, false, false, 0);
        }
    }

    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_;
    static {
        // Assigned before registration because the accepts assertions of both library classes read
        // this field.
        DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);
        LibraryExport.register(ObjectFieldDescriptor.class, new InteropLibraryExports());
    }

    private ObjectFieldDescriptorGen() {
    }
}
