/*
 * Value object grouping a broker request's extension, session, revision and action.
 */
package dev.octopus.ime.service

data class BrokerRequestContext(
    val extension: String,
    val sessionId: String,
    val businessRevision: Long,
    val action: String
)
