package dev.octopus.ime.extension

import org.json.JSONObject

/**
 * One-shot handoff of authorized text to the target editor. Constructing the handoff
 * does not consume it.
 */
internal class ExtensionInsertHandoff private constructor(
    private val text: String,
    private val canBegin: () -> Boolean,
    private val restoreAndCommit: (String) -> Boolean
) {
    private var consumed = false

    /** Mutation happens only after the target re-check. */
    fun consume(): Boolean {
        // The flag is set before the re-check, so a failed re-check still spends the handoff. Any
        // later call returns false.
        if (consumed) return false
        consumed = true
        // restoreAndCommit runs only if the re-check passes.
        return canBegin() && restoreAndCommit(text)
    }

    internal companion object {
        /**
         * Binds the handoff to the lease's current business revision and the target. The
         * accepted text is non-blank, at most 8,192 code points, has no isolated surrogate,
         * and no C0/C1 control except LF/TAB.
         */
        fun authorizeLocal(
            lease: ExtensionLease,
            text: String,
            targetCurrent: () -> Boolean,
            restoreAndCommit: (String) -> Boolean
        ): ExtensionInsertHandoff? {
            if (!lease.isCurrent() || !targetCurrent() || text.isBlank()) return null
            // This counts code points, so a surrogate pair counts once toward the limit.
            if (text.codePointCount(0, text.length) > 8_192) return null
            var index = 0
            while (index < text.length) {
                val character = text[index++]
                if (character.isHighSurrogate()) {
                    // A high surrogate must be followed at once by a low surrogate. The index then
                    // moves past both.
                    if (index >= text.length || !text[index++].isLowSurrogate()) return null
                } else if (character.isLowSurrogate() ||
                    (character.isISOControl() && character != '\n' && character != '\t')) {
                    return null
                }
            }
            // The revision is captured now. A later revision change fails the re-check even while
            // the lease is current.
            val businessRevision = lease.businessRevision
            return ExtensionInsertHandoff(text, {
                lease.isCurrent() &&
                    lease.businessRevision == businessRevision && targetCurrent()
            }, restoreAndCommit)
        }

        fun authorize(
            lease: ExtensionLease,
            snapshot: ExtensionLease.SnapshotStamp,
            response: JSONObject?,
            expectedText: String,
            targetCurrent: () -> Boolean,
            restoreAndCommit: (String) -> Boolean
        ): ExtensionInsertHandoff? {
            if (!lease.accepts(snapshot) || !targetCurrent() || expectedText.isBlank()) return null
            // A null response fails the status check. The response must echo the exact text and
            // both snapshot tokens.
            if (response?.optString("status") != "OK" ||
                response.opt("text") != expectedText ||
                response.opt("scopeToken") != snapshot.scopeToken ||
                response.opt("resultToken") != snapshot.resultToken) return null
            return ExtensionInsertHandoff(expectedText, {
                lease.accepts(snapshot) && targetCurrent()
            }, restoreAndCommit)
        }
    }
}
