/*
 * Tracks one editor session's ownership of an InputConnection and fences every text write against
 * it. begin binds a generation and a connection identity and records the selection anchor. Each
 * write method snapshots the permission counter, then rechecks that counter, the caller's
 * stillActive callback and connection ownership around every InputConnection call, so a begin, end
 * or adoptSelection that lands mid-write makes the write give up. Writes queue expected cursor
 * positions derived from the anchor, and observeSelection matches reported selections against
 * them; readyForHandoff holds only once all are matched and no composition is open.
 */
package dev.octopus.ime.engine

import android.os.SystemClock
import android.view.inputmethod.InputConnection

/** Fences committed text/cursor restoration for one active Input Connection. */
internal class EditorWriteSession {
    /**
     * Carries exactly the values begin accepts as start, end and restoredComposingStart, so a
     * captured selection can seed the next session.
     */
    data class RebindState(val start: Int, val end: Int, val composingStart: Int?)

    /**
     * One cursor position a write should produce; until is an uptime deadline in milliseconds,
     * after which observeSelection discards the entry.
     */
    private data class Expected(
        val generation: Long,
        val serial: Long,
        val position: Int,
        val until: Long,
    )

    /**
     * Fence counter: begin, end and adoptSelection increment it, and any write holding an older
     * value stops at its next check.
     */
    private var permission = 0L
    /**
     * Zero means no session, and owns rejects zero outright.
     */
    private var generation = 0L
    private var connection: InputConnection? = null
    /**
     * Anchor selection; -1 at either end means the position is unknown, which makes base return -1
     * and suppresses expectations.
     */
    private var cursorStart = -1
    private var cursorEnd = -1
    /**
     * Start offset of the composing text this session owns, or null when none; base prefers it
     * over the selection.
     */
    private var composingStart: Int? = null
    private var serial = 0L
    private val expected = ArrayDeque<Expected>()

    /** Captures this session's current selection without mutating ownership, anchor, or expectations. */
    fun captureForRebind(
        generation: Long,
        current: InputConnection?,
    ): RebindState? {
        // Null both when another session owns the connection and when expect or adoptSelection(-1,
        // -1) has marked the anchor unknown.
        if (!owns(generation, current) || cursorStart < 0 || cursorEnd < 0) return null
        return RebindState(cursorStart, cursorEnd, composingStart)
    }

    /** Begins a write session with the editor's current selection as its text anchor. */
    fun begin(
        generation: Long,
        connection: InputConnection?,
        start: Int,
        end: Int,
        restoredComposingStart: Int? = null,
    ) {
        // Incrementing here makes any write still running from the previous session fail its next
        // check.
        permission += 1
        this.generation = generation
        this.connection = connection
        cursorStart = start
        cursorEnd = end
        composingStart = restoredComposingStart
        expected.clear()
    }

    /** Revokes any commit from an earlier editor session. */
    fun end() {
        // cursorStart and cursorEnd keep their values, but with generation 0 owns always fails, so
        // captureForRebind returns null and readyForHandoff false until the next begin.
        permission += 1
        generation = 0L
        connection = null
        composingStart = null
        expected.clear()
    }

    /** True only while the exact connection that initiated the session remains bound. */
    fun owns(
        generation: Long,
        current: InputConnection?,
    ): Boolean = generation != 0L &&
        this.generation == generation && connection?.let { it === current } == true

    /** True only when Android has delivered the committed location for every logical input edit. */
    fun readyForHandoff(
        generation: Long,
        current: InputConnection?,
    ): Boolean = owns(generation, current) && expected.isEmpty() && composingStart == null &&
        cursorStart >= 0 && cursorEnd >= 0

    /**
     * Marks an existing text range as this editor's composing text without adding a logical commit.
     * Authority is revalidated around both async-capable callback boundaries.
     */
    fun restoreComposingRegion(
        generation: Long,
        start: Int,
        end: Int,
        current: () -> InputConnection?,
        stillActive: () -> Boolean,
    ): Boolean {
        // Connection and permission are captured before any callback runs; a callback that rebinds
        // the session changes permission, which the later checks detect.
        val connectionAtCall = connection ?: return false
        val critical = permission
        // Rejects negative, empty or reversed ranges, e.g. start 4 with end 4.
        if (start < 0 || end <= start ||
            !restoreAllowed(critical, stillActive, generation, current)
        ) return false
        return try {
            // If setComposingRegion returns false the second check is skipped and composingStart
            // stays unchanged.
            val restored = connectionAtCall.setComposingRegion(start, end) &&
                restoreAllowed(critical, stillActive, generation, current)
            if (restored) composingStart = start
            restored
        } catch (_: RuntimeException) {
            false
        }
    }

