package dev.octopus.ime.service

import android.icu.text.BreakIterator
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.view.KeyEvent
import android.view.inputmethod.InputConnection
import android.widget.Toast
import dev.octopus.ime.config.KeyboardSettings
import dev.octopus.ime.engine.DeleteRepeatGate
import dev.octopus.ime.engine.EditorWriteSession
import dev.octopus.ime.engine.EngineController
import dev.octopus.ime.engine.EngineSnapshot
import dev.octopus.ime.ui.KeyboardView
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject

class OctopusInputMethodService : InputMethodService(), KeyboardView.Listener {
    private lateinit var controller: EngineController
    private lateinit var editorWrites: EditorWriteSession
    private lateinit var deleteRepeats: DeleteRepeatGate
    private lateinit var settings: KeyboardSettings
    private lateinit var main: Handler
    private lateinit var lookupTestTrace: JSONObject
    private lateinit var deleteReads: ExecutorService
    private var keyboard: KeyboardView? = null
    private var snapshot: EngineSnapshot? = null
    private var selectionStart = 0
    private var selectionEnd = 0
    private var password = false
    private var numeric = false
    private var english = false
    private var plainInput = false
    private var active = false
    private var generation = 0L
    private var continuationChanging = false
    private var writeRejected = false

    companion object {
        // A held delete may only act while the editor, selection and snapshot are still the ones it started from.
        private fun deleteHeldFromEditorAllowed(
            service: OctopusInputMethodService,
            ticket: DeleteRepeatGate.Ticket,
            generation: Long,
            connection: InputConnection,
            selection: Pair<Int, Int>,
            revision: Long?
        ): Boolean {
            // Each check is repeated right before every write because the editor, selection or
            // snapshot can change between the background read and the main-thread post; a null
            // revision (no snapshot) must still match null.
            return service.active &&
                service.generation == generation &&
                service.deleteRepeats.current(ticket) &&
                service.currentInputConnection === connection &&
                service.editorWrites.owns(generation, connection) &&
                service.selectionStart == selection.first &&
                service.selectionEnd == selection.second &&
                service.snapshot?.revision == revision
        }

        // Reads the editor off the main thread, then applies the planned delete on the main thread.
        private fun deleteHeldFromEditorLambda(
            service: OctopusInputMethodService,
            ticket: DeleteRepeatGate.Ticket,
            generation: Long,
            connection: InputConnection,
            selection: Pair<Int, Int>,
            revision: Long?,
            password: Boolean
        ) {
            // Any exception from prepare or the editor reads becomes a null plan, and the ticket
            // is then still completed on the main thread.
            val plan = runCatching {
                service.deleteRepeats.prepare(
                    ticket,
                    {
                        !connection.getSelectedText(0).isNullOrEmpty()
                    },
                    {
                        // Password fields never have their text read; a null count leads to the
                        // code-point delete, then the DEL key pair.
                        if (password) {
                            null
                        } else {
                            // Only 2048 characters are fetched; one grapheme cluster fits well
                            // inside that.
                            val before = connection.getTextBeforeCursor(2048, 0)?.toString()
                            // Null means the editor gave no text, so the count is unknown rather
                            // than zero.
                            if (before == null) {
                                null
                            } else if (before.isEmpty()) {
                                // Empty text means nothing is before the cursor; a count of 0
                                // makes the delete a no-op.
                                0
                            } else {
                                val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
                                iterator.setText(before)
                                // The start of the last grapheme cluster: for "ab" plus a flag
                                // emoji of two surrogate pairs, length 6 and start 2 give 4 code
                                // units. A negative start (DONE) gives no count.
                                val start = iterator.preceding(before.length)
                                if (start >= 0) before.length - start else null
                            }
                        }
                    }
                )
            }.getOrNull()
            // Editor writes and state checks run only on the main thread; the read above ran on
            // the executor.
            service.main.post {
                if (plan != null) {
                    try {
                        if (
                            deleteHeldFromEditorAllowed(
                                service,
                                ticket,
                                generation,
                                connection,
                                selection,
                                revision
                            )
                        ) {
                            // A selection is removed by committing empty text; writeRejected
                            // records whether the session refused it.
                            if (plan == DeleteRepeatGate.Plan.Selection) {
                                service.writeRejected = !service.editorWrites.commitLiteral(
                                    generation,
                                    "",
                                    {
                                        deleteHeldFromEditorAllowed(
                                            service,
                                            ticket,
                                            generation,
                                            connection,
                                            selection,
                                            revision
                                        )
                                    },
                                    {
                                        deleteHeldFromEditorAllowed(
                                            service,
                                            ticket,
                                            generation,
                                            connection,
                                            selection,
                                            revision
                                        )
                                    }
                                )
                            } else if (plan is DeleteRepeatGate.Plan.Before) {
                                val codeUnits = plan.codeUnits
                                // Nothing is before the cursor, so nothing is deleted; finally
                                // still completes the ticket.
                                if (codeUnits == 0) {
                                    Unit
                                } else {
                                    // Deletes the whole grapheme cluster in code units, so
                                    // combining marks and surrogate pairs go with their base.
                                    val completedCharacter =
                                        codeUnits != null &&
                                            deleteHeldFromEditorAllowed(
                                                service,
                                                ticket,
                                                generation,
                                                connection,
                                                selection,
                                                revision
                                            ) &&
                                            connection.deleteSurroundingText(codeUnits, 0)
                                    // Counts as done if the cluster was deleted or the delete is
                                    // no longer allowed, so no further fallback runs then.
                                    val codePoint =
                                        completedCharacter ||
                                            !deleteHeldFromEditorAllowed(
                                                service,
                                                ticket,
                                                generation,
                                                connection,
                                                selection,
                                                revision
                                            ) ||
                                            connection.deleteSurroundingTextInCodePoints(1, 0)
                                    // Last resort: a DEL down/up pair, sent through the gate with
                                    // the same check before it.
                                    if (
                                        !codePoint &&
                                        deleteHeldFromEditorAllowed(
                                            service,
                                            ticket,
                                            generation,
                                            connection,
                                            selection,
                                            revision
                                        )
                                    ) {
                                        service.deleteRepeats.sendKeyPair(
                                            ticket,
                                            {
                                                deleteHeldFromEditorAllowed(
                                                    service,
                                                    ticket,
                                                    generation,
                                                    connection,
                                                    selection,
                                                    revision
                                                )
                                            },
                                            {
                                                connection.sendKeyEvent(
                                                    KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
                                                )
                                            },
                                            {
                                                connection.sendKeyEvent(
                                                    KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)
                                                )
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    } catch (_: RuntimeException) {
                    } finally {
                        // Completed in finally so the gate is released even when a write throws.
                        service.deleteRepeats.complete(ticket)
                    }
                } else {
                    // A failed read still releases the ticket.
                    service.deleteRepeats.complete(ticket)
                }
            }
        }
    }

    private fun deleteHeldFromEditor(ticket: DeleteRepeatGate.Ticket): Boolean {
        // These values are captured now; the background read and every later check compare against
        // them.
        val generation = generation
        val connection = currentInputConnection ?: return false
        val selection = selectionStart to selectionEnd
        val revision = snapshot?.revision
        val password = password
        if (
            !deleteHeldFromEditorAllowed(
                this,
                ticket,
                generation,
                connection,
                selection,
                revision
            )
        ) {
            // Nothing is queued when the state already differs.
            return false
        }
        return try {
            deleteReads.execute {
                deleteHeldFromEditorLambda(
                    this,
                    ticket,
                    generation,
                    connection,
                    selection,
                    revision,
                    password
                )
            }
            // True only means the read was queued, not that anything was deleted.
            true
        } catch (_: RejectedExecutionException) {
            // A rejected task never runs, so nothing is read or deleted.
            false
        }
    }

    private fun deleteFromEditor() {
        // Any continuation request in flight is cancelled before the editor changes.
        cancelContinuations()
        val connection = currentInputConnection ?: return
        val selected = connection.getSelectedText(0)
        if (!selected.isNullOrEmpty()) {
            commitLiteral("")
            return
        }
        // The same order as the held delete: selection, grapheme cluster, one code point, then the
        // DEL key pair.
        if (!password) {
            val before = connection.getTextBeforeCursor(2048, 0)?.toString()
            if (!before.isNullOrEmpty()) {
                val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
                iterator.setText(before)
                val start = iterator.preceding(before.length)
                // If deleteSurroundingText refuses, the code-point delete below is tried.
                if (start >= 0 && connection.deleteSurroundingText(before.length - start, 0)) return
            } else if (before != null) {
                return
            }
        }
        if (connection.deleteSurroundingTextInCodePoints(1, 0)) return
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
    }

    override fun onContinuation(index: Int, generation: Long, revision: Long) {
        if (awaitingConfigurationInput()) return
        val current = snapshot ?: return
        // Generation and revision guard against taps from a row built for an older editor or
        // snapshot.
        if (
            !active ||
            english ||
            password ||
            numeric ||
            plainInput ||
            continuationChanging ||
            generation != this.generation ||
            revision != current.revision ||
            !current.continuationEnabled ||
            current.preedit.isNotEmpty() ||
            current.continuations.getOrNull(index) == null
        ) {
            return
        }
        // The row is cleared before the engine answers.
        clearVisibleContinuations()
        controller.selectContinuation(generation, revision, index, ::receive)
    }

    override fun onDismissContinuation(generation: Long, revision: Long, disable: Boolean) {
        if (awaitingConfigurationInput()) return
        if (!active || generation != this.generation || snapshot?.revision != revision) return
        if (disable) changeContinuation(false) else cancelContinuations()
    }

    private fun changeContinuation(enabled: Boolean) {
        val current = snapshot ?: return
        if (
            !active ||
            english ||
            plainInput ||
            password ||
            numeric ||
            continuationChanging ||
            !current.continuationAvailable
        ) {
            return
        }
        val requested = generation
        // Blocks further toggles and continuation taps; it is reset only when the reply arrives
        // for the same generation.
        continuationChanging = true
        clearVisibleContinuations()
        controller.setContinuationPreference(requested, enabled) { value, error ->
            if (active && generation == requested) {
                continuationChanging = false
                if (error == null) {
                    receive(value, null)
                } else {
                    val message =
                        if (error == "COMPOSITION_ACTIVE") "请先完成当前拼音，再开启联想" else "联想设置未保存，请重试"
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    // Re-read the engine state so the keyboard shows the preference that is actually in effect.
                    controller.inspect(requested) { inspected, inspectError ->
                        if (active && generation == requested) {
                            receive(inspected, inspectError)
                        }
                    }
                }
            }
        }
    }

    override fun onCandidate(index: Int, generation: Long, revision: Long) {
        if (awaitingConfigurationInput()) return
        // Runs before the checks, so a pending editing request is cancelled even when the tap is
        // stale.
        cancelEditingRequest()
        val current = snapshot ?: return
        if (active && !english && !password && !numeric && generation == this.generation && revision == current.revision) {
            if (syntheticLookup()) {
                // The trace is filled only for synthetic lookups.
                lookupTestTrace.put("requestedRevision", revision)
                    .put("requestedGeneration", generation)
                    .put("wasCurrentInput", controller.isCurrentInput(current))
            }
            controller.select(generation, revision, index) { value, error ->
                if (syntheticLookup()) {
                    lookupTestTrace.put("selectError", error ?: "NONE")
                        .put("selectCommitLength", value?.commit?.length ?: 0)
                        .put("matchesDisplayedCandidate", value?.commit == current.candidates.getOrNull(index)?.text)
                }
                receive(value, error)
            }
        }
    }

    override fun onForgetCandidate(index: Int, generation: Long, revision: Long) {
        if (awaitingConfigurationInput()) return
        if (
            !active ||
            password ||
            numeric ||
            english ||
            generation != this.generation ||
            snapshot?.revision != revision
        ) {
            // A stale long-press only shows a toast asking the user to long-press again.
            Toast.makeText(this, "候选已更新，请重新长按", Toast.LENGTH_SHORT).show()
            return
        }
        controller.forget(generation, revision, index) { value, error ->
            receive(value, error)
            // Only handled == true counts as success; an error and an unhandled reply get the same
            // retry message.
            val message = when {
                error != null -> "操作未完成，请重新长按候选重试"
                value?.handled == true -> "已取消学习优先级，基础词库中仍可能出现此词"
                else -> "操作未完成，请重新长按候选重试"
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSyllable(index: Int, generation: Long, revision: Long) {
        if (awaitingConfigurationInput()) return
        // Pinning syllables only applies to the "nine" layout.
        if (active && generation == this.generation && !password && !numeric && !english && !plainInput && settings.layout == "nine") {
            controller.pinSyllable(generation, revision, index, ::receive)
        }
    }

    override fun onCancelSyllable(id: Long, generation: Long, revision: Long) {
        if (awaitingConfigurationInput()) return
        if (active && generation == this.generation && !password && !numeric && !english && !plainInput && settings.layout == "nine") {
            controller.unpinSyllable(generation, revision, id, ::receive)
        }
    }

    override fun onCandidateWindow(offset: Int, generation: Long, revision: Long, viewEpoch: Long) {
        if (awaitingConfigurationInput()) return
        val view = keyboard ?: return
        if (!active || english || password || numeric || plainInput || generation != this.generation || snapshot?.revision != revision) {
            // The view's epoch is failed so it can drop its pending window request.
            view.failCandidateWindow(viewEpoch)
            return
        }
        controller.candidateWindow(generation, revision, offset) { value, error ->
            if (active && this.generation == generation && keyboard === view && snapshot?.revision == revision) {
                if (error != null || value == null) {
                    view.failCandidateWindow(viewEpoch)
                    Toast.makeText(this, "候选读取未完成，可重新展开", Toast.LENGTH_SHORT).show()
                } else {
                    view.showCandidateWindow(value, viewEpoch)
                }
            }
        }
    }

    /**
     * Cancelled with no active or revision check.
     */
    override fun onCandidateWindowClosed(generation: Long) { controller.cancelCandidateWindow(generation) }
}
