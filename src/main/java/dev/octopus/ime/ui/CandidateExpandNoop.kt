package dev.octopus.ime.ui

/** Click action of the candidate strip's disabled expand button; does nothing. */
internal object CandidateExpandNoop : () -> Unit { override fun invoke() {} }
