/*
 * Exposes the runtime's UI context to extensions through the ExtensionHost interface.
 */
package dev.octopus.ime.extension

import android.content.Context

import dev.octopus.ime.extension.api.ExtensionHost

internal class OpenExtensionHost(runtime: ExtensionRuntime) : ExtensionHost {
    override val uiContext: Context = runtime.uiContext
}