    /** Finalises an owned composition and revalidates immediately before clearing local state. */
    fun finishComposition(
        generation: Long,
        current: () -> InputConnection?,
        stillActive: () -> Boolean,
    ): Boolean {
        val connectionAtCall = connection ?: return false
        val critical = permission
        if (!finishAllowed(critical, stillActive, generation, current)) return false
        return try {
            val committed = connectionAtCall.finishComposingText()
            // When authority was lost during finishComposingText, local state is left untouched.
            if (!finishAllowed(critical, stillActive, generation, current)) return false
            // Cleared even when finishComposingText returned false; that false is still returned.
            composingStart = null
            committed
        } catch (_: RuntimeException) {
            false
        }
    }

    /** Accept only a fresh selection matching the last expected write. */
    fun observeSelection(
        start: Int,
        end: Int,
    ): Boolean {
        val now = SystemClock.uptimeMillis()
        // uptimeMillis never decreases, so entries expire in queue order and trimming from the
        // front suffices.
        while (expected.isNotEmpty() && expected.first().until < now) expected.removeFirst()
        val match = expected.lastOrNull()
        // Only the newest expectation counts, and only for a collapsed selection: after committing
        // "abc" at 5, a report of 8..8 matches and clears every pending entry, while 8..9 or 7..7
        // does not.
        return if (match?.generation == generation && match.position == start && start == end) {
            expected.clear()
            true
        } else {
            false
        }
    }

    /** Reconciles discontinuous external movement and drops pending expectations. */
    fun adoptSelection(
        start: Int,
        end: Int,
    ) {
        // Bumping permission fails every in-flight write at its next check.
        permission += 1
        cursorStart = start
        cursorEnd = end
        composingStart = null
        expected.clear()
    }

    /**
     * Records where the cursor should land after a write and moves the anchor there; a negative
     * position instead drops all expectations and marks the anchor unknown.
     */
    private fun expect(position: Int) {
        if (position < 0) {
            expected.clear()
            cursorStart = -1
            cursorEnd = -1
            return
        }
        // Caps the queue at 64 entries by dropping the oldest.
        if (expected.size == 64) expected.removeFirst()
        expected.addLast(Expected(generation, ++serial, position, SystemClock.uptimeMillis() + 2_000))
        cursorStart = position
        cursorEnd = position
    }

    /**
     * Insertion point for the next write: the owned composing start if set, else the lower
     * selection end (selection 9..4 gives 4), else -1 when the anchor is unknown.
     */
    private fun base(): Int = composingStart ?: if (cursorStart >= 0 && cursorEnd >= 0) {
        minOf(cursorStart, cursorEnd)
    } else {
        -1
    }

    /**
     * Commits one logical literal and revalidates the same capability immediately after
     * each async-capable Android boundary.
     */
    fun commitLiteral(
        generation: Long,
        text: String,
        current: () -> InputConnection?,
        stillActive: () -> Boolean,
    ): Boolean {
        val connectionAtCall = connection ?: return false
        val critical = permission
        if (!commitAllowed(critical, stillActive, generation, current)) return false
        val start = base()
        // With base 5 and text "hi" the expectation is 7; with an unknown anchor nothing is
        // queued, so observeSelection cannot match this commit.
        if (start >= 0) expect(start + text.length)
        return try {
            // newCursorPosition 1 puts the cursor just after the inserted text, where the
            // expectation points.
            val committed = connectionAtCall.commitText(text, 1)
            if (!commitAllowed(critical, stillActive, generation, current)) return false
            if (committed) {
                composingStart = null
            } else {
                // A refused commit leaves the editor's text position unknown; adoptSelection also
                // bumps permission, so the final check below fails.
                adoptSelection(-1, -1)
            }
            committed && commitAllowed(critical, stillActive, generation, current)
        } catch (_: RuntimeException) {
            // Reset only while still authorised, so state from a newer begin or adoption is not
            // overwritten.
            if (commitAllowed(critical, stillActive, generation, current)) adoptSelection(-1, -1)
            false
        }
    }

