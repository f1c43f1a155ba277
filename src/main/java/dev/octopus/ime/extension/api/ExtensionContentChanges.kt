package dev.octopus.ime.extension.api

import android.content.Context
import android.net.Uri

object ExtensionContentChanges {
  /** Revokes the permissions of one extension and returns the confirmed saved revision. */
  @JvmStatic
  fun revoke(context: Context, extensionId: String): Long {
    // Extension ids are dotted lowercase identifiers of at most 128 characters.
    require(extensionId.length <= 128 && extensionId.matches(Regex("[a-z][a-z0-9_]*(?:\\.[a-z][a-z0-9_]*)+"))) {
      "EXTENSION_ID_INVALID"
    }
    // The authority follows the host package: com.example becomes
    // com.example.octopus.extension.permissions.
    val result =
      context.contentResolver.call(
        Uri.parse(
          "content://${context.packageName}.octopus.extension.permissions"
        ),
        "revoke",
        extensionId,
        null,
      )
    // require throws IllegalArgumentException on a null Bundle; the check below throws
    // IllegalStateException.
    require(result != null) { "EXTENSION_PERMISSION_UNAVAILABLE" }
    // A missing or non-positive savedRevision counts as unconfirmed.
    check(
      result.containsKey("savedRevision") &&
        result.getLong("savedRevision") > 0
    ) { "EXTENSION_PERMISSION_UNCONFIRMED" }
    return result.getLong("savedRevision")
  }
}
