/*
 * Supplies the Context that extensions read through uiContext.
 */
package dev.octopus.ime.extension.api

import android.content.Context

interface ExtensionHost {
  val uiContext: Context
}
