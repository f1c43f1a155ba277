/*
 * Reasons passed to KeyboardExtension.onInvalidated when an extension is invalidated.
 */
package dev.octopus.ime.extension.api

enum class InvalidateReason {
  EDITOR_CHANGED,
  SCOPE_CHANGED,
  CLOSED,
  FAILURE,
  DISABLED,
}
