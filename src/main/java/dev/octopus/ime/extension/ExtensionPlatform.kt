/*
 * Host-side operations an extension session relies on: target checks, commits, status, view
 * display, closing and image transfer.
 */
package dev.octopus.ime.extension

import android.view.View

internal interface ExtensionPlatform {
    fun targetCurrent(): Boolean

    fun confirmIdentity()

    fun commitRestored(text: String): Boolean

    fun showStatus(message: String)

    fun show(view: View, height: Int)

    fun close(restoreEditor: Boolean)

    fun imageTransfer(current: () -> Boolean): ExtensionImageTransfer
}
