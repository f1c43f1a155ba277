package dev.octopus.ime.ui

/** Click action of the raw entry that does nothing. */
internal object RefreshRawEntryNoop : () -> Unit { override fun invoke() {} }
