/*
 * Formats quantities without trailing zeros (2.50 becomes 2.5); null or unparsable input gives a
 * placeholder.
 */
package dev.octopus.ime.ui

import java.math.BigDecimal

object LookupInventoryPresentation {
    fun quantity(value: String?) = value?.let {
        runCatching { BigDecimal(it).stripTrailingZeros().toPlainString() }.getOrNull()
    } ?: "未知"
}
