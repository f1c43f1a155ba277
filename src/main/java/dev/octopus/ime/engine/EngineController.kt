/*
 * Runs a native input-method engine behind a single worker thread and hands parsed results back to
 * callers on the main thread. Each public method first updates four atomic counters on the
 * caller's thread: the active generation, the window epoch, the continuation epoch and the
 * continuation permission. It then queues work that is skipped, and whose callback is dropped,
 * unless those counters still match when the work runs and when the result is posted. The native
 * handle, loaded schema, resource directory, learning lease and tracked candidate window are read
 * and changed only on the worker thread. `start` must build the runtime before key or window calls
 * succeed; otherwise they report RESOURCE_NOT_READY. Learning settings go through `manage` and are
 * refused while an editor generation is active.
 */
package dev.octopus.ime.engine

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import dev.octopus.ime.config.ContinuationPreference
import dev.octopus.ime.config.NearKeyPreference
import dev.octopus.ime.learning.LearningDataStore
import dev.octopus.ime.learning.LearningPreferenceStore
import dev.octopus.ime.learning.LearningSettings
import dev.octopus.ime.resources.ResourceInstaller
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * `installer` supplies the shared resource directory and a fallback after an engine failure; when
 * `continuationResource` is null, no continuation table is loaded.
 */
class EngineController(
    private val context: Context,
    private val installer: ResourceInstaller = ResourceInstaller(context),
    private val continuationResource: StaticContinuationResource? = null,
) {
    /**
     * One thread runs every native call and every change to the runtime fields below, in
     * submission order.
     */
    private val queue: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "octopus-rime")
    }
    /**
     * All callbacks are posted here, so callers receive them on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Current editor generation: 0 means none, and a negative value means that generation is
     * paused. Tasks compare it both before running and before delivering.
     */
    private val active = AtomicLong(0)
    /**
     * Bumped by every request that supersedes a candidate window; a window result reaches its
     * caller only while the epoch still equals the one captured for that request.
     */
    private val windowEpoch = AtomicLong(0)
    /**
     * Incremented by each task that advances the epoch and stamped into its snapshot as
     * `dispatchEpoch`, which `isCurrentInput` and `acknowledgeCommit` compare against.
     */
    private val continuationEpoch = AtomicLong(0)
    /**
     * `selectContinuation` captures this when called, so any later invalidation, pause, end or
     * close makes that queued selection a no-op.
     */
    private val continuationPermission = AtomicLong(0)
    /**
     * 0 means no native runtime exists.
     */
    private var handle = 0L
    /**
     * `initialize` skips rebuilding when this and `loadedResources` both match the request.
     */
    private var loadedSchema = ""
    private var loadedResources: File? = null
    /**
     * Held while a runtime is alive and provides the user directory passed to the native engine.
     */
    private var lease: LearningDataStore.Lease? = null
    /**
     * The one candidate window whose native lease is still open; `closeWindowLease` acts only on
     * the value stored here.
     */
    private var queuedWindow: CandidateWindow? = null
    private val learning = LearningPreferenceStore(File(context.noBackupFilesDir, "octopus/config"))
    /**
     * The lambda reports whether a path is a symbolic link: a missing path counts as not a link,
     * and any other stat error becomes LEARNING_STORAGE_UNAVAILABLE.
     */
    private val data = LearningDataStore(File(context.noBackupFilesDir, "octopus")) { file ->
        try {
            OsConstants.S_ISLNK(Os.lstat(file.absolutePath).st_mode)
        } catch (error: ErrnoException) {
            if (error.errno == OsConstants.ENOENT) false else throw IllegalStateException("LEARNING_STORAGE_UNAVAILABLE")
        }
    }
    /**
     * Set once by `close`; methods called afterwards return without queuing work, or report
     * ENGINE_CLOSED.
     */
    private var closed = false

    /**
     * Resets every runtime field. `queuedWindow` is dropped without a native close because its
     * handle is gone. `keepLease` lets the learning operations keep the data lock while the
     * runtime is torn down.
     */
    private fun destroyRuntime(keepLease: Boolean = false) {
        if (handle != 0L) NativeBridge.destroy(handle)
        handle = 0
        loadedSchema = ""
        loadedResources = null
        queuedWindow = null
        if (!keepLease) {
            lease?.close()
            lease = null
        }
    }

    /**
     * Rebuilds only when the schema or resource directory changes: tear down, acquire the lease,
     * ensure a compiled directory, then create the handle. `loadedSchema` and `loadedResources`
     * are set last, so a failure leaves them empty and the next call retries from scratch.
     */
    private fun initialize(schema: String, shared: File) {
        if (handle != 0L && loadedSchema == schema && loadedResources == shared) return
        destroyRuntime()
        lease = try { data.acquire() } catch (_: IOException) { throw IllegalStateException("LEARNING_STORAGE_UNAVAILABLE") }
        val user = requireNotNull(lease).userDirectory()
        // Keyed by the shared directory's name, e.g. shared `.../res-a` compiles into
        // `noBackupFilesDir/octopus/compiled/res-a`.
        val compiled = File(context.noBackupFilesDir, "octopus/compiled/${shared.name}")
        if (!compiled.isDirectory && !compiled.mkdirs()) throw IllegalStateException("RESOURCE_STORAGE_UNAVAILABLE")
        handle = NativeBridge.create(
            shared.absolutePath.toByteArray(Charsets.UTF_8),
            user.absolutePath.toByteArray(Charsets.UTF_8),
            compiled.absolutePath.toByteArray(Charsets.UTF_8),
            schema.toByteArray(Charsets.UTF_8),
        )
        // The message doubles as an error code; `start` checks for it to decide whether to try the
        // installer's fallback.
        check(handle != 0L) { "INITIALIZATION_FAILED" }
        // Continuations are loaded into the fresh handle before the schema is recorded as loaded.
        continuationResource?.let { loadContinuations(it, compiled) }
        loadedSchema = schema
        loadedResources = shared
    }

    /**
     * The native side takes a path, so the verified bytes are copied to a temporary file in the
     * compiled directory. Any failure passes null, leaving the engine without continuations
     * instead of failing start.
     */
    private fun loadContinuations(resource: StaticContinuationResource, directory: File) {
        var temporary: File? = null
        try {
            val bytes = readContinuationBytes(resource)
            temporary = File.createTempFile("continuation-", ".tsv", directory)
            temporary.writeBytes(bytes)
            check(
                NativeBridge.loadContinuations(
                    handle,
                    temporary.absolutePath.toByteArray(Charsets.UTF_8),
                ) == 0,
            )
        } catch (_: Exception) {
            // An unusable resource leaves the engine without continuations.
            NativeBridge.loadContinuations(handle, null)
        } finally {
            // Runs on success and failure, so no temporary copy remains after loading.
            temporary?.delete()
        }
    }

    /**
     * Accepts only a 64-character lowercase hex digest, reads the file in 8192-byte chunks up to
     * 32 MiB (33,554,432 bytes), and rejects an empty file or a SHA-256 mismatch.
     */
    private fun readContinuationBytes(resource: StaticContinuationResource): ByteArray {
        check(resource.sha256.matches(Regex("[0-9a-f]{64}")))
        val bytes = resource.file.inputStream().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Checked before each write, so an oversized file fails as soon as one more chunk
                // would pass the cap, without reading the rest.
                check(output.size() + read <= 32 * 1024 * 1024)
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        check(bytes.isNotEmpty() && bytes.size <= 32 * 1024 * 1024)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        check(digest == resource.sha256)
        return bytes
    }

    /**
     * The generation must still be active. When `expectedEpoch` is non-null, the controller's
     * continuation epoch must still equal the one captured for the task. When `expectedPermission`
     * is non-null, the permission must be unchanged.
     */
    private fun isTaskCurrent(
        generation: Long,
        expectedEpoch: Long?,
        continuationEpoch: Long,
        expectedPermission: Long?,
    ): Boolean {
        return active.get() == generation &&
            (expectedEpoch == null || this.continuationEpoch.get() == continuationEpoch) &&
            (expectedPermission == null || this.continuationPermission.get() == expectedPermission)
    }

    /**
     * Caller side: optionally bumps the window epoch and captures a continuation epoch. Worker
     * side: re-checks currency and `beforeAction`, closes any tracked window, runs the native
     * action and parses its bytes. It then posts the snapshot or an error code, but only if the
     * task is still current at posting time.
     */
    private inline fun task(
        generation: Long,
        crossinline callback: (EngineSnapshot?, String?) -> Unit,
        advancesEpoch: Boolean = true,
        expectedEpoch: Long? = null,
        expectedPermission: Long? = null,
        invalidatesWindow: Boolean = true,
        crossinline beforeAction: () -> Boolean = { true },
        crossinline action: () -> ByteArray,
    ) {
        if (closed) return
        // Bumping on the caller thread makes a window request that is already pending stale at
        // once.
        if (invalidatesWindow) windowEpoch.incrementAndGet()
        val continuationEpoch =
            if (advancesEpoch) continuationEpoch.incrementAndGet() else (expectedEpoch ?: this.continuationEpoch.get())
        queue.execute {
            // A skipped task invokes no callback at all.
            if (!isTaskCurrent(generation, expectedEpoch, continuationEpoch, expectedPermission) || !beforeAction()) return@execute
            try {
                if (invalidatesWindow) {
                    // Bumped again on the worker, so a window request submitted after this task
                    // but queued behind it is also treated as stale.
                    windowEpoch.incrementAndGet()
                    queuedWindow?.let { closeWindowLease(it) }
                }
                val result = EngineSnapshot.parse(action()).copy(dispatchEpoch = continuationEpoch)
                main.post {
                    if (isTaskCurrent(generation, expectedEpoch, continuationEpoch, expectedPermission)) {
                        callback(result, null)
                    }
                }
            } catch (error: Exception) {
                // A message made only of capital letters and underscores passes through as the
                // code, e.g. "STALE_EDITOR"; anything else, including a null message, becomes
                // ENGINE_ERROR.
                val code = error.message?.takeIf { it.matches(Regex("[A-Z_]+")) } ?: "ENGINE_ERROR"
                main.post {
                    if (isTaskCurrent(generation, expectedEpoch, continuationEpoch, expectedPermission)) {
                        callback(null, code)
                    }
                }
            } catch (_: LinkageError) {
                destroyRuntime()
                main.post {
                    if (isTaskCurrent(generation, expectedEpoch, continuationEpoch, expectedPermission)) {
                        callback(null, "NATIVE_LIBRARY_UNAVAILABLE")
                    }
                }
            }
        }
    }

    /**
     * Setting `active` first makes tasks still queued for an earlier generation fail their checks.
     * Layout "nine" selects the T9 schema. Otherwise the near-key preference chooses the full or
     * basic schema, and basic falls back to full when its schema file is absent.
     */
    fun start(generation: Long, allowLearning: Boolean, layout: String, callback: (EngineSnapshot?, String?) -> Unit) {
        active.set(generation)
        task(generation, callback) {
            // If the learning preference cannot be read, learning is treated as disabled.
            val learningEnabled = runCatching { learning.read().enabled }.getOrDefault(false)
            val selectedLayout = when {
                layout == "nine" -> "octopus_pinyin_t9"
                NearKeyPreference(context).read() -> "octopus_pinyin"
                else -> "octopus_pinyin_basic"
            }
            fun startAt(shared: File) {
                initialize(
                    if (
                        selectedLayout == "octopus_pinyin_basic" &&
                        !File(shared, "octopus_pinyin_basic.schema.yaml").isFile
                    ) {
                        "octopus_pinyin"
                    } else {
                        selectedLayout
                    },
                    shared,
                )
                check(NativeBridge.start(handle, generation, allowLearning && learningEnabled) == 0) {
                    "SESSION_START_FAILED"
                }
            }

            // Only INITIALIZATION_FAILED and SESSION_START_FAILED trigger a single retry on the
            // installer's fallback directory; other errors, or no fallback, rethrow. `markHealthy`
            // runs only after a session starts.
            var selected = installer.prepare()
            try {
                startAt(selected)
            } catch (error: Exception) {
                destroyRuntime()
                if (error.message !in setOf("INITIALIZATION_FAILED", "SESSION_START_FAILED")) throw error
                selected = installer.fallbackAfterEngineFailure(selected) ?: throw error
                try {
                    startAt(selected)
                } catch (fallbackError: Exception) {
                    destroyRuntime()
                    throw fallbackError
                }
            }
            installer.markHealthy(selected)
            // When continuations are available and the user preference is on, the session starts
            // in continuation mode, and that call's snapshot is returned instead of `ready`.
            val ready = NativeBridge.snapshot(handle, generation)
            if (
                EngineSnapshot.parse(ready).continuationAvailable &&
                ContinuationPreference(context).read()
            ) {
                NativeBridge.continuationMode(handle, generation, true, false)
            } else {
                ready
            }
        }
    }

    /**
     * A snapshot is current while its generation is active and no epoch-advancing task has been
     * submitted since it was dispatched.
     */
    fun isCurrentInput(value: EngineSnapshot): Boolean =
        active.get() == value.generation && continuationEpoch.get() == value.dispatchEpoch

    /**
     * Applies only to snapshots carrying commit text; it has no callback and does not check the
     * active generation.
     */
    fun acknowledgeEditorWrite(value: EngineSnapshot, accepted: Boolean) {
        if (closed || value.commit.isEmpty()) return
        queue.execute {
            if (handle != 0L) {
                NativeBridge.editorWriteAck(handle, value.generation, value.revision, accepted)
            }
        }
    }

    /**
     * Flips the generation negative (7 becomes -7) so every pending task for it fails its checks.
     * It returns false unless that exact positive generation is active. `end(7)` still accepts the
     * paused -7.
     */
    fun pauseForConfiguration(generation: Long): Boolean {
        if (closed || generation <= 0 || !active.compareAndSet(generation, -generation)) return false
        windowEpoch.incrementAndGet()
        continuationEpoch.incrementAndGet()
        continuationPermission.incrementAndGet()
        queue.execute { queuedWindow?.takeIf { it.generation == generation }?.let { closeWindowLease(it) } }
        return true
    }

    /**
     * Same as the full overload, with no fallback generation for a stale-editor retry.
     */
    fun rebind(
        oldGeneration: Long,
        lastAppliedRevision: Long,
        newGeneration: Long,
        allowLearning: Boolean,
        previousLearningEnabled: Boolean,
        callback: (EngineSnapshot?, String?) -> Unit,
    ) = rebind(
        oldGeneration,
        lastAppliedRevision,
        newGeneration,
        allowLearning,
        previousLearningEnabled,
        null,
        callback,
    )

    /**
     * Moves the existing session to a new generation without restarting it. The learning state
     * computed now must equal `previousLearningEnabled`, otherwise CONFIGURATION_PRIVACY_CHANGED.
     * A STALE_EDITOR failure is retried once with `fallbackOldGeneration` when one is given.
     */
    fun rebind(
        oldGeneration: Long,
        lastAppliedRevision: Long,
        newGeneration: Long,
        allowLearning: Boolean,
        previousLearningEnabled: Boolean,
        fallbackOldGeneration: Long?,
        callback: (EngineSnapshot?, String?) -> Unit,
    ) {
        if (closed) return
        active.set(newGeneration)
        task(newGeneration, callback) {
            check(handle != 0L) { "RESOURCE_NOT_READY" }
            val learningEnabled = runCatching { learning.read().enabled }.getOrDefault(false)
            check((allowLearning && learningEnabled) == previousLearningEnabled) { "CONFIGURATION_PRIVACY_CHANGED" }
            try {
                NativeBridge.rebind(handle, oldGeneration, lastAppliedRevision, newGeneration)
            } catch (error: IllegalStateException) {
                if (error.message != "STALE_EDITOR" || fallbackOldGeneration == null) throw error
                NativeBridge.rebind(handle, fallbackOldGeneration, lastAppliedRevision, newGeneration)
            }
        }
    }

    /**
     * Allowed only with an empty composition and one of the two pinyin schemas. With the basic
     * schema file present, the native engine switches; otherwise only the preference changes. A
     * failed preference write switches the engine back to its previous mode.
     */
    fun setNearKey(generation: Long, enabled: Boolean, callback: (EngineSnapshot?, String?) -> Unit) {
        task(generation, callback) {
            check(EngineSnapshot.parse(NativeBridge.snapshot(handle, generation)).preedit.isEmpty()) {
                "COMPOSITION_ACTIVE"
            }
            check(loadedSchema in setOf("octopus_pinyin", "octopus_pinyin_basic")) {
                "UNSUPPORTED_LAYOUT"
            }
            val shared = requireNotNull(loadedResources)
            val supportsVariants =
                File(shared, "octopus_pinyin_basic.schema.yaml").isFile
            val previous = loadedSchema == "octopus_pinyin"
            val result = if (supportsVariants) {
                NativeBridge.nearKey(handle, generation, enabled)
            } else {
                NativeBridge.snapshot(handle, generation)
            }
            try {
                NearKeyPreference(context).write(enabled)
            } catch (error: Exception) {
                if (supportsVariants) NativeBridge.nearKey(handle, generation, previous)
                throw error
            }
            // Keeps `loadedSchema` equal to the preference, so the next `start` selects the same
            // schema and `initialize` reuses the runtime.
            if (supportsVariants) loadedSchema = if (enabled) "octopus_pinyin" else "octopus_pinyin_basic"
            result
        }
    }

    fun key(generation: Long, code: Int, callback: (EngineSnapshot?, String?) -> Unit) {
        task(generation, callback) {
            check(handle != 0L) { "RESOURCE_NOT_READY" }
            NativeBridge.key(handle, generation, code, 0)
        }
    }

    /**
     * `permitted` is evaluated on the worker just before the key is sent; false skips the task
     * silently with no callback.
     */
    fun heldDelete(
        generation: Long,
        permitted: () -> Boolean,
        callback: (EngineSnapshot?, String?) -> Unit,
    ) {
        task(generation, callback, beforeAction = permitted) {
            check(handle != 0L) { "RESOURCE_NOT_READY" }
            // Sends key code 0xff08 with the same zero final argument as `key`.
            NativeBridge.key(handle, generation, 0xff08, 0)
        }
    }

    fun select(generation: Long, revision: Long, index: Int, callback: (EngineSnapshot?, String?) -> Unit) =
        task(generation, callback) {
            NativeBridge.select(handle, generation, revision, index)
        }

    fun forget(generation: Long, revision: Long, index: Int, callback: (EngineSnapshot?, String?) -> Unit) =
        task(generation, callback) {
            NativeBridge.forget(handle, generation, revision, index)
        }

    fun pinSyllable(generation: Long, revision: Long, index: Int, callback: (EngineSnapshot?, String?) -> Unit) =
        task(generation, callback) {
            NativeBridge.pinSyllable(handle, generation, revision, index)
        }

    fun unpinSyllable(
        generation: Long,
        revision: Long,
        id: Long,
        callback: (EngineSnapshot?, String?) -> Unit,
    ) = task(generation, callback) {
        NativeBridge.unpinSyllable(handle, generation, revision, id)
    }

    /**
     * Clears the session through the native bridge; this advances the epoch and closes any open
     * window like other edits.
     */
    fun clear(generation: Long, callback: (EngineSnapshot?, String?) -> Unit) = task(generation, callback) {
        NativeBridge.clear(handle, generation)
    }

    /**
     * Neither advances the continuation epoch nor bumps the window epoch, so reading state leaves
     * outstanding snapshots and open windows valid.
     */
    fun inspect(generation: Long, callback: (EngineSnapshot?, String?) -> Unit) =
        task(generation, callback, advancesEpoch = false, invalidatesWindow = false) {
            NativeBridge.snapshot(handle, generation)
        }

    /**
     * Each request takes a fresh window epoch, so only the newest page request can deliver. Pages
     * are fixed at 16 candidates.
     */
    fun candidateWindow(
        generation: Long,
        revision: Long,
        offset: Int,
        callback: (CandidateWindow?, String?) -> Unit,
    ) {
        if (closed || active.get() != generation) return
        val epoch = windowEpoch.incrementAndGet()
        queue.execute { candidateWindowTask(generation, revision, offset, epoch, callback) }
    }

    private fun windowCurrent(generation: Long, epoch: Long) =
        active.get() == generation && windowEpoch.get() == epoch

    private fun candidateWindowTask(
        generation: Long,
        revision: Long,
        offset: Int,
        epoch: Long,
        callback: (CandidateWindow?, String?) -> Unit,
    ) {
        if (!windowCurrent(generation, epoch)) return
        try {
            check(handle != 0L) { "RESOURCE_NOT_READY" }
            val result = CandidateWindow.parse(
                NativeBridge.candidateWindow(
                    handle,
                    generation,
                    revision,
                    offset,
                    16,
                ),
            ).copy(requestEpoch = epoch)
            // The native reply must echo the requested generation, revision, offset and page size,
            // or it is rejected as INVALID_CANDIDATE_WINDOW.
            check(
                result.generation == generation &&
                    result.revision == revision &&
                    result.offset == offset &&
                    result.limit == 16,
            ) { "INVALID_CANDIDATE_WINDOW" }
            // Tracked so a later task, cancel or end can close its lease. An earlier page's window
            // is superseded by this one, so its lease is closed first.
            queuedWindow?.let { closeWindowLease(it) }
            queuedWindow = result
            main.post {
                // If the request went stale before delivery, the window's lease is closed on the
                // worker instead.
                if (windowCurrent(generation, epoch)) callback(result, null) else queueCloseWindow(result)
            }
        } catch (error: Exception) {
            val code = error.message?.takeIf { it.matches(Regex("[A-Z_]+")) } ?: "ENGINE_ERROR"
            main.post {
                if (windowCurrent(generation, epoch)) callback(null, code)
            }
        } catch (_: LinkageError) {
            destroyRuntime()
            main.post {
                if (windowCurrent(generation, epoch)) callback(null, "NATIVE_LIBRARY_UNAVAILABLE")
            }
        }
    }

    /**
     * Ignores any window other than the tracked one, so stale or already closed windows are
     * harmless. The native close is skipped once the handle is gone.
     */
    private fun closeWindowLease(value: CandidateWindow) {
        if (queuedWindow != value) return
        if (handle != 0L) {
            NativeBridge.closeCandidateWindow(
                handle,
                value.generation,
                value.revision,
                value.token,
            )
        }
        queuedWindow = null
    }

    private fun queueCloseWindow(value: CandidateWindow) {
        if (!closed) queue.execute { closeWindowLease(value) }
    }

    /**
     * Closes the tracked window only if it was requested before this cancel, so a newer page's
     * window stays open.
     */
    fun cancelCandidateWindow(generation: Long) {
        if (closed || active.get() != generation) return
        val epoch = windowEpoch.incrementAndGet()
        queue.execute {
            queuedWindow?.takeIf {
                it.generation == generation && it.requestEpoch < epoch
            }?.let { closeWindowLease(it) }
        }
    }

    /**
     * Claims the window by moving the epoch from its `requestEpoch` to the next value, e.g. 12 to
     * 13. A second tap, or any request in between, fails that compare-and-set and does nothing.
     * `invalidatesWindow = false` keeps `task` from bumping the epoch this claim depends on.
     */
    private fun windowAction(
        value: CandidateWindow,
        index: Int,
        forget: Boolean,
        callback: (EngineSnapshot?, String?) -> Unit,
    ) {
        if (closed || active.get() != value.generation) return
        if (!windowEpoch.compareAndSet(value.requestEpoch, value.requestEpoch + 1)) return
        val permittedEpoch = value.requestEpoch + 1
        // Snapshots are always delivered; errors are delivered only if nothing has superseded the
        // claim since.
        val deliver: (EngineSnapshot?, String?) -> Unit = { snapshot, error ->
            if (snapshot != null || windowEpoch.get() == permittedEpoch) callback(snapshot, error)
        }
        task(value.generation, deliver, invalidatesWindow = false) {
            check(windowEpoch.get() == permittedEpoch) { "STALE_WINDOW" }
            check(queuedWindow == value) { "STALE_WINDOW" }
            try {
                if (forget) {
                    NativeBridge.forgetWindowCandidate(
                        handle,
                        value.generation,
                        value.revision,
                        value.token,
                        index,
                    )
                } else {
                    NativeBridge.selectWindowCandidate(
                        handle,
                        value.generation,
                        value.revision,
                        value.token,
                        index,
                    )
                }
            } finally {
                // The lease is closed whether the native action succeeds or throws.
                closeWindowLease(value)
            }
        }
    }

    fun selectWindowCandidate(
        value: CandidateWindow,
        index: Int,
        callback: (EngineSnapshot?, String?) -> Unit,
    ) = windowAction(value, index, false, callback)

    fun forgetWindowCandidate(
        value: CandidateWindow,
        index: Int,
        callback: (EngineSnapshot?, String?) -> Unit,
    ) = windowAction(value, index, true, callback)

    /**
     * Inserts a pinyin separator against the given revision through the native bridge, as an
     * epoch-advancing task.
     */
    fun insertPinyinSeparator(generation: Long, revision: Long, callback: (EngineSnapshot?, String?) -> Unit) =
        task(generation, callback) {
            NativeBridge.insertPinyinSeparator(handle, generation, revision)
        }

    fun commitRawLiteral(generation: Long, revision: Long, callback: (EngineSnapshot?, String?) -> Unit) =
        task(generation, callback) {
            NativeBridge.commitRawLiteral(handle, generation, revision)
        }

    fun commitComposition(generation: Long, callback: (EngineSnapshot?, String?) -> Unit) =
        task(generation, callback) {
            NativeBridge.commitComposition(handle, generation)
        }

    /**
     * `sensitive` is passed through to the native continuation mode together with `enabled`.
     */
    fun setContinuation(
        generation: Long,
        enabled: Boolean,
        sensitive: Boolean,
        callback: (EngineSnapshot?, String?) -> Unit,
    ) = task(generation, callback) {
        NativeBridge.continuationMode(handle, generation, enabled, sensitive)
    }

    /**
     * Enabling requires available continuations and an empty composition. The preference is
     * written first and the native mode is set second. If the native call fails, continuations are
     * turned off and the old preference restored, best effort. If the write fails while disabling,
     * the engine is still turned off.
     */
    fun setContinuationPreference(
        generation: Long,
        enabled: Boolean,
        callback: (EngineSnapshot?, String?) -> Unit,
    ) = task(generation, callback) {
        val snapshot = EngineSnapshot.parse(NativeBridge.snapshot(handle, generation))
        check(!enabled || snapshot.continuationAvailable) { "CONTINUATION_UNAVAILABLE" }
        check(!enabled || snapshot.preedit.isEmpty()) { "COMPOSITION_ACTIVE" }
        val preference = ContinuationPreference(context)
        val previous = preference.read()
        try {
            preference.write(enabled)
        } catch (_: Exception) {
            if (!enabled) NativeBridge.continuationMode(handle, generation, false, false)
            throw IllegalStateException("CONTINUATION_SETTINGS_FAILED")
        }
        try {
            NativeBridge.continuationMode(handle, generation, enabled, false)
        } catch (error: Exception) {
            runCatching { NativeBridge.continuationMode(handle, generation, false, false) }
            runCatching { preference.write(previous) }
            throw error
        }
    }

    /**
     * Bumping the permission before queuing makes any `selectContinuation` submitted earlier fail
     * on the worker.
     */
    fun invalidateContinuation(
        generation: Long,
        callback: (EngineSnapshot?, String?) -> Unit = { _, _ -> },
    ) {
        if (active.get() != generation) return
        continuationPermission.incrementAndGet()
        task(generation, callback) { NativeBridge.invalidateContinuation(handle, generation) }
    }

    /**
     * Acts only for a commit whose nonzero `continuationAckRevision` equals its revision. The task
     * expects the snapshot's dispatch epoch, so it is dropped if any epoch-advancing task was
     * submitted after that snapshot.
     */
    fun acknowledgeCommit(value: EngineSnapshot, accepted: Boolean, callback: (EngineSnapshot?, String?) -> Unit) {
        if (
            value.commit.isEmpty() ||
            value.continuationAckRevision == 0L ||
            value.continuationAckRevision != value.revision
        ) return
        task(
            value.generation,
            callback,
            advancesEpoch = false,
            expectedEpoch = value.dispatchEpoch,
        ) {
            NativeBridge.acknowledgeCommit(
                handle,
                value.generation,
                value.continuationAckRevision,
                accepted,
            )
        }
    }

    /**
     * The permission is read here, on the caller thread, not when the task runs.
     */
    fun selectContinuation(generation: Long, revision: Long, index: Int, callback: (EngineSnapshot?, String?) -> Unit) =
        task(generation, callback, expectedPermission = continuationPermission.get()) {
            NativeBridge.selectContinuation(handle, generation, revision, index)
        }

    fun confirmOrAction(generation: Long, callback: (EngineSnapshot?, String?) -> Unit) = task(generation, callback) {
        val current = EngineSnapshot.parse(NativeBridge.snapshot(handle, generation))
        // Sends 0x0020 while a composition exists and 0xff0d when it is empty.
        NativeBridge.key(handle, generation, if (current.preedit.isNotEmpty()) 0x0020 else 0xff0d, 0)
    }

    /**
     * Clears the active or paused generation and invalidates pending work only if it still
     * matches. The native end and the window close are queued regardless, but run only when a
     * handle exists.
     */
    fun end(generation: Long) {
        if (active.compareAndSet(generation, 0L) || (generation > 0 && active.compareAndSet(-generation, 0L))) {
            windowEpoch.incrementAndGet()
            continuationEpoch.incrementAndGet()
            continuationPermission.incrementAndGet()
        }
        if (!closed) queue.execute {
            if (handle != 0L) {
                queuedWindow?.takeIf { it.generation == generation }?.let { closeWindowLease(it) }
                NativeBridge.end(handle, generation)
            }
        }
    }

    /**
     * Counters are bumped before `closed` is set, so queued tasks for any nonzero generation fail
     * their checks. Teardown is queued before `shutdown`, so already queued work runs first, and
     * `onClosed` is posted only after the runtime is destroyed.
     */
    fun close(onClosed: (() -> Unit)? = null) {
        if (closed) return
        active.set(0L)
        windowEpoch.incrementAndGet()
        continuationEpoch.incrementAndGet()
        continuationPermission.incrementAndGet()
        closed = true
        queue.execute {
            destroyRuntime()
            onClosed?.let { main.post(it) }
        }
        queue.shutdown()
    }

    /**
     * Checked on the worker, so a `start` submitted before this still keeps the runtime.
     */
    fun releaseIfIdle() {
        if (closed) return
        queue.execute {
            if (active.get() == 0L) destroyRuntime()
        }
    }

    fun learningSettings(callback: (LearningSettings?, String?) -> Unit) =
        manage(callback) { learning.read() }

    /**
     * Refused while an editor is active. The runtime is torn down but its lease kept, or a lease
     * acquired, for the update against `expectedRevision`. The lease is released either way, so
     * the next `start` re-acquires it.
     */
    fun setLearning(
        expectedRevision: Long,
        enabled: Boolean,
        callback: (LearningSettings?, String?) -> Unit,
    ) = manage(callback) {
        check(active.get() == 0L) { "LEARNING_EDITOR_ACTIVE" }
        destroyRuntime(keepLease = true)
        try {
            if (lease == null) lease = data.acquire()
            learning.update(expectedRevision, enabled)
        } finally {
            lease?.close()
            lease = null
        }
    }

    /**
     * Same locking and release sequence as `setLearning`, but wipes the learned data through the
     * lease and reports true.
     */
    fun clearLearning(callback: (Boolean?, String?) -> Unit) = manage(callback) {
        check(active.get() == 0L) { "LEARNING_EDITOR_ACTIVE" }
        destroyRuntime(keepLease = true)
        try {
            if (lease == null) lease = data.acquire()
            requireNotNull(lease).clear()
        } finally {
            lease?.close()
            lease = null
        }
        true
    }

    /**
     * Unlike `task`, there are no generation or epoch checks, and errors default to
     * LEARNING_OPERATION_FAILED. When closed, ENGINE_CLOSED is posted at once without touching the
     * queue.
     */
    private inline fun <T> manage(crossinline callback: (T?, String?) -> Unit, crossinline action: () -> T) {
        if (closed) {
            main.post { callback(null, "ENGINE_CLOSED") }
            return
        }
        queue.execute {
            try {
                val result = action()
                main.post { callback(result, null) }
            } catch (error: Exception) {
                val code = error.message?.takeIf { it.matches(Regex("[A-Z_]+")) }
                    ?: "LEARNING_OPERATION_FAILED"
                main.post { callback(null, code) }
            }
        }
    }
}
