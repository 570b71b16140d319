/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.commons.utils;

/** Builds CSV text: values joined by the separator, lines by a line feed. */
public class CsvBuilder {

    private final StringBuilder text = new StringBuilder();
    private final String separator;
    private final boolean useQuotes;
    private boolean lineStarted;

    public CsvBuilder(String separator, boolean useQuotes) {
        this.separator = separator;
        this.useQuotes = useQuotes;
    }

    public CsvBuilder appendValues(String[] values) {
        for (String value : values) {
            appendValue(value);
        }
        return this;
    }

    public CsvBuilder appendValue(String value) {
        if (lineStarted) {
            text.append(separator);
        }
        String cell = value == null ? "" : value;
        text.append(useQuotes ? "\"" + cell.replace("\"", "\"\"") + "\"" : cell);
        lineStarted = true;
        return this;
    }

    public CsvBuilder startNewLine() {
        text.append("\n");
        lineStarted = false;
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