    /**
     * Coalesces one logical commit+preedit update into one Android batch.
     * Commit and preedit each record their own positional expectation.
     */
    fun apply(
        value: EngineSnapshot,
        cancelledComposition: Boolean,
        current: () -> InputConnection?,
        stillActive: () -> Boolean,
    ): Boolean {
        val connectionAtCall = connection ?: return false
        val critical = permission
        if (!applyAllowed(critical, value, stillActive, current)) return false
        // With nothing to write the call succeeds without touching the connection.
        val hasWork = value.commit.isNotEmpty() || value.preedit.isNotEmpty() || cancelledComposition
        if (!hasWork) {
            return true
        }
        try {
            connectionAtCall.beginBatchEdit()
        } catch (_: RuntimeException) {
            // Expectations are dropped but the anchor kept, since beginBatchEdit writes no text.
            if (applyAllowed(critical, value, stillActive, current)) expected.clear()
            return false
        }
        // Early returns inside this try still run the finally, pairing every successful
        // beginBatchEdit with endBatchEdit, but they skip the trailing authority check.
        return try {
            if (!applyAllowed(critical, value, stillActive, current)) return false
            if (value.commit.isNotEmpty()) {
                val start = base()
                if (start >= 0) expect(start + value.commit.length)
                if (!applyAllowed(critical, value, stillActive, current)) return false
                val committed = connectionAtCall.commitText(value.commit, 1)
                if (!applyAllowed(critical, value, stillActive, current)) return false
                if (!committed) {
                    adoptSelection(-1, -1)
                    return false
                }
                composingStart = null
            }
            if (!applyAllowed(critical, value, stillActive, current)) return false
            if (value.preedit.isNotEmpty()) {
                val start = base()
                if (start >= 0) expect(start + value.preedit.length)
                if (!applyAllowed(critical, value, stillActive, current)) return false
                // Trace: anchor 5, commit "ab" expects 7 and moves the anchor to 7; preedit "cd"
                // then expects 9 and records composingStart 7.
                val composing = connectionAtCall.setComposingText(value.preedit, 1)
                if (!applyAllowed(critical, value, stillActive, current)) return false
                if (composing) {
                    // Null when the anchor was unknown, so later writes keep base at -1.
                    composingStart = start.takeIf { it >= 0 }
                    true
                } else {
                    adoptSelection(-1, -1)
                    false
                }
            } else {
                // A cancelled composition with no new preedit expects the cursor back at the
                // composing start; the boolean results of the clearing calls are not checked.
                if (cancelledComposition) {
                    val start = base()
                    if (start >= 0) expect(start)
                    if (!applyAllowed(critical, value, stillActive, current)) return false
                    connectionAtCall.setComposingText("", 1)
                    if (!applyAllowed(critical, value, stillActive, current)) return false
                }
                if (!applyAllowed(critical, value, stillActive, current)) return false
                connectionAtCall.finishComposingText()
                if (!applyAllowed(critical, value, stillActive, current)) return false
                composingStart = null
                true
            }
        } catch (_: RuntimeException) {
            // Any exception leaves the editor's text unknown, so the anchor is dropped while this
            // session is still authorised.
            if (applyAllowed(critical, value, stillActive, current)) adoptSelection(-1, -1)
            false
        } finally {
            // Failures of endBatchEdit are swallowed so they cannot replace the computed result.
            runCatching { connectionAtCall.endBatchEdit() }
        } && applyAllowed(critical, value, stillActive, current)
    }

    // A write stays allowed only while no newer permission was issued, the caller is active
    // and the session still owns the current connection.
    private fun restoreAllowed(
        critical: Long,
        stillActive: () -> Boolean,
        generation: Long,
        current: () -> InputConnection?,
    ): Boolean = critical == permission && stillActive() && owns(generation, current())

    private fun finishAllowed(
        critical: Long,
        stillActive: () -> Boolean,
        generation: Long,
        current: () -> InputConnection?,
    ): Boolean = critical == permission && stillActive() && owns(generation, current())

    private fun commitAllowed(
        critical: Long,
        stillActive: () -> Boolean,
        generation: Long,
        current: () -> InputConnection?,
    ): Boolean = critical == permission && stillActive() && owns(generation, current())

    /**
     * Same test as the other checks, except the generation comes from the snapshot instead of a
     * parameter.
     */
    private fun applyAllowed(
        critical: Long,
        value: EngineSnapshot,
        stillActive: () -> Boolean,
        current: () -> InputConnection?,
    ): Boolean = critical == permission && stillActive() && owns(value.generation, current())
}
