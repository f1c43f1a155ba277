package dev.octopus.ime.backend

/**
 * A backend's declared **result schema**: where the return view finds the
 * items, which field is each item's id, which fields are checked again
 * before a row is inserted, and what an image read may fetch — **all by name.**
 */
data class ResultSchema(
    /** The search action whose replies this backend answers. */
    val action: String,
    /** Reply key holding the items array. */
    val items: String,
    /** Field carrying each item's id. */
    val id: String,
    /** Field naming what a row inserts. */
    val insert: String,
    /** Fields that must be unchanged when a row is checked again. */
    val verifyFields: List<String>,
    /** Fields an image read may fetch by. */
    val imageFields: List<String>,
    /** Reply key with the backend's total hit count. */
    val total: String?,
    /** The action whose reply carries the scope fields. */
    val scopeAction: String?,
    /** The values the backend reports configured, by field. */
    val scopeFields: List<String>,
) {
    companion object {
        private val KEYS = setOf(
            "action", "itemsPath", "idField", "insertField", "verifyFields",
            "imageFields", "totalField", "scopeAction", "scopeFields",
        )
        /**
         * Names start with a letter and run 1 to 64 characters, with no dots or brackets, so
         * "items.0" is rejected and a name can never be a path.
         */
        private val FIELD = Regex("[A-Za-z][A-Za-z0-9_]{0,63}")

        /** A field NAME, not a path: letters, digits and underscores only. */
        private fun parseField(map: Map<String, String>, key: String): String {
            // A missing key throws IllegalArgumentException, the same as a bad value.
            val v = requireNotNull(map[key])
            require(v.matches(FIELD))
            return v
        }

        /** Comma list of 1 to 16 distinct field names. */
        private fun parseList(map: Map<String, String>, key: String): List<String> {
            // An empty value splits into one empty name, which FIELD rejects. Spaces aren't
            // trimmed, so "a,,b" and "a, b" both fail.
            val fields = map.getValue(key).split(',')
            require(fields.size in 1..16)
            // Duplicates fail: "id,id" has two entries but only one distinct name.
            require(fields.distinct().size == fields.size)
            require(fields.all { it.matches(FIELD) })
            return fields
        }

        /** Strict parse: the key set must match exactly. */
        fun parse(fields: Map<String, String>, actions: Set<String>): ResultSchema {
            // A missing or extra key fails here, before any field is read.
            require(fields.keys == KEYS)
            val action = parseField(fields, "action")
            val scopeAction = parseField(fields, "scopeAction")
            // Both actions must be ones the backend declares.
            require(action in actions && scopeAction in actions)
            return ResultSchema(
                action = action,
                items = parseField(fields, "itemsPath"),
                id = parseField(fields, "idField"),
                insert = parseField(fields, "insertField"),
                verifyFields = parseList(fields, "verifyFields"),
                imageFields = parseList(fields, "imageFields"),
                total = parseField(fields, "totalField"),
                scopeAction = scopeAction,
                scopeFields = parseList(fields, "scopeFields"),
            )
        }
    }
}
