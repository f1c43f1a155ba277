/*
 * Reads the current snapshot, or replaces it only when the revision matches.
 */
package dev.octopus.ime.localphrases.store;

interface PhraseStorage {
    PhraseSnapshot read() throws Exception;
    PhraseSnapshot replace(long expectedRevision, PhraseSnapshot next) throws Exception;
}
