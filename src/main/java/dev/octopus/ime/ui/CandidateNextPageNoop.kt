package dev.octopus.ime.ui

/** Click action of the candidate strip's disabled next-page button; does nothing. */
internal object CandidateNextPageNoop : () -> Unit { override fun invoke() {} }
