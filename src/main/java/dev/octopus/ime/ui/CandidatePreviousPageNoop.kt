package dev.octopus.ime.ui

/** Click action of the candidate strip's disabled previous-page button; does nothing. */
internal object CandidatePreviousPageNoop : () -> Unit { override fun invoke() {} }
