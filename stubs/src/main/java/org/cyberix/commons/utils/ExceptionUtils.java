/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.commons.utils;

/** Exception helpers. */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /** The innermost cause of the exception (the exception itself when it has no cause). */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable root = throwable;
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
