package dev.octopus.ime.ui

/** Indicator click action that does nothing. */
internal object CandidateIndicatorNoop : () -> Unit { override fun invoke() {} }
