/*
 * Matches files by name only, never by content: a name ending in .hprof gets
 * HeapLanguage.MIME_TYPE, any other or missing name gets null, and no encoding is reported.
 */
package com.oracle.truffle.heap;

import com.oracle.truffle.api.TruffleFile;

import java.nio.charset.Charset;

/**
 * Detects heap dumps: {@code .hprof} files.
 */
public final class HeapFileType implements TruffleFile.FileTypeDetector {

    @Override
    public String findMimeType(TruffleFile file) {
        String name = file.getName();
        return name != null && name.endsWith(".hprof") ? HeapLanguage.MIME_TYPE : null;
    }

    @Override
    public Charset findEncoding(TruffleFile file) {
        return null;
    }
}
