package dev.octopus.ime.ui

/** Candidate strip click action that does nothing. */
internal object CandidateStripNoop1 : () -> Unit { override fun invoke() {} }
