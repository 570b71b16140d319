/*
 * Writes a whole string to a file in the charset given at construction. It creates any missing
 * parent directories first, and when the charset is UTF-8 it writes the byte order mark before the
 * text.
 */
package org.cyberix.service;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncodedFileWriter {
    private static final Logger LOGGER = LoggerFactory.getLogger(EncodedFileWriter.class);
    private static final char UTF8_BOM = '\uFEFF';
    private final Charset characterEncoding;

    public EncodedFileWriter(final Charset characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    public void toFile(final String input, final String absoluteFileName) throws IOException {
        final File dir = new File(absoluteFileName).getParentFile();
        // mkdirs returns false when the directory already exists, so only an actual creation is
        // logged.
        if (dir != null && dir.mkdirs()) {
            LOGGER.debug("Directory {}, Successfully created", dir);
        }
        // With default options an existing file is truncated and replaced.
        try (final Writer writer = Files.newBufferedWriter(Paths.get(absoluteFileName), characterEncoding)) {
            if (StandardCharsets.UTF_8 == characterEncoding) {
                writer.write(UTF8_BOM);
            }
            writer.write(input);
        }
    }
}
