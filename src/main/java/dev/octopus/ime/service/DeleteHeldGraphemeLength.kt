/*
 * Counts the UTF-16 units spanned by the last grapheme before the cursor.
 */
package dev.octopus.ime.service

import android.icu.text.BreakIterator
import android.view.inputmethod.InputConnection
import java.util.Locale

// Length of the last grapheme before the cursor; null for passwords or when unknown.
internal class DeleteHeldGraphemeLength(
    private val isPassword: Boolean,
    private val connection: InputConnection
) : () -> Int? {
    override fun invoke(): Int? {
        if (isPassword) {
            return null
        }

        // Looks back at most 2048 units, and flag 0 asks for plain text.
        val prefix = connection.getTextBeforeCursor(
            2048,
            0
        )?.toString() ?: return null
        if (prefix.isEmpty()) {
            return 0
        }

        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
        iterator.setText(prefix)
        // Example: a prefix of one letter plus a two-unit surrogate pair has length 3,
        // preceding(3) returns 1, and the result is 2.
        val start = iterator.preceding(prefix.length)
        // The iterator returns DONE (-1) when no boundary exists.
        if (start < 0) {
            return null
        }
        return prefix.length - start
    }
}
