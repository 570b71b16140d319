/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.base;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Evaluates expressions written as text with #{...} parts. Each part is a property path on the
 * variable given (e.g. "#{seller.code}"), read through the bean getters; the text around the parts
 * is kept as is.
 */
public final class ValueExpressionWrapper {

    private static final Pattern PART = Pattern.compile("[#$]\\{([^}]*)}");

    private ValueExpressionWrapper() {
    }

    public static String evaluateToStringMultiVariable(String expression, String variableName, Object variable) {
        if (expression == null) {
            return null;
        }
        Matcher matcher = PART.matcher(expression);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String path = matcher.group(1).trim();
            Object value;
            if (path.equals(variableName)) {
                value = variable;
            } else if (path.startsWith(variableName + ".")) {
                try {
                    value = PropertyUtils.getNestedProperty(variable, path.substring(variableName.length() + 1));
                } catch (Exception e) {
                    throw new IllegalArgumentException("Cannot evaluate #{" + path + "}", e);
                }
            } else {
                throw new IllegalArgumentException("Unknown variable in #{" + path + "}");
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
