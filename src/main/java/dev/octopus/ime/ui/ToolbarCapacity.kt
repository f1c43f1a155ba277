/*
 * Decides how many toolbar entries fit directly in a width and which kind of "more" control holds
 * the rest. plan shows every entry if all fit, otherwise picks a more control, then keeps the
 * longest prefix that fits beside it.
 */
package dev.octopus.ime.ui

internal object ToolbarCapacity {
  enum class More {
    NONE,
    TEXT,
    ICON,
    LAYOUT_MENU
  }

  data class Entry(val width: Int, val fitsHeight: Boolean = true)

  data class Plan(
    val directCount: Int,
    val overflowCount: Int,
    val more: More
  )

  fun plan(
    available: Int,
    entries: List<Entry>,
    textWidth: Int,
    textFitsHeight: Boolean,
    iconWidth: Int,
    leading: Int,
    gap: Int
  ): Plan {
    /**
     * Entry widths, text width, leading and gap may be zero, but iconWidth must be positive.
     */
    require(entries.all { it.width >= 0 } && textWidth >= 0 && iconWidth > 0 && leading >= 0 && gap >= 0)
    if (entries.isEmpty()) return Plan(0, 0, More.NONE)

    /**
     * Negative widths count as zero, and Long sums cannot overflow.
     */
    val width = available.coerceAtLeast(0).toLong()
    // Width taken by the first `count` entries, including leading space and gaps between them.
    fun occupied(count: Int): Long =
      if (count == 0) 0L else leading.toLong() + entries.take(count).sumOf { it.width.toLong() } + gap.toLong() * (count - 1)

    if (entries.all { it.fitsHeight } && occupied(entries.size) <= width) {
      return Plan(entries.size, 0, More.NONE)
    }

    val more = when {
      // Text wins over the icon when both fit: with leading 4, text 40, icon 16 and width 30, the
      // result is ICON.
      textFitsHeight && leading.toLong() + textWidth <= width -> More.TEXT
      leading.toLong() + iconWidth <= width -> More.ICON
      else -> More.LAYOUT_MENU
    }
    if (more == More.LAYOUT_MENU) return Plan(0, entries.size, more)

    // Space kept free for the "more" control.
    val reserve = if (more == More.TEXT) textWidth else iconWidth
    /**
     * The prefix stops at the first entry that fails, so narrower entries after it still overflow.
     * With width 100, leading 4, gap 2, three entries of 30 and reserve 16, n=2 needs 84 and n=3
     * needs 116, so count is 2.
     */
    val count = (1..entries.size)
      .takeWhile { n ->
        entries.take(n).all { it.fitsHeight } &&
          occupied(n) + gap + reserve <= width
      }
      .lastOrNull() ?: 0
    return Plan(count, entries.size - count, more)
  }
}
