// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;

public final class TruffleFile {
    private final Path path;

    /**
     * The constructor is public here, while the framework makes TruffleFile only through Env.
     */
    public TruffleFile(Path path) {
        this.path = path;
    }

    public String getName() {
        Path name = path.getFileName();
        return name == null ? null : name.toString();
    }

    public interface FileTypeDetector {
        String findMimeType(TruffleFile file) throws IOException;

        Charset findEncoding(TruffleFile file) throws IOException;
    }
}
