/*
 * Lays out candidate buttons as a vertical stack of horizontal rows on a grid of one to four equal
 * cells. Each button's span comes from its widest text line plus padding. A new row starts
 * whenever that span would overflow the current row.
 */
package dev.octopus.ime.ui

import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import kotlin.math.ceil
import kotlin.math.max

object CandidateWindowBoard {
    /** 窗口使用可换行的 1..4 格：每项按最长一行的宽度占若干格，放不下时换到下一行。 */
    fun build(
        context: Context,
        width: Int,
        minimumHeight: Int,
        gap: Int,
        items: List<Button>,
    ): LinearLayout {
        // Example: width 1000, minimumHeight 200 and gap 10 give 1000/220 = 4 columns of 250-pixel
        // cells.
        val columns = (width / max(1, minimumHeight + gap * 2)).coerceIn(1, 4)
        val cell = max(1, width / columns)
        val board = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        var row: LinearLayout? = null
        // Starting full forces the first item to open a row.
        var used = columns
        items.forEach { item ->
            val longest = item.text.toString().split('\n').maxOfOrNull { item.paint.measureText(it).toDouble() } ?: 0.0
            // A 300-pixel line with 40 padding and gap 10 needs ceil(360/250) = 2 cells, capped at
            // columns.
            val needed = ceil((longest + item.compoundPaddingLeft + item.compoundPaddingRight + gap * 2) / cell)
                .toInt().coerceIn(1, columns)
            if (used + needed > columns) {
                row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
                used = 0
                board.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    if (board.childCount > 0) topMargin = gap
                })
            }
            item.minWidth = 0
            item.isSingleLine = false
            item.maxLines = Int.MAX_VALUE
            item.ellipsize = null
            item.minHeight = minimumHeight
            item.setPadding(item.paddingLeft, gap, item.paddingRight, gap)
            row!!.addView(
                item,
                LinearLayout.LayoutParams(cell * needed - gap * 2, WRAP_CONTENT).apply {
                    leftMargin = gap
                    rightMargin = gap
                },
            )
            used += needed
        }
        return board
    }
}
