/*
 * Runs lookup requests through an extension backend loaded by reflection, one at a time on a
 * single worker thread, and delivers replies on the main thread. Each request captures an epoch
 * ticket. The worker, the network hook, the timeout and the main-thread delivery all call
 * isCurrent before acting, so cancel, close or a newer request drops stale work silently. An OK
 * reply from an ordinary action becomes the trusted envelope, and insert or prepareImages requests
 * are checked against it through the ledger.
 */
package dev.octopus.ime.backend

import android.content.Context
import android.os.Handler
import android.os.Looper
import dev.octopus.ime.account.AccountAccess
import dev.octopus.ime.account.AccountLease
import dev.octopus.ime.extension.ResultSnapshotContract
import dev.octopus.ime.extension.api.ExtensionBackend
import dev.octopus.ime.extension.api.ExtensionBackendApi
import dev.octopus.ime.extension.api.ExtensionBackendFailure
import dev.octopus.ime.service.LookupTransport
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call
import org.json.JSONObject

class DirectBackendTransport(
  private val context: Context,
  val descriptor: BackendDescriptor,
  private val actions: Map<String, String>,
  private val insertAction: String?,
  private val idParam: String?,
  val identity: AccountLease,
  private val targetCurrent: () -> Boolean,
  private val invalidated: () -> Unit,
  val client: BackendClient = BackendClient(),
  private val snapshots: ResultSnapshotContract,
) : LookupTransport {
  private val main = Handler(Looper.getMainLooper())
  /**
   * One thread and a queue of one slot; request cancels and purges the previous task before
   * submitting a new one.
   */
  private val worker = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue(1))
  /**
   * cancel increments this, so every task, timeout and post captured with an older value fails
   * isCurrent.
   */
  private val epoch = AtomicLong()
  /**
   * Holds the in-flight HTTP call so cancel can abort it; registering a new call cancels the one
   * it replaces.
   */
  val network = AtomicReference<Call?>()
  private var backend: ExtensionBackend? = null
  private var pending: Future<*>? = null
  private var deadline: Runnable? = null
  private var failure: ((String) -> Unit)? = null
  @Volatile private var closed = false
  val ledger = descriptor.results?.let(::BackendResultLedger)
  /**
   * Copy of the last OK reply from an ordinary action, cleared when a root action runs.
   */
  private var envelope: JSONObject? = null

  init {
    // Construction throws IllegalArgumentException when the lease's credential scheme differs from
    // the descriptor's.
    require(descriptor.scheme == identity.credential.scheme) { "ACCOUNT_SCHEME_MISMATCH" }
  }

  override fun onFailure(callback: (String) -> Unit) { failure = callback }

  /**
   * The callback is read before close runs, and its exceptions and linkage errors are swallowed so
   * reporting a failure cannot throw into the main-thread handler.
   */
  private fun fail(reason: String) {
    val callback = failure
    close()
    if (callback != null) {
      try {
        callback(reason)
      } catch (_: Exception) {
      } catch (_: LinkageError) {
      }
    }
  }

  override fun request(action: String, params: JSONObject, callback: (JSONObject?) -> Unit) {
    // Cancelling first invalidates the previous request's ticket, so only the latest request can
    // deliver.
    cancel()
    if (closed) return
    val ticket = epoch.get()
    // The string round trip makes a deep copy, so the caller's later edits to params do not reach
    // the worker.
    val frozenParams = JSONObject(params.toString())
    val timeout = Runnable {
      if (!closed && epoch.get() == ticket) fail("REQUEST_TIMEOUT")
    }
    deadline = timeout
    // The timeout fires after 65 seconds, and only if this ticket is still current.
    main.postDelayed(timeout, 65_000L)
    pending = worker.submit {
      if (!isCurrent(ticket)) return@submit
      val images = BackendImageOrigins(descriptor.imageSources)
      val api = object : ExtensionBackendApi {
        override fun call(action: String, params: JSONObject): JSONObject {
          val route = descriptor.routes[action] ?: throw ExtensionBackendFailure("LOOKUP_REQUEST_INVALID")
          val response = client.call(
            identity.credential,
            route,
            JSONObject(params.toString()),
            { isCurrent(ticket) },
            { call ->
              network.getAndSet(call)?.cancel()
              // If the ticket went stale before this call was stored, cancel may already have
              // cleared network, so the call is aborted here.
              if (!isCurrent(ticket)) call.cancel()
            },
          )
          if (!isCurrent(ticket)) throw ExtensionBackendFailure("LOOKUP_SCOPE_CHANGED")
          ledger?.observe(action, params, response)
          images.observe(action, response)
          return JSONObject(response.toString())
        }
      }
      val (reply, fault) = try {
        if (action == insertAction || action == "prepareImages") {
          // Insert and image preparation only act on the last trusted result envelope.
          val trusted = envelope ?: throw ExtensionBackendFailure("LOOKUP_RESULTS_CHANGED")
          // Both tokens must match the envelope; a resultToken from an older result set yields
          // LOOKUP_SCOPE_CHANGED.
          if (listOf("scopeToken", "resultToken").any { trusted.opt(it) != frozenParams.opt(it) })
            throw ExtensionBackendFailure("LOOKUP_SCOPE_CHANGED")
          val resultLedger = ledger ?: throw ExtensionBackendFailure("LOOKUP_REQUEST_INVALID")
          val id = frozenParams.opt(idParam.orEmpty()) as? String
            ?: throw ExtensionBackendFailure("LOOKUP_REQUEST_INVALID")
          val text = resultLedger.verify(id, action == "prepareImages") { child, query ->
            val route = descriptor.routes[child] ?: throw ExtensionBackendFailure("LOOKUP_REQUEST_INVALID")
            client.call(
              identity.credential,
              route,
              query,
              { isCurrent(ticket) },
              { call ->
                network.getAndSet(call)?.cancel()
                if (!isCurrent(ticket)) call.cancel()
              },
            )
          }
          JSONObject().put("status", "OK").put("scopeToken", trusted.get("scopeToken"))
            .put("resultToken", trusted.get("resultToken")).put("text", text) to null
        } else {
          if (action !in actions.values) throw ExtensionBackendFailure("LOOKUP_REQUEST_INVALID")
          // A root action starts a new result set, so the ledger and envelope are reset before the
          // backend runs.
          val rootChanged = actions.any { it.value == action && snapshots.isRoot(it.key) }
          if (rootChanged) {
            ledger?.clear()
            envelope = null
          }
          // The backend is created once through its no-argument constructor and reused for later
          // requests.
          val active = backend ?: Class.forName(descriptor.className).asSubclass(ExtensionBackend::class.java)
            .getConstructor().newInstance().also { backend = it }
          val value = active.request(action, frozenParams, api)
          if (value.optString("status") == "OK") {
            ledger?.validateReply(value)
            val operation = actions.entries.single { it.value == action }
            val layer = requireNotNull(snapshots.layer(operation.key))
            images.validate(layer, value.getJSONObject("data"))
            envelope = JSONObject(value.toString())
          }
          JSONObject(value.toString()) to null
        }
      } catch (error: ExtensionBackendFailure) {
        // A backend-reported status reaches the callback without closing; other exceptions also
        // carry a fault, which closes the transport.
        JSONObject().put("status", error.status) to null
      } catch (_: Exception) {
        JSONObject().put("status", "LOOKUP_UPSTREAM_UNAVAILABLE") to "EXTENSION_FAILURE"
      } catch (_: LinkageError) {
        JSONObject().put("status", "LOOKUP_UNAVAILABLE") to "EXTENSION_LINKAGE"
      }
      // A stale result is dropped without posting to the main thread.
      if (!isCurrent(ticket)) return@submit
      main.post {
        // Checked again because cancel may run between the post and its execution.
        if (!isCurrent(ticket) || !targetCurrent()) return@post
        main.removeCallbacks(timeout)
        if (deadline === timeout) deadline = null
        // A fault, or a LOOKUP_INVALID_RESPONSE status without one, closes the transport, which
        // then reports INVALID_RESPONSE.
        if (fault != null || reply.optString("status") == "LOOKUP_INVALID_RESPONSE") fail(fault ?: "INVALID_RESPONSE")
        else if (reply.optString("status") in setOf("LOGIN_REQUIRED", "LOOKUP_SESSION_INVALID")) {
          // Session statuses invalidate the account for this lease's epoch, ignore any error from
          // that, and call invalidated instead of the callback.
          runCatching { AccountAccess.call(context, "invalidate", identity.epoch) }
          invalidated()
        } else callback(reply)
      }
    }
  }

  private fun isCurrent(ticket: Long): Boolean = !closed && epoch.get() == ticket &&
    AccountAccess.currentCached(context, identity.epoch)

  override fun cancel() {
    epoch.incrementAndGet()
    deadline?.let(main::removeCallbacks)
    deadline = null
    network.getAndSet(null)?.cancel()
    // cancel(false) does not interrupt a running task, which instead stops at its next isCurrent
    // check.
    pending?.cancel(false)
    pending = null
    worker.purge()
  }

  override fun close() {
    if (closed) return
    closed = true
    cancel()
    // The closed flag makes close idempotent, and shutdownNow stops the worker for good.
    worker.shutdownNow()
  }
}
