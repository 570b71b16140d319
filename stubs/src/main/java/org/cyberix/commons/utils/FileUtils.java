/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.commons.utils;

import java.io.File;

import org.cyberix.admin.exception.BusinessException;

/** File helpers. */
public class FileUtils {

    /**
     * Renames the file by appending the extension to its name.
     *
     * @return the renamed file
     */
    public static File addExtension(File file, String extension) {
        File renamed = new File(file.getParentFile(), file.getName() + extension);
        if (!file.renameTo(renamed)) {
            throw new BusinessException("Cannot rename " + file + " to " + renamed.getName());
        }
        return renamed;
    }
}
