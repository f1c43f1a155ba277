/*
 * Holds one immutable phrase and validates it in the constructor, so no Phrase object exists with
 * a bad id, title or text. Equality and hashing compare all three fields by value.
 */
package dev.octopus.ime.localphrases.store;

import java.util.Objects;

public final class Phrase {
    public final String id;
    public final String title;
    public final String text;
    public Phrase(String id, String title, String text) {
        // The id is 1 to 128 characters: a letter or digit first, then up to 127 letters, digits
        // or any of _ . : -.
        if (id == null || !id.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}"))
            throw new IllegalArgumentException("PHRASE_ID");
        validate(title, 40, false, "PHRASE_TITLE");
        validate(text, 1000, true, "PHRASE_TEXT");
        this.id = id; this.title = title; this.text = text;
    }
    // Rejects broken surrogate pairs, control characters (except newline and tab when multiline) and blank values.
    private static void validate(String value, int limit, boolean multiline, String error) {
        // Length is counted in code points, so an emoji stored as a surrogate pair counts as one
        // of the 40 or 1000 allowed.
        if (value == null || value.codePointCount(0, value.length()) > limit) throw new IllegalArgumentException(error);
        boolean visible = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isHighSurrogate(c)) {
                // A high surrogate consumes the next char as its pair; a lone low surrogate, or a
                // high surrogate at the end, throws.
                if (++i >= value.length() || !Character.isLowSurrogate(value.charAt(i)))
                    throw new IllegalArgumentException(error);
            } else if (Character.isLowSurrogate(c) || Character.isISOControl(c) && (!multiline || c != '\n' && c != '\t'))
                throw new IllegalArgumentException(error);
            // After a surrogate pair c is still the high surrogate, which is not whitespace, so an
            // emoji alone counts as visible.
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) visible = true;
        }
        if (!visible) throw new IllegalArgumentException(error);
    }
    @Override public boolean equals(Object other) { return other instanceof Phrase && id.equals(((Phrase) other).id)
            && title.equals(((Phrase) other).title) && text.equals(((Phrase) other).text); }
    @Override public int hashCode() { return Objects.hash(id, title, text); }
}
