package dev.octopus.ime.ui

/** Candidate strip click action that does nothing. */
internal object CandidateStripNoop5 : () -> Unit { override fun invoke() {} }
