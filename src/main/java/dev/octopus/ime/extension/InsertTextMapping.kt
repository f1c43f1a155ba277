/*
 * Validates the field-name configuration for inserting text and builds each insert request as
 * JSON. parse reads four keys from a string map and requires all four to be present exactly when
 * hasInsert is true. The init block then checks that the names are identifiers, that idField
 * differs from textField, and that idParam is not reserved. request puts the id under idParam,
 * next to the snapshot's two tokens.
 */
package dev.octopus.ime.extension

import org.json.JSONObject

/**
 * 插入文本的字段映射配置：四个字段名须为合法标识符，`idField` 与 `textField`
 * 不得相同，`idParam` 不得占用保留参数名。
 */
internal data class InsertTextMapping(
    val listField: String,
    val idField: String,
    val textField: String,
    val idParam: String,
) {
    init {
        require(listOf(listField, idField, textField, idParam).all { FIELD.matches(it) } &&
            idField != textField && idParam !in RESERVED_PARAMS) { "INSERT_MAPPING" }
    }

    fun request(id: String, snapshot: ExtensionLease.SnapshotStamp) = JSONObject()
        .put(idParam, id).put("scopeToken", snapshot.scopeToken)
        .put("resultToken", snapshot.resultToken)

    internal companion object {
        val FIELD_NAMES = listOf("insertListField", "insertIdField", "insertTextField", "insertIdParam")
        private val FIELD = Regex("[A-Za-z_][A-Za-z0-9_]{0,63}")
        private val RESERVED_PARAMS = setOf("scopeToken", "resultToken", "requestId", "version",
            "extension", "sessionId", "businessRevision", "action", "params", "text")
        fun parse(fields: Map<String, String>, hasInsert: Boolean): InsertTextMapping? {
            val present = FIELD_NAMES.count(fields::containsKey)
            // Partial sets fail here, for example two of four keys, and so does a full set when
            // hasInsert is false.
            require(present == 0 || (present == FIELD_NAMES.size && hasInsert)) { "INSERT_MAPPING" }
            // No keys with insert enabled fails as INSERT_MAPPING_REQUIRED, and no keys without
            // insert yields null.
            if (present == 0) { require(!hasInsert) { "INSERT_MAPPING_REQUIRED" }; return null }
            // The order of FIELD_NAMES decides which constructor parameter each key fills.
            return InsertTextMapping(requireNotNull(fields[FIELD_NAMES[0]]), requireNotNull(fields[FIELD_NAMES[1]]),
                requireNotNull(fields[FIELD_NAMES[2]]), requireNotNull(fields[FIELD_NAMES[3]]))
        }
    }
}
