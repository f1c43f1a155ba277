/*
 * Learning on/off flag with a revision; the defaults stand for no stored file.
 */
package dev.octopus.ime.learning

data class LearningSettings(val enabled: Boolean = true, val revision: Long = 0)
