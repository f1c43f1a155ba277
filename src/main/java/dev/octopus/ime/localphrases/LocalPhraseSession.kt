/*
 * Runs a phrase picker for one extension session. load fetches a snapshot through the injected
 * read callback and publishes it as a selection. insert fetches again, checks that the chosen
 * phrase is unchanged, and then commits its text. Every change replaces the whole State and is
 * followed by changed(). The epoch ticket, the closed flag and session.isCurrent make late
 * callbacks from an older request or a closed session do nothing.
 */
package dev.octopus.ime.localphrases

import dev.octopus.ime.extension.api.CommitResult
import dev.octopus.ime.extension.api.ExtensionSession
import dev.octopus.ime.localphrases.store.Phrase
import dev.octopus.ime.localphrases.store.PhraseSnapshot

class LocalPhraseSession(
    private val session: ExtensionSession,
    private val read: ((LocalPhraseReply) -> Unit) -> Unit,
    private val changed: () -> Unit,
) {
    data class State(
        val loading: Boolean = false,
        val items: List<Phrase> = emptyList(),
        val selection: LocalPhraseSelection? = null,
        val status: String? = null,
        val loaded: Boolean = false,
    )

    var state = State(status = session.initialStatus)
        private set

    // Bumped on every request; callbacks carrying an older ticket are ignored.
    private var epoch = 0L
    private var inserting = false
    private var closed = false

    /**
     * A callback counts only if no newer request has started, invalidate was not called, and the
     * session is still current.
     */
    private fun live(ticket: Long) = !closed && epoch == ticket && session.isCurrent

    fun current() = !closed && session.isCurrent

    fun load() {
        if (!current() || state.loading || inserting) return
        val ticket = ++epoch
        state = State(loading = true)
        changed()
        // changed() may start another request or invalidate this one, so the ticket is checked
        // again before reading.
        if (!live(ticket)) return
        read { reply ->
            if (!live(ticket)) return@read
            val snapshot = reply.snapshot
            // Any reply other than RELOADED with a snapshot leaves the state holding just that
            // status.
            if (reply.status != "RELOADED" || snapshot == null) {
                state = State(status = reply.status)
                changed()
                return@read
            }
            val copy = PhraseSnapshot(snapshot.revision, snapshot.items)
            if (!live(ticket)) return@read
            state = State(items = copy.items, selection = LocalPhraseSelection(copy), loaded = true)
            changed()
        }
    }

    fun insert(
        ref: LocalPhraseSelection,
        id: String,
    ) {
        // The selection is compared by identity, so only the object in the current state is
        // accepted.
        if (!current() || state.selection !== ref || inserting || state.loading) return
        val phrase = ref.snapshot.items.singleOrNull { it.id == id } ?: return
        inserting = true
        val ticket = ++epoch
        // Replacing state drops the selection, so the same selection cannot start a second insert.
        state = State(loading = true)
        changed()
        if (!live(ticket)) return
        read { reply ->
            if (!live(ticket)) return@read
            val snapshot = reply.snapshot
            // The fresh snapshot must equal the selected one and still hold an equal phrase under
            // that id. A RELOADED reply that fails this check is reported as CHANGED.
            if (reply.status != "RELOADED" || snapshot == null || snapshot != ref.snapshot || snapshot.items.singleOrNull { it.id == id } != phrase) {
                inserting = false
                state = State(status = if (reply.status == "RELOADED") "CHANGED" else reply.status)
                changed()
                return@read
            }
            if (!live(ticket)) return@read
            session.commitLocal(phrase.text) { receipt ->
                if (!live(ticket)) return@commitLocal
                inserting = false
                // failureStatus takes priority. Otherwise ACCEPTED_UNCONFIRMED maps to
                // INSERT_ACCEPTED, and any other result maps to UNAVAILABLE.
                state = State(status = receipt.failureStatus ?: if (receipt == CommitResult.ACCEPTED_UNCONFIRMED) "INSERT_ACCEPTED" else "UNAVAILABLE")
                changed()
            }
        }
    }

    fun invalidate() {
        // Bumping epoch voids every pending callback, and closed blocks any further load or
        // insert.
        epoch++
        closed = true
        inserting = false
        state = State()
    }
}
