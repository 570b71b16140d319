/*
 * Business exception whose message has its "{}" placeholders filled, left to right, from the given
 * parameters.
 */
package org.cyberix.exception;

import java.util.Arrays;

import org.cyberix.admin.exception.BusinessException;

public class IngenicoBusinessException extends BusinessException {

    public IngenicoBusinessException(String message, String... params) {
        super(fill(message, params));
    }

    private static String fill(String message, String... params) {
        for (int i = 0; i < Arrays.stream(params).count(); i++) {
            // For example, "Missing {} in {}" with "code", "A1" yields "Missing code in A1";
            // quoteReplacement keeps "$" or "\" in a parameter literal.
            message = message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(params[i]));
        }
        return message;
    }
}
