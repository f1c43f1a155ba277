/*
 * Commits restored text only if the session is current and its lease revision still matches the
 * captured one, closing the runtime and platform first.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.ExtensionRuntime.Session

internal class CommitHandoff(
    private val session: Session,
    private val revision: Long,
    private val runtime: ExtensionRuntime,
) : (String) -> Boolean {
    /**
     * A stale session or revision returns false and leaves everything open.
     */
    override fun invoke(text: String): Boolean =
        if (session.isCurrent && session.lease.businessRevision == revision) {
            runtime.close()
            runtime.platform.close(true)
            runtime.platform.commitRestored(text)
        } else false
}
