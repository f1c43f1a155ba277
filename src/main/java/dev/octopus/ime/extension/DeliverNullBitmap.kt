/*
 * Completes the bitmap callback with null when invoked.
 */
package dev.octopus.ime.extension

import android.graphics.Bitmap

internal class DeliverNullBitmap(private val done: (Bitmap?) -> Unit) : () -> Unit {
    override fun invoke() {
        done(null)
    }
}
