/*
 * Value types for a revisioned phrase list and each phrase's id and text.
 */
package dev.octopus.ime.phrases

data class UserPhrases(val revision: Long, val items: List<UserPhrase>)

data class UserPhrase(val id: String, val text: String)
