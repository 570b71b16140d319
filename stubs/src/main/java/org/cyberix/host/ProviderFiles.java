/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.ejb.Singleton;
import javax.ejb.Startup;

import org.cyberix.commons.utils.ParamBean;

/**
 * At start, the provider's file directory receives the report templates that ship with the
 * application (the classpath folder "jasper"), where it has none of its own under the same name.
 */
@Singleton
@Startup
public class ProviderFiles {

    private static final String FOLDER = "jasper";

    @PostConstruct
    void copyDefaultTemplates() {
        URL url = Thread.currentThread().getContextClassLoader().getResource(FOLDER);
        if (url == null) {
            return;
        }
        Path target = Paths.get(ParamBean.getInstance().getChrootDir(), FOLDER);
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try (FileSystem jar = FileSystems.newFileSystem(uri, Collections.emptyMap())) {
                    copyMissing(jar.getPath(FOLDER), target);
                }
            } else {
                copyMissing(Paths.get(uri), target);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copyMissing(Path source, Path target) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(source)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            Path copy = target.resolve(source.relativize(file).toString());
            if (!Files.exists(copy)) {
                Files.createDirectories(copy.getParent());
                Files.copy(file, copy);
            }
        }
    }
}
