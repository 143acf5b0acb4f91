/*
 * Registers the Heap language under id "hprof" for the hprof byte MIME type and returns a new
 * HeapLanguage on every create call. It contributes one file-type detector, HeapFileType, and
 * declares no services and no internal resources.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.instrumentation.ProvidedTags;
import com.oracle.truffle.api.instrumentation.StandardTags;
import com.oracle.truffle.api.provider.TruffleLanguageProvider;

import java.util.Collection;
import java.util.List;

@GeneratedBy(HeapLanguage.class)
@TruffleLanguage.Registration(byteMimeTypes = "application/x-netbeans-profiler-hprof", id = "hprof", interactive = false, name = "Heap")
@ProvidedTags({StandardTags.StatementTag.class, StandardTags.RootTag.class})
public final class HeapLanguageProvider extends TruffleLanguageProvider {

    @Override
    protected String getLanguageClassName() {
        return "com.oracle.truffle.heap.HeapLanguage";
    }

    @Override
    protected Object create() {
        return new HeapLanguage();
    }

    @Override
    protected Collection<String> getServicesClassNames() {
        return List.of();
    }

    @Override
    protected List<?> createFileTypeDetectors() {
        // A new HeapFileType is built on each call. Recognising hprof content is left entirely to
        // that class.
        return List.of(new HeapFileType());
    }

    @Override
    protected List<String> getInternalResourceIds() {
        return List.of();
    }

    @Override
    protected Object createInternalResource(String resourceId) {
        // getInternalResourceIds returns an empty list, so every id that reaches here is
        // unsupported. It ends in an IllegalArgumentException naming that id.
        throw new IllegalArgumentException(String.format("Unsupported internal resource id %s, supported ids are ", resourceId));
    }
}
