/*
 * Decodes a UTF-8 JSON engine message into an immutable snapshot value. Required keys are read
 * with throwing getters, so a missing or mistyped core field fails the whole parse. The
 * continuation fields and the last three fields fall back to defaults instead. The digit target is
 * accepted only after it is checked against the same "syllableOptions" array that parse turns into
 * syllable options.
 */
package dev.octopus.ime.engine

import org.json.JSONObject

/**
 * Parameters with default values may be absent from the JSON; the others must always be present.
 */
data class EngineSnapshot(
    val generation: Long,
    val revision: Long,
    val preedit: String,
    val candidates: List<Candidate>,
    val commit: String,
    val handled: Boolean,
    val page: Int,
    val lastPage: Boolean,
    val syllableOptions: List<SyllableOption>,
    val fixedSyllables: List<FixedSyllable>,
    val learningEnabled: Boolean,
    val continuations: List<String> = emptyList(),
    val continuationAvailable: Boolean = false,
    val continuationEnabled: Boolean = false,
    val continuationAckRevision: Long = 0,
    val dispatchEpoch: Long = 0,
    /**
     * Optional raw literal text. `null` means none.
     */
    val rawLiteral: String? = null,
    /**
     * True if `'` may be inserted as a syllable separator.
     */
    val canInsertSeparator: Boolean = false,
    /**
     * Digit target for the syllable options. `null` means no valid target.
     */
    val syllableTargetDigits: String? = null
) {
    companion object {
        /**
         * Returns a target only when every syllable option reports the same non-negative raw start
         * and a digit count within the digit string.
         */
        private fun targetDigits(json: JSONObject): String? {
            // A missing or non-string target yields null before any option is inspected.
            val raw = json.opt("syllableTargetDigits") as? String ?: return null
            val arr = json.getJSONArray("syllableOptions")
            // With no syllable options, only an empty target passes; any digits give null.
            if (arr.length() == 0) return raw.takeIf { it.isEmpty() }
            if (raw.isEmpty()) return null
            // Only the digits 2 through 9 are accepted, so "203" is rejected because of the "0".
            if (!raw.all { it in '2'..'9' }) return null

            // Holds the first option's start so that each later option can be compared with it.
            var previousStart: Long? = null
            for (i in 0 until arr.length()) {
                val entry = arr.getJSONObject(i)
                // A missing or non-numeric field in any one entry rejects the whole target.
                val start = entry.opt("rawStart") as? Number ?: return null
                val count = entry.opt("digitCount") as? Number ?: return null
                val normalizedStart = start.toLong()
                val normalizedCount = count.toLong()
                // Whole values are required, so a rawStart of 2.5 becomes 2 and fails the
                // comparison. With raw "234", digitCount must be 1, 2 or 3.
                if (
                    start.toDouble() != normalizedStart.toDouble() ||
                    count.toDouble() != normalizedCount.toDouble() ||
                    normalizedStart < 0 ||
                    normalizedCount < 1 ||
                    normalizedCount > raw.length
                ) return null
                // Starts of [0, 0] pass, while [0, 1] returns null, because all options must share
                // one start.
                if (previousStart != null && previousStart != normalizedStart) return null
                previousStart = normalizedStart
            }
            return raw
        }

        /**
         * Throws JSONException on malformed JSON or on a missing or mistyped required key.
         * Arguments are evaluated in order, so "syllableOptions" is read here before targetDigits
         * reads it again.
         */
        fun parse(bytes: ByteArray): EngineSnapshot {
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            val candidatesJson = json.getJSONArray("candidates")

            return EngineSnapshot(
                generation = json.getLong("editorGeneration"),
                revision = json.getLong("revision"),
                preedit = json.getString("preedit"),
                candidates = List(candidatesJson.length()) { index ->
                    val candidate = candidatesJson.getJSONObject(index)
                    // Every candidate entry must carry text, comment and canForget, or the parse
                    // throws.
                    Candidate(
                        text = candidate.getString("text"),
                        comment = candidate.getString("comment"),
                        canForget = candidate.getBoolean("canForget")
                    )
                },
                commit = json.getString("commit"),
                handled = json.getBoolean("handled"),
                page = json.getInt("page"),
                lastPage = json.getBoolean("lastPage"),
                syllableOptions = json.getJSONArray("syllableOptions").let { options ->
                    List(options.length()) { index -> SyllableOption(options.getJSONObject(index).getString("text")) }
                },
                fixedSyllables = json.getJSONArray("fixedSyllables").let { anchors ->
                    List(anchors.length()) { index ->
                        val anchor = anchors.getJSONObject(index)
                        // The anchor id is read as a Long and kept with its text, in array order.
                        FixedSyllable(anchor.getLong("id"), anchor.getString("text"))
                    }
                },
                learningEnabled = json.getBoolean("learningEnabled"),
                continuations = json.optJSONArray("continuations")?.let { continuations ->
                    List(continuations.length()) { index -> continuations.getJSONObject(index).getString("text") }
                } ?: emptyList(),
                continuationAvailable = json.optBoolean("continuationAvailable"),
                continuationEnabled = json.optBoolean("continuationEnabled"),
                continuationAckRevision = json.optLong("continuationAckRevision"),
                // Dispatch epoch is never read from the wire.
                dispatchEpoch = 0,
                // Only 1..256 chars of lowercase letters and apostrophes, with at least one letter.
                rawLiteral = (json.opt("rawLiteral") as? String)?.takeIf { literal ->
                    literal.length in 1..256 &&
                        literal.all { it in 'a'..'z' || it == '\'' } &&
                        literal.any { it in 'a'..'z' }
                },
                // Absent or mistyped values count as false.
                canInsertSeparator = json.opt("canInsertSeparator") == true,
                syllableTargetDigits = targetDigits(json),
            )
        }
    }
}
