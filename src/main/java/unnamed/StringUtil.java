package unnamed;

import java.util.Vector;

// String splitting, quote parsing, replacement and number parsing helpers.
public final class StringUtil {
    public static final String[] split(String text, char separator) {
        if (text == null) {
            return null;
        } else {
            int separatorIndex = 0;
            Vector vector = new Vector();
            int nextIndex;
            if ((nextIndex = text.indexOf(separator)) < 0) {
                return new String[]{text};
            } else {
                while(nextIndex >= 0) {
                    String trimmed;
                    if ((trimmed = text.substring(separatorIndex, nextIndex).trim()).length() > 0) {
                        vector.addElement(trimmed);
                    }

                    separatorIndex = nextIndex + 1;
                    nextIndex = text.indexOf(separator, separatorIndex);
                }

                String tail;
                if (separatorIndex <= text.length() - 1 && (tail = text.substring(separatorIndex).trim()).length() > 0) {
                    vector.addElement(tail);
                }

                String[] parts = null;
                if (vector.size() > 0) {
                    parts = new String[vector.size()];
                    vector.copyInto(parts);
                }

                return parts;
            }
        }
    }

    public static final String[] splitQuoted(String text) {
        int count = 0;
        Vector elements = new Vector();
        char previous = '\u0000';
        String current = "";

        for(int i = 0; i < text.length(); ++i) {
            char character = text.charAt(i);
            if (character == '"' && previous != '\\') {
                count = count == 0 ? 1 : 0;
                if (count == 0) {
                    elements.addElement(replaceAll(current, "\\\"", "\""));
                }

                current = "";
            } else {
                current = current + character;
            }

            previous = character;
        }

        String[] result = new String[elements.size()];
        elements.copyInto(result);
        return result;
    }

    public static final String replaceAll(String text, String old, String replacement) {
        for(int index = old.length() == 0 ? -1 : text.indexOf(old); index >= 0; index = text.indexOf(old, index + replacement.length())) {
            text = text.substring(0, index) + replacement + text.substring(index + old.length(), text.length());
        }

        return text;
    }

    public static final int parseIntOr(String text, int defaultValue) {
        try {
            int index;
            if ((index = text.toLowerCase().indexOf(120)) > 0) {
                return Integer.parseInt(text.substring(index + 1), 16);
            } else {
                return Integer.parseInt(text);
            }
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
