/*
 * Posts a job 16 ms later on the given Handler while the caller still owns the work and the 500 ms
 * window from startedAt is open, keeping at most one pending runnable.
 */
package dev.octopus.ime.engine

import android.os.Handler
import android.os.SystemClock

class ConfigurationRetry(
    private val handler: Handler,
    private val startedAt: Long,
    private val now: () -> Long = { SystemClock.uptimeMillis() }
) {
    // Bumped on every cancel so that stale posted runnables do nothing.
    private var ticket = 0L
    private var pending: Runnable? = null

    fun cancel() {
        ticket += 1
        pending?.let(handler::removeCallbacks)
        pending = null
    }

    fun schedule(owns: () -> Boolean, onExpired: () -> Unit, job: () -> Unit): Boolean {
        // Retries are only allowed within 500 ms of the start.
        if (!owns() || now() - startedAt >= 500L) {
            return false
        }
        // Scheduling replaces any earlier pending retry, and the captured ticket lets the runnable
        // detect a later cancel or reschedule.
        cancel()
        val expectedTicket = ticket
        val next = Runnable {
            if (ticket != expectedTicket) return@Runnable
            pending = null
            if (owns()) {
                if (now() - startedAt >= 500L) {
                    onExpired()
                } else {
                    job()
                }
            }
        }
        pending = next
        handler.postDelayed(next, 16L)
        return true
    }
}
