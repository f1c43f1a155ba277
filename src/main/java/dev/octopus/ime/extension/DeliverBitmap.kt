/*
 * Hands a captured bitmap, which may be null, to the completion callback when invoked.
 */
package dev.octopus.ime.extension

import android.graphics.Bitmap

internal class DeliverBitmap(
    private val done: (Bitmap?) -> Unit,
    private val bitmap: Bitmap?,
) : () -> Unit {
    override fun invoke() {
        done(bitmap)
    }
}
