/*
 * Contract for fetching an image: done receives a bitmap or null, and the returned function
 * cancels; None fails at once.
 */
package dev.octopus.ime.ui

import android.graphics.Bitmap

interface LookupImageLoader {
    fun load(url: String, done: (Bitmap?) -> Unit): () -> Unit

    object None : LookupImageLoader {
        override fun load(url: String, done: (Bitmap?) -> Unit): () -> Unit {
            done(null)
            return {}
        }
    }
}
