/*
 * Records lookup rows a backend returned, then re-queries the backend to confirm a chosen row is
 * unchanged before handing back its insert text. observe fills the sources map and the scope
 * snapshot, validateReply checks a reply against those rows, and verify replays the stored
 * request. clear resets both pieces of state, and every failure throws ExtensionBackendFailure
 * with a status code.
 */
package dev.octopus.ime.backend

import dev.octopus.ime.extension.api.ExtensionBackendFailure
import org.json.JSONArray
import org.json.JSONObject

class BackendResultLedger(private val schema: ResultSchema) {
    /**
     * params and row are kept as JSON strings and re-parsed on each use, while total keeps the raw
     * value.
     */
    private data class Source(val params: String, val row: String, val total: Any?)

    private val sources = LinkedHashMap<String, Source>()
    /**
     * Serialized scope fields from the latest scope action; null until one is observed.
     */
    private var scope: String? = null

    fun clear() {
        sources.clear()
        scope = null
    }

    fun observe(action: String, params: JSONObject, data: JSONObject) {
        if (action == schema.scopeAction) {
            val scopeObject = JSONObject()
            // org.json get throws if a scope field is absent from the data.
            for (field in schema.scopeFields) scopeObject.put(field, data.get(field))

            val value = scopeObject.toString()
            // After the first snapshot, any later snapshot whose fields differ structurally fails.
            scope?.let { if (!same(JSONObject(it), JSONObject(value))) fail("LOOKUP_SCOPE_CHANGED") }
            scope = value
        }

        if (action != schema.action) return

        val rows =
            data.optJSONArray(schema.items) ?: fail("LOOKUP_INVALID_RESPONSE")
        val ids = LinkedHashSet<String>()

        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            val id = row.get(schema.id) as? String ?: fail("LOOKUP_INVALID_RESPONSE")
            // An id seen twice in one response, or an empty id, fails; an id repeated in a later
            // response replaces the earlier entry.
            if (!ids.add(id) || id.isEmpty()) fail("LOOKUP_INVALID_RESPONSE")

            sources[id] =
                Source(
                    params = params.toString(),
                    row = row.toString(),
                    total = schema.total?.let(data::get),
                )
        }

        // The limit counts all entries accumulated since clear, not only this response.
        if (sources.size > MAX_LOOKUP_ITEMS) fail("LOOKUP_INVALID_RESPONSE")
    }

    fun validateReply(body: JSONObject) {
        val rows =
            body.optJSONObject("data")?.optJSONArray(schema.items) ?: return

        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            // optString yields "" for a missing id, and observe never stores "", so such rows
            // fail.
            val source = sources[row.optString(schema.id)] ?: fail("LOOKUP_INVALID_RESPONSE")
            if (!same(row, JSONObject(source.row))) fail("LOOKUP_INVALID_RESPONSE")
        }
    }

    fun verify(
        id: String,
        images: Boolean,
        call: (String, JSONObject) -> JSONObject,
    ): String {
        val source = sources[id] ?: fail("LOOKUP_RESULTS_CHANGED")
        checkScope(call)

        val response = call(schema.action, JSONObject(source.params))
        val totalKey = schema.total
        if (totalKey != null && !same(source.total, response.opt(totalKey))) fail("LOOKUP_RESULTS_CHANGED")

        val rows =
            response.optJSONArray(schema.items) ?: fail("LOOKUP_INVALID_RESPONSE")
        val matches =
            (0 until rows.length())
                .map(rows::getJSONObject)
                .filter { it.opt(schema.id) == id }

        // Zero or several rows with the id both mean the results changed.
        if (matches.size != 1) fail("LOOKUP_RESULTS_CHANGED")

        val previous = JSONObject(source.row)
        val current = matches.single()
        // Image fields are compared only when images is true.
        val fields = schema.verifyFields + if (images) schema.imageFields else emptyList()

        for (field in fields) {
            if (
                !previous.has(field) ||
                !current.has(field) ||
                !same(previous[field], current[field])
            ) {
                fail("LOOKUP_RESULTS_CHANGED")
            }
        }

        val insert =
            current.opt(schema.insert) as? String ?: fail("LOOKUP_RESULTS_CHANGED")
        if (insert.isBlank()) fail("LOOKUP_RESULTS_CHANGED")

        // A second scope check catches a scope change that happened during the replayed lookup.
        checkScope(call)
        return insert
    }

    private fun checkScope(call: (String, JSONObject) -> JSONObject) {
        // Routing through observe reuses its scope comparison, which throws on change.
        val action = schema.scopeAction ?: return
        observe(action, JSONObject(), call(action, JSONObject()))
    }

    companion object {
        private const val MAX_LOOKUP_ITEMS = 8192

        private fun fail(status: String): Nothing =
            throw ExtensionBackendFailure(status)

        /**
         * Structural equality: objects need equal key sets and equal values, and arrays need equal
         * length and order, so [1,2] versus [2,1] is false.
         */
        internal fun same(left: Any?, right: Any?): Boolean =
            when {
                left is JSONObject && right is JSONObject -> {
                    val keys = left.keys().asSequence().toSet()
                    keys == right.keys().asSequence().toSet() &&
                        keys.all { same(left[it], right[it]) }
                }

                left is JSONArray && right is JSONArray ->
                    left.length() == right.length() &&
                        (0 until left.length()).all { same(left[it], right[it]) }

                else -> left == right
            }
    }
}
