/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The platform's file storage: here the local file system. */
public final class StorageFactory {

    private StorageFactory() {
    }

    /** A stream that writes the file, its folders made first. */
    public static OutputStream getOutputStream(String fileName) {
        try {
            Path path = Paths.get(fileName).toAbsolutePath();
            Files.createDirectories(path.getParent());
            return Files.newOutputStream(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
