/*
 * Decodes a UTF-8 JSON candidate page into a window and rejects pages whose numbers don't fit
 * together.
 */
package dev.octopus.ime.engine

import org.json.JSONObject

data class CandidateWindow(
    val generation: Long,
    val revision: Long,
    val token: Long,
    val offset: Int,
    val limit: Int,
    val candidates: List<Candidate>,
    val hasMore: Boolean,
    val queryEndLimit: Int,
    val requestEpoch: Long = 0L
) {
    companion object {
        /**
         * A missing or mistyped key makes the JSON getters throw before any validation runs, and
         * requestEpoch is never read, so it stays 0.
         */
        fun parse(bytes: ByteArray): CandidateWindow {
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            val array = root.getJSONArray("candidates")
            // The offset plus candidate count is widened to Long before the comparison, so offset
            // 32 with 10 candidates needs a queryEndLimit of at least 42; a failed check throws
            // IllegalStateException.
            val window = CandidateWindow(
                root.getLong("editorGeneration"),
                root.getLong("revision"),
                root.getLong("windowToken"),
                root.getInt("offset"),
                root.getInt("limit"),
                (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    Candidate(item.getString("text"), item.getString("comment"), item.getBoolean("canForget"))
                },
                root.getBoolean("hasMore"),
                root.getInt("queryEndLimit")
            )
            // A window must fit its page limit and not reach past the end of the query.
            check(
                window.token > 0 && window.offset >= 0 && window.limit in 1..16 &&
                    window.candidates.size <= window.limit &&
                    window.queryEndLimit >= window.offset.toLong() + window.candidates.size
            ) { "INVALID_CANDIDATE_WINDOW" }
            return window
        }
    }
}
