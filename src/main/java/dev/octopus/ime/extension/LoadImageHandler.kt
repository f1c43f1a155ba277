/*
 * Handles a finished image load: it removes its own cancel action from the session's pending image
 * requests, then either drops the bitmap or passes it to done through session.callback.
 */
package dev.octopus.ime.extension

import android.graphics.Bitmap

import dev.octopus.ime.extension.api.ResultRef

import kotlin.jvm.internal.Ref

private class LoadImageHandler(
    private val session: ExtensionRuntime.Session,
    private val cancel: Ref.ObjectRef<(() -> Unit)?>,
    private val cancelled: Ref.BooleanRef,
    private val result: ResultRef,
    private val url: String,
    private val done: (Bitmap?) -> Unit,
) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        session.imageRequests -= cancel.element
            ?: throw UninitializedPropertyAccessException("lateinit property cancel has not been initialized")
        // The bitmap is recycled, and done is never called, if the load was cancelled, this result
        // is no longer current, or the URL is no longer allowed for the result.
        if (cancelled.element || !session.isCurrent(result) || !session.results.allowsImageUrl(result, url)) {
            bitmap?.recycle()
        } else {
            session.callback { done(bitmap) }
        }
    }
}
