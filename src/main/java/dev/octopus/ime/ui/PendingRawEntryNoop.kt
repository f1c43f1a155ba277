package dev.octopus.ime.ui

/** Click action of the raw entry while a separator request is pending; does nothing. */
internal object PendingRawEntryNoop : () -> Unit { override fun invoke() {} }
