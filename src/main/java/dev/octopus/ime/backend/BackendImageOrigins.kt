package dev.octopus.ime.backend

import dev.octopus.ime.extension.JsonFieldPath
import dev.octopus.ime.extension.ResultSnapshotContract
import dev.octopus.ime.extension.api.ExtensionBackendFailure
import org.json.JSONArray
import org.json.JSONObject

/**
 * Image URLs a backend may hand back: only those its upstream replies carried at the declared
 * image-source paths during the same request.
 */
internal class BackendImageOrigins(private val sources: List<Pair<String, JsonFieldPath>>) {
    private val seen = mutableSetOf<String>()

    fun observe(action: String, response: JSONObject) {
        for ((source, path) in sources) if (source == action) path.values(response).forEach { if (it is String) seen += it }
    }

    /** Throws LOOKUP_INVALID_RESPONSE for any URL in the layer's images or previews not seen upstream. */
    fun validate(layer: ResultSnapshotContract.Layer, data: JSONObject) {
        val rows = when (val items = layer.itemsPath.one(data)) {
            is JSONObject -> listOf(items)
            is JSONArray -> (0 until items.length()).mapNotNull(items::optJSONObject)
            else -> emptyList()
        }
        val urls = rows.flatMap { row ->
            val declared = layer.images?.let { fields ->
                row.optJSONArray(fields.list)?.let { list ->
                    (0 until list.length()).mapNotNull(list::optJSONObject).flatMap { listOf(it.opt(fields.thumbnail), it.opt(fields.origin)) }
                }
            }
            declared.orEmpty() + layer.previews.flatMap { it.values(row) }
        }
        if (urls.any { it is String && it.isNotEmpty() && it !in seen }) throw ExtensionBackendFailure("LOOKUP_INVALID_RESPONSE")
    }
}
