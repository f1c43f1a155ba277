/*
 * Holds extension order, disabled ids and per-id revocation epochs, all tied to one revision
 * counter. revoke checks the current state, raises the revision, records it for the id and checks
 * the result.
 */
package dev.octopus.ime.config

data class ExtensionSettings(
    val order: List<String> = emptyList(),
    val disabled: List<String> = emptyList(),
    val revision: Long = 0,
    val revocations: Map<String, Long> = emptyMap(),
) {
    fun enabled(id: String) = id !in disabled
    fun epoch(id: String) = revocations[id] ?: 0L
    fun validate() {
        require(
            listOf(order, disabled).all {
                it.size <= 64 && it.distinct().size == it.size && it.all(::validId)
            },
        ) { "INVALID_CONFIG: extensions" }
        require(
            revision >= 0L && revocations.size <= 256 && revocations.all { (id, epoch) ->
                validId(id) && epoch in 0L..revision
            },
        ) { "INVALID_CONFIG: extensions" }
    }

    fun revoke(id: String): ExtensionSettings {
        validate()
        require(validId(id)) { "INVALID_CONFIG: extension id" }
        check(revision < Long.MAX_VALUE) { "CONFIG_REVISION_OVERFLOW" }
        // Revoking an id that is already listed replaces its epoch, so this is allowed even at 256
        // entries.
        check(id in revocations || revocations.size < 256) { "EXTENSION_REVOCATION_LIMIT" }
        val next = revision + 1
        return copy(revision = next, revocations = revocations + (id to next)).also(ExtensionSettings::validate)
    }
    companion object {
        /**
         * Needs at least two dot-separated lowercase segments, so "a.b" passes and "a" fails.
         */
        fun validId(id: String) = id.length <= 128 && id.matches(Regex("[a-z][a-z0-9_]*(?:\\.[a-z][a-z0-9_]*)+"))
    }
}
