/*
 * Checks that a string is exactly one JSON object under strict JSON grammar before org.json parses
 * it. The org.json parser is looser, so trailing text, leading zeros or bad escapes are rejected
 * here first. A recursive-descent scan walks the text once, advancing a shared offset and a
 * running value count, and throws the same exception on any deviation. Only the final JSONObject
 * construction produces the result.
 */
package com.sylabex.keyboardidentity;

import org.json.JSONException;
import org.json.JSONObject;

final class RnBusinessIdentityJson {
    /**
     * 2,097,152; object() compares this with the string's char count.
     */
    static final int MAX_CHARACTERS = 2 * 1024 * 1024;

    private final String raw;
    private int offset;
    private int valueCount;

    private RnBusinessIdentityJson(String raw) {
        this.raw = raw;
    }

    static JSONObject object(String raw) {
        if (raw == null || raw.length() > MAX_CHARACTERS) {
            throw invalid();
        }
        RnBusinessIdentityJson strict = new RnBusinessIdentityJson(raw);
        strict.space();
        // The top level must be an object; arrays and bare scalars are rejected.
        if (!strict.at('{')) {
            throw invalid();
        }
        strict.value(0);
        strict.space();
        // Rejects trailing content after the object, such as "{} x".
        if (strict.offset != raw.length()) {
            throw invalid();
        }
        try {
            return new JSONObject(raw);
        } catch (JSONException exception) {
            throw invalid();
        }
    }

    private void value(int depth) {
        space();
        // Allows at most 100,000 values in the whole document. Because && binds tighter than ||,
        // only a container opening at depth 64 fails, so objects and arrays nest at most 64 levels
        // while scalars may still sit at depth 64.
        if (++valueCount > 100_000 || depth >= 64 && (at('{') || at('['))) {
            throw invalid();
        }
        if (at('{')) {
            ++offset;
            space();
            if (take('}')) {
                return;
            }
            // A trailing comma such as {"a":1,} fails, because string() then expects a quote.
            do {
                space();
                string();
                space();
                expect(':');
                value(depth + 1);
                space();
            } while (take(','));
            expect('}');
        } else if (at('[')) {
            ++offset;
            space();
            if (take(']')) {
                return;
            }
            // A trailing comma such as [1,] fails, because value() sends ']' to number(), which
            // throws.
            do {
                value(depth + 1);
                space();
            } while (take(','));
            expect(']');
        } else if (at('"')) {
            string();
        } else if (at('t')) {
            literal("true");
        } else if (at('f')) {
            literal("false");
        } else if (at('n')) {
            literal("null");
        } else {
            // Any other character, such as an unexpected '}', is handed to number(), which rejects
            // it.
            number();
        }
    }

    private void string() {
        expect('"');
        while (offset < raw.length()) {
            char value = raw.charAt(offset++);
            if (value == '"') {
                return;
            }
            // Raw control characters below 0x20 must be written as escapes.
            if (value < 0x20) {
                throw invalid();
            }
            if (value == '\\') {
                if (offset == raw.length()) {
                    throw invalid();
                }
                char escaped = raw.charAt(offset++);
                if (escaped == 'u') {
                    for (int index = 0; index < 4; ++index) {
                        if (offset == raw.length()
                                || "0123456789abcdefABCDEF".indexOf(raw.charAt(offset++)) < 0) {
                            throw invalid();
                        }
                    }
                } else if ("\"\\/bfnrt".indexOf(escaped) < 0) {
                    throw invalid();
                }
            }
        }
        // Reached only when the input ends before a closing quote.
        throw invalid();
    }

    private void number() {
        take('-');
        // Accepts "0" and "-0" but rejects "01"; a lone "-" fails in the else branch.
        if (take('0')) {
            if (digit()) {
                throw invalid();
            }
        } else if (digit() && raw.charAt(offset) != '0') {
            while (digit()) {
                ++offset;
            }
        } else {
            throw invalid();
        }
        if (take('.')) {
            if (!digit()) {
                throw invalid();
            }
            while (digit()) {
                ++offset;
            }
        }
        if (take('e') || take('E')) {
            // Takes an optional sign, then needs at least one digit, so "1e" and "1e+" are
            // rejected.
            if (!take('+')) {
                take('-');
            }
            if (!digit()) {
                throw invalid();
            }
            while (digit()) {
                ++offset;
            }
        }
    }

    private void literal(String expected) {
        if (!raw.startsWith(expected, offset)) {
            throw invalid();
        }
        offset += expected.length();
    }

    private boolean digit() {
        return offset < raw.length() && raw.charAt(offset) >= '0' && raw.charAt(offset) <= '9';
    }

    private void space() {
        // Skips only the four JSON whitespace characters; others, such as a no-break space, make
        // the next check fail.
        while (offset < raw.length() && " \t\r\n".indexOf(raw.charAt(offset)) >= 0) {
            ++offset;
        }
    }

    private boolean at(char expected) {
        return offset < raw.length() && raw.charAt(offset) == expected;
    }

    private boolean take(char expected) {
        if (!at(expected)) {
            return false;
        }
        ++offset;
        return true;
    }

    private void expect(char expected) {
        if (!take(expected)) {
            throw invalid();
        }
    }

    /**
     * Every scan failure uses this one message.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("RN_IDENTITY_JSON_INVALID");
    }
}
