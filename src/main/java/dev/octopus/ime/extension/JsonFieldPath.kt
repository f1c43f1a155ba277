/*
 * Parses dotted paths of one to eight identifier segments, accepting a trailing [] only when
 * arrays is true, and reads JSON along them. one follows plain segments to a single value and
 * returns null on a missing or JSON-null step. values fans out over [] arrays and drops their null
 * elements. It throws SNAPSHOT_PATH when an array holds more than 20,000 elements or the running
 * total passes that limit.
 */
package dev.octopus.ime.extension

import org.json.JSONArray
import org.json.JSONObject

/** Validated `a.b` snapshot field path; arrays use `a[]`. */
data class JsonFieldPath private constructor(private val parts: List<Pair<String, Boolean>>) {
    fun one(root: JSONObject): Any? {
        var current: Any = root
        for ((name, repeated) in parts) {
            // A [] segment makes one throw, so array paths must be read through values.
            check(!repeated)
            current = (current as? JSONObject)?.opt(name) ?: return null
            if (current == JSONObject.NULL) return null
        }
        return current
    }

    fun values(root: JSONObject): List<Any> {
        var current = listOf<Any>(root)
        for ((name, repeated) in parts) {
            current = current.flatMap {
                // Unlike one, a non-object intermediate throws instead of returning nothing.
                if (it !is JSONObject) throw IllegalArgumentException("SNAPSHOT_PATH")
                it.opt(name).let { value -> when {
                    value == null || value == JSONObject.NULL -> emptyList()
                    repeated -> (value as? JSONArray)?.takeIf { it.length() <= 20_000 }
                        ?.let { array -> (0 until array.length()).map(array::get).filterNot { it == JSONObject.NULL } }
                        ?: throw IllegalArgumentException("SNAPSHOT_PATH")
                    else -> listOf(value)
                } }
            }
            if (current.size > 20_000) throw IllegalArgumentException("SNAPSHOT_PATH")
        }
        return current
    }

    internal companion object {
        fun parse(value: String, arrays: Boolean = false): JsonFieldPath {
            val raw = value.split('.')
            if (raw.size !in 1..8 || !raw.all {
                    it.matches(Regex("[A-Za-z_][A-Za-z0-9_]{0,63}" + if (arrays) "(?:\\[\\])?" else ""))
                }) {
                throw IllegalArgumentException("SNAPSHOT_PATH")
            }
            // For example, items[].text becomes (items, true) then (text, false).
            return JsonFieldPath(raw.map { it.removeSuffix("[]") to it.endsWith("[]") })
        }
    }
}
