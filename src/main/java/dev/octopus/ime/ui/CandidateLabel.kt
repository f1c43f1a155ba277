/*
 * Rewrites a candidate string into a TextView one code point at a time. Each letter the view's
 * paint cannot draw becomes a bracketed uppercase hexadecimal code point. It then sets a content
 * description that keeps the original text.
 */
package dev.octopus.ime.ui

import android.graphics.Rect
import android.widget.TextView

import java.util.Locale

/**
 * 候选字显示适配当前字体。当前字体缺失候选字时改显 Unicode 码点，避免方块。
 */
object CandidateLabel {
    fun apply(view: TextView, original: String) {
        val display = buildString {
            var index = 0
            while (index < original.length) {
                val codePoint = Character.codePointAt(original, index)
                val cluster = String(Character.toChars(codePoint))
                val bounds = Rect()
                view.paint.getTextBounds(cluster, 0, cluster.length, bounds)
                // A letter counts as missing when the paint has no glyph or measures empty bounds;
                // non-letters always pass through.
                if (Character.isLetter(codePoint) && (!view.paint.hasGlyph(cluster) || bounds.isEmpty)) {
                    append("〔缺字 U+").append(codePoint.toString(16).uppercase(Locale.ROOT)).append('〕')
                } else {
                    append(cluster)
                }
                index += Character.charCount(codePoint)
            }
        }
        view.text = display
        // The description changes only when at least one substitution altered the shown text.
        view.contentDescription = if (view.text.toString() == original) original else {
            "$original，当前字体缺字：$display，点选输入原词"
        }
    }
}
