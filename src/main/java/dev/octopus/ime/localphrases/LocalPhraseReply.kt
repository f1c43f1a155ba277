/*
 * Pairs a status code with an optional phrase snapshot.
 */
package dev.octopus.ime.localphrases

import dev.octopus.ime.localphrases.store.PhraseSnapshot

data class LocalPhraseReply(val status: String, val snapshot: PhraseSnapshot?)
