/*
 * Extension base class: subclasses must build a panel View for each session, and the other
 * lifecycle hooks default to doing nothing.
 */
package dev.octopus.ime.extension.api

import android.view.View

abstract class KeyboardExtension {
  open fun onCreate(host: ExtensionHost) {}

  open fun onInvalidated(reason: InvalidateReason) {}

  abstract fun openPanel(session: ExtensionSession): View

  open fun onClosePanel() {}

  open fun onDestroy() {}
}
