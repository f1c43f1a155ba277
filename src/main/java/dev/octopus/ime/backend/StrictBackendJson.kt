/*
 * Checks a backend reply text against strict JSON in two passes before building a JSONObject. A
 * hand-written scan checks tokens, string escapes and bracket depth. A non-lenient JsonReader then
 * checks the structure. Any exception from the scan, the reader or JSONObject becomes one
 * IllegalArgumentException with a fixed message.
 */
package dev.octopus.ime.backend

import android.util.JsonReader
import android.util.JsonToken
import java.io.StringReader
import org.json.JSONObject

/**
 * Strict backend reply parser. Android's lenient JSONTokener accepts
 * C-style comments and bare words such as `nan`/NaN, so the text is checked
 * against strict JSON rules before it reaches JSONObject.
 */
internal object StrictBackendJson {
    /**
     * Numbers may not have leading zeros or a bare point. For example 0.5 and -1e3 pass, but 01,
     * 1. and .5 fail.
     */
    private val number = Regex("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")
    /**
     * Both bracket kinds count toward one depth, so the 65th open level fails.
     */
    const val MAX_NESTING = 64

    fun parse(raw: String): JSONObject {
        try {
            val text = raw.removePrefix("\uFEFF")
            var index = 0
            var depth = 0
            fun bad(): Nothing = throw IllegalArgumentException("INVALID_JSON_DOCUMENT")
            fun boundary(c: Char) = c == ' ' || c == '\t' || c == '\r' || c == '\n' ||
                c == '{' || c == '}' || c == '[' || c == ']' || c == ':' || c == ',' || c == '"'
            // The scan checks only tokens and depth. Bracket kinds, commas and colon placement are
            // left to the reader pass.
            while (index < text.length) {
                when (text[index]) {
                    ' ', '\t', '\r', '\n', ':', ',' -> index++
                    '{', '[' -> {
                        if (++depth > MAX_NESTING) bad()
                        index++
                    }
                    '}', ']' -> {
                        // A closer with no opener fails at once.
                        if (--depth < 0) bad()
                        index++
                    }
                    '"' -> {
                        index++
                        var closed = false
                        while (index < text.length) {
                            val c = text[index++]
                            if (c == '"') {
                                closed = true
                                break
                            }
                            // Control characters inside a string must be escaped.
                            if (c < ' ') bad()
                            if (c == '\\') {
                                if (index >= text.length) bad()
                                when (val escape = text[index++]) {
                                    '"', '\\', '/', 'b', 'f', 'n', 'r', 't' -> Unit
                                    'u' -> repeat(4) {
                                        if (index >= text.length || text[index++] !in "0123456789abcdefABCDEF") bad()
                                    }
                                    else -> bad()
                                }
                            }
                        }
                        if (!closed) bad()
                    }
                    else -> {
                        val start = index
                        while (index < text.length && !boundary(text[index])) index++
                        val token = text.substring(start, index)
                        if (token != "true" && token != "false" && token != "null" &&
                            !number.matches(token)) bad()
                    }
                }
            }
            if (depth != 0) bad()
            JsonReader(StringReader(text)).use { reader ->
                // A strict reader pass must find exactly one complete value.
                reader.isLenient = false
                // skipValue reads one top-level value, and the peek rejects trailing content such
                // as a second value in "{} {}".
                reader.skipValue()
                if (reader.peek() != JsonToken.END_DOCUMENT) bad()
            }
            // A top-level array passes both checks but fails here, which ends in the same
            // exception.
            return JSONObject(text)
        } catch (error: Exception) {
            // The message matches bad(), so callers can't tell the causes apart.
            throw IllegalArgumentException("INVALID_JSON_DOCUMENT")
        }
    }
}
