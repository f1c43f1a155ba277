/*
 * Defines what a session offers an extension: draft access, broker requests and inserts tied to a
 * ResultRef, listing, loading and sharing images, and closing or discarding results. Outcomes come
 * back through done callbacks rather than return values.
 */
package dev.octopus.ime.extension.api

import android.graphics.Bitmap
import org.json.JSONObject

interface ExtensionSession {
  val draft: DraftController?

  val isDemo: Boolean

  val initialStatus: String?

  val isCurrent: Boolean

  /**
   * Overload of the isCurrent property that checks one specific result reference.
   */
  fun isCurrent(result: ResultRef): Boolean

  fun request(
    action: String,
    params: JSONObject,
    result: ResultRef? = null,
    done: (BrokerReply) -> Unit,
  )

  fun requestInsert(
    result: ResultRef,
    action: String,
    params: JSONObject,
    done: (CommitResult) -> Unit,
  )

  fun close(commitPending: Boolean = true)

  fun confirmIdentity()

  fun discardResults(clearQuery: Boolean = false, restartQuery: Boolean = false)

  fun cancelRequest()

  fun images(result: ResultRef, productId: String): List<ImageRef>

  fun loadImage(result: ResultRef, url: String, done: (Bitmap?) -> Unit): () -> Unit

  fun shareImages(
    result: ResultRef,
    images: List<ImageRef>,
    delivery: ImageDelivery,
    done: (ShareResult) -> Unit,
  )

  /**
   * By default this reports UNAVAILABLE without using text, so a session that doesn't override it
   * never commits.
   */
  fun commitLocal(text: String, done: (CommitResult) -> Unit) {
    done(CommitResult.UNAVAILABLE)
  }
}
