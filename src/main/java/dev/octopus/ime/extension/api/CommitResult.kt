/*
 * Enumerates commit outcomes; LOGIN_REQUIRED and the lookup failures carry a status string, while
 * the first four leave failureStatus null.
 */
package dev.octopus.ime.extension.api

enum class CommitResult(val failureStatus: String? = null) {
  ACCEPTED_UNCONFIRMED,
  REJECTED,
  STALE,
  UNAVAILABLE,
  LOGIN_REQUIRED("LOGIN_REQUIRED"),
  ACCESS_DENIED("LOOKUP_ACCESS_DENIED"),
  IDENTITY_UNAVAILABLE("LOOKUP_IDENTITY_UNAVAILABLE"),
  SCOPE_CHANGED("LOOKUP_SCOPE_CHANGED"),
  RESULTS_CHANGED("LOOKUP_RESULTS_CHANGED"),
  INVALID_RESPONSE("LOOKUP_INVALID_RESPONSE");
}
