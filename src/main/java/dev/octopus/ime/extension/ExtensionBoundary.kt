/*
 * Runs an action, returning the fallback's result if it throws any Exception or LinkageError.
 */
package dev.octopus.ime.extension

/**
 * Other Errors, such as OutOfMemoryError, still propagate.
 */
internal inline fun <T> extensionBoundary(failed: () -> T, action: () -> T): T =
    try { action() } catch (_: Exception) { failed() } catch (_: LinkageError) { failed() }
