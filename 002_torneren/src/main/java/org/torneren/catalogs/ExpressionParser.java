package org.torneren.catalogs;

import org.torneren.StackEntry;

/**
 * Evaluates the qualifier of a template component against the attributes of one stack entry.
 * A qualifier is one or more tests joined with "and" / "or", where "and" binds tighter:
 * {@code @a='v'} holds when a has the value v, {@code @a!='v'} when a is absent or has another
 * value, and {@code @a} when a is present. Values are quoted with ' or ".
 */
public class ExpressionParser {

    private String text;
    private int pos = 0;
    private StackEntry entry;

    private ExpressionParser(String text, StackEntry entry) {
        this.text = text;
        this.entry = entry;
    }

    /**
     * The whole qualifier is read even when its value is already known, so a qualifier that
     * cannot be read always throws.
     */
    public static boolean evaluate(String qualifier, StackEntry entry) throws Exception {
        ExpressionParser parser = new ExpressionParser(qualifier, entry);
        boolean result = parser.orExpression();
        parser.skipSpaces();
        if (parser.pos < qualifier.length()) throw parser.error();
        return result;
    }

    private boolean orExpression() throws Exception {
        boolean result = andExpression();
        while (keyword("or")) {
            boolean next = andExpression();
            result = result || next;
        }
        return result;
    }

    private boolean andExpression() throws Exception {
        boolean result = test();
        while (keyword("and")) {
            boolean next = test();
            result = result && next;
        }
        return result;
    }

    private boolean test() throws Exception {
        skipSpaces();
        if (!next('@')) throw error();
        int start = pos;
        while (pos < text.length() && isNameChar(text.charAt(pos))) pos++;
        if (pos == start) throw error();
        String actual = entry.attributes.get(text.substring(start, pos));
        skipSpaces();
        boolean negated = next('!');
        if (!next('=')) {
            if (negated) throw error();
            return actual != null;
        }
        skipSpaces();
        if (pos >= text.length()) throw error();
        char quote = text.charAt(pos);
        if (quote != '\'' && quote != '"') throw error();
        int end = text.indexOf(quote, pos + 1);
        if (end == -1) throw error();
        String expected = text.substring(pos + 1, end);
        pos = end + 1;
        return negated != expected.equals(actual);
    }

    private boolean keyword(String word) {
        skipSpaces();
        if (!text.startsWith(word, pos)) return false;
        pos += word.length();
        return true;
    }

    private boolean next(char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':';
    }

    private Exception error() {
        return new Exception(String.format("Cannot read qualifier \"%s\" at position %d", text, pos));
    }
}
