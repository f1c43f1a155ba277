package dev.octopus.ime.engine

// Invalidation and claiming are both guarded by the same lock.
internal class DeleteRepeatGate {
    /**
     * Compared only by identity; each instance acts as its own token.
     */
    internal class Gesture
    internal class Ticket(internal val gesture: Gesture)

    /**
     * Replaced by begin and cleared by cancel, which makes tickets from older gestures stale.
     */
    private var gesture: Gesture? = null
    private var pending: Ticket? = null
    /**
     * Reset whenever a ticket is issued, so each ticket can be claimed once.
     */
    private var claimed = false

    @Synchronized
    fun begin(): Gesture = Gesture().also {
        gesture = it
        pending = null
        claimed = false
    }

    @Synchronized
    fun acquire(source: Gesture): Ticket? {
        // Only one pending ticket at a time; auto-repeat cannot stack them.
        if (gesture !== source || pending != null) return null
        return Ticket(source).also {
            pending = it
            claimed = false
        }
    }

    @Synchronized
    fun current(ticket: Ticket): Boolean = gesture === ticket.gesture && pending === ticket

    @Synchronized
    fun claim(ticket: Ticket): Boolean {
        // A repeat claim fails even while the ticket is still current.
        if (!current(ticket) || claimed) return false
        claimed = true
        return true
    }

    @Synchronized
    fun complete(ticket: Ticket) { if (pending === ticket) pending = null }

    @Synchronized
    fun cancel() {
        gesture = null
        pending = null
        claimed = false
    }

    /**
     * A stale gesture ending cannot cancel a newer one.
     */
    @Synchronized
    fun end(source: Gesture) { if (gesture === source) cancel() }

    @Synchronized
    fun discardPending() {
        pending = null
        claimed = false
    }

    sealed class Plan {
        object Selection : Plan()
        data class Before(val codeUnits: Int?) : Plan()
    }

    /**
     * Unsynchronized; current is rechecked after each callback, since begin or cancel may run
     * meanwhile, and null is returned once the ticket goes stale.
     */
    fun prepare(ticket: Ticket, selected: () -> Boolean, beforeCount: () -> Int?): Plan? {
        if (!current(ticket)) return null
        val hasSelection = selected()
        if (!current(ticket)) return null
        if (hasSelection) return Plan.Selection
        val before = beforeCount()
        if (!current(ticket)) return null
        // A null count passes through as Before(null); a negative one throws
        // IllegalArgumentException.
        require(before == null || before >= 0)
        return Plan.Before(before)
    }

    fun sendKeyPair(ticket: Ticket, allowed: () -> Boolean, down: () -> Unit, up: () -> Unit): Boolean {
        // A stale ticket or a false allowed sends neither key event.
        if (!current(ticket) || !allowed()) return false
        try {
            down()
        } finally {
            // The release is sent even if the press throws.
            up()
        }
        return true
    }
}
