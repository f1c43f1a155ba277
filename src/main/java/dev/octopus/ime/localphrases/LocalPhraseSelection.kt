/*
 * Wraps the snapshot an insert refers to; being a plain class, it compares by identity.
 */
package dev.octopus.ime.localphrases

import dev.octopus.ime.localphrases.store.PhraseSnapshot

class LocalPhraseSelection(val snapshot: PhraseSnapshot)
