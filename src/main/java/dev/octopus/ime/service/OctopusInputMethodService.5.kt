package dev.octopus.ime.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.database.ContentObserver
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.inputmethod.EditorInfo
import dev.octopus.ime.config.KeyboardSettings
import dev.octopus.ime.engine.ConfigurationRebindPermit
import dev.octopus.ime.engine.DeleteRepeatGate
import dev.octopus.ime.engine.EditorWriteSession
import dev.octopus.ime.engine.EngineController
import dev.octopus.ime.engine.EngineSnapshot
import dev.octopus.ime.engine.ProcessEngine
import dev.octopus.ime.phrases.UserPhrases
import dev.octopus.ime.ui.KeyboardView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class OctopusInputMethodService : InputMethodService(), KeyboardView.Listener {
    private lateinit var controller: EngineController
    private val editorWrites = EditorWriteSession()
    private val deleteRepeats = DeleteRepeatGate()
    private val accountChanges = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            refreshView()
        }
    }
    private val extensionChanges = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshView()
        }
    }
    private val deleteReads: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "dev-octopus-ime-delete-read").apply { isDaemon = true }
    }
    private val management: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "dev-octopus-ime-management").apply { isDaemon = true } }
    private var settings = KeyboardSettings()
    internal var keyboard: KeyboardView? = null
    private var snapshot: EngineSnapshot? = null
    private var appliedSnapshotRevision: Long? = null
    private var engineError: String? = null
    private var pendingConfigurationResume: ConfigurationResume? = null
    private var hiddenCompositionResume: ConfigurationResume? = null
    private var configurationResume: ConfigurationResume? = null
    private var boundEditorPolicy: ConfigurationRebindPermit.EditorPolicy? = null
    private var configurationFailureGeneration: Long? = null
    private var configurationTrace = JSONObject()
    private var lookupTestTrace = JSONObject()
    private var lookup: ExtensionTarget? = null
    private var selectionStart = 0
    private var selectionEnd = 0
    private var observedComposingStart = -1
    private var observedComposingEnd = -1
    private var loadedPhrases: UserPhrases? = null
    private var phraseRequest = 0L
    private var generation = 0L
    private var active = false
    private var writeRejected = false
    private var plainInput = false
    private var password = false
    private var numeric = false
    private var english = false
    private var inputBindingSerial = 0L
    private var editingRequest = 0L
    private var editingPending = false

    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int,
    ) {
        super.onUpdateSelection(
            oldSelStart,
            oldSelEnd,
            newSelStart,
            newSelEnd,
            candidatesStart,
            candidatesEnd,
        )
        selectionStart = newSelStart
        selectionEnd = newSelEnd
        // While a lookup is open, selection updates only check that its target is still current.
        // Composing bookkeeping and engine handling are skipped until the lookup closes.
        val target = lookup
        if (target != null) {
            if (!lookupTargetCurrent(target)) closeLookup(true)
            return
        }
        observedComposingStart = candidatesStart
        observedComposingEnd = candidatesEnd
        traceSyntheticLifecycle("selection")
        // A hidden composition is kept only while the selection stays exactly at the position it
        // was saved for. Any other start or end drops it.
        hiddenCompositionResume?.let { resume ->
            if (
                newSelStart != resume.position.start ||
                newSelEnd != resume.position.end
            ) {
                discardHiddenComposition()
            }
        }
        // A pending resume takes precedence over one already adopted. Either one routes the update
        // through permit checks before normal handling.
        val residual = pendingConfigurationResume ?: configurationResume
        if (residual != null) {
            // During an apply, a selection that matches the write session's own expected write is
            // accepted without consulting the permit.
            if (residual.applying && editorWrites.observeSelection(newSelStart, newSelEnd)) {
                keyboard?.updateEditingSelection(newSelStart, newSelEnd, generation)
                return
            }
            residual.permit.observeSelection(newSelStart, newSelEnd)
            // A resume with newGeneration 0, or a permit that still matches binding, editor,
            // connection and policy, leaves the session intact.
            if (
                residual.newGeneration == 0L ||
                residual.permit.current(
                    inputBindingSerial,
                    currentInputEditorInfo,
                    currentInputConnection,
                    editorPolicy(currentInputEditorInfo),
                )
            ) {
                keyboard?.updateEditingSelection(newSelStart, newSelEnd, generation)
                return
            }
            // English mode carries into the restarted editor only for the same connection object,
            // an equal policy and the same binding serial. Otherwise null is passed.
            val sameTarget = currentInputConnection === residual.connection &&
                editorPolicy(currentInputEditorInfo) == boundEditorPolicy &&
                inputBindingSerial == residual.adoptedBindingSerial
            configurationTrace.put(
                "sameInfoOnSelection",
                currentInputEditorInfo === residual.info,
            )
                .put(
                    "sameConnectionOnSelection",
                    currentInputConnection === residual.connection,
                )
                .put(
                    "samePolicyOnSelection",
                    editorPolicy(currentInputEditorInfo) == boundEditorPolicy,
                )
                .put(
                    "sameFrozenPolicyOnSelection",
                    editorPolicy(currentInputEditorInfo) ==
                        editorPolicy(residual.info),
                )
            configurationTrace
                .put("selectionRejected", true)
                .put("newSelectionStart", newSelStart)
                .put("newSelectionEnd", newSelEnd)
                .put("expectedSelectionStart", residual.position.start)
                .put("expectedSelectionEnd", residual.position.end)
                .put("sameTargetOnSelection", sameTarget)
                .put("selectionBindingSerial", inputBindingSerial)
                .put("adoptedBindingSerial", residual.adoptedBindingSerial)
            discardConfigurationResume("selection")
            startEditor(
                currentInputEditorInfo,
                english.takeIf { sameTarget },
                newSelStart to newSelEnd,
            )
            configurationFailureGeneration = generation
            refreshView()
            return
        }
        keyboard?.updateEditingSelection(newSelStart, newSelEnd, generation)
        if (!active) return
        // A selection the write session expected from its own write is an echo, so composition is
        // not reset.
        if (editorWrites.observeSelection(newSelStart, newSelEnd)) {
            refreshLookupEntry()
            return
        }
        if (oldSelStart != newSelStart || oldSelEnd != newSelEnd) {
            val composing = !snapshot?.preedit.isNullOrEmpty()
            // While composing, a collapsed caret at the end of the candidates region is treated as
            // an echo. For example, composing 3..5 with selection 5..5 is ignored.
            val echoedBoundary = composing &&
                newSelStart == candidatesEnd &&
                newSelEnd == candidatesEnd
            if (echoedBoundary) return
            deleteRepeats.discardPending()
            cancelContinuations()
            // With no preedit there is nothing to interrupt, so the new selection is simply
            // adopted.
            if (snapshot?.preedit.isNullOrEmpty()) {
                editorWrites.adoptSelection(newSelStart, newSelEnd)
                refreshLookupEntry()
                return
            }
            // Moving the caret mid-composition ends the engine generation, starts a fresh one, and
            // finishes the composing text so it stays in the editor as typed.
            stopHeldDeletes()
            controller.end(generation)
            generation = ProcessEngine.nextGeneration()
            snapshot = null
            engineError = null
            editorWrites.begin(generation, currentInputConnection, newSelStart, newSelEnd)
            currentInputConnection?.finishComposingText()
            // The engine restarts only for pinyin-capable fields. Prediction is off when the
            // editor sets IME_FLAG_NO_PERSONALIZED_LEARNING, since `and` binds tighter than `==`.
            if (!plainInput && !password && !numeric) {
                val predictive = (currentInputEditorInfo?.imeOptions ?: 0) and
                    EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING == 0
                controller.start(
                    generation,
                    predictive,
                    settings.layout,
                    ::receive,
                )
            }
            refreshView()
        }
    }

    /**
     * Each cancel yields a new request number and clears the busy state, optionally stopping held
     * deletes too.
     */
    private fun cancelEditingRequest(cancelDeleteRepeat: Boolean = true) {
        if (cancelDeleteRepeat) stopHeldDeletes()
        editingRequest++
        editingPending = false
        keyboard?.setEditingBusy(false)
    }

    private fun finishEditor() {
        closeLookup(false)
        discardHiddenComposition()
        stopHeldDeletes()
        // Generation and active state are captured before they are reset, and ownership is checked
        // before `editorWrites.end()`.
        val finishedGeneration = generation
        val wasActive = active
        // Only finish the composition in an editor this session still owns.
        val ownedConnection = currentInputConnection?.let {
            it.takeIf { wasActive && editorWrites.owns(finishedGeneration, it) }
        }
        val finishedKeyboard = keyboard
        active = false
        snapshot = null
        editorWrites.end()
        editingRequest++
        editingPending = false
        phraseRequest++
        loadedPhrases = null
        if (wasActive) controller.end(finishedGeneration)
        finishedKeyboard?.setEditingBusy(false)
        finishedKeyboard?.dismissPanel()
        // Finishing composition runs last and any exception is swallowed, so teardown always
        // completes its earlier steps.
        runCatching { ownedConnection?.finishComposingText() }
    }

    override fun onDestroy() {
        // Receivers are unregistered first so change callbacks cannot call `refreshView()` during
        // teardown.
        unregisterReceiver(extensionChanges)
        contentResolver.unregisterContentObserver(accountChanges)
        discardConfigurationResume()
        finishEditor()
        controller.releaseIfIdle()
        // `shutdown()` lets already queued tasks run. The daemon threads do not keep the process
        // alive.
        management.shutdown()
        deleteReads.shutdown()
        keyboard = null
        super.onDestroy()
    }

    internal fun receive(value: EngineSnapshot?, error: String?) {
        if (!active) return
        // Stale-editor, stale-revision and no-session errors are dropped silently. Only other
        // errors set the error and show the fallback status.
        if (error != null) {
            if (error !in setOf(
                    "STALE_EDITOR",
                    "STALE_REVISION",
                    "NO_SESSION",
                )
            ) {
                engineError = error
                keyboard?.showStatus("拼音暂不可用，可切换英文输入")
            }
            return
        }
        // Snapshots from an ended generation are ignored.
        if (value == null || value.generation != generation) return
        val previous = snapshot?.preedit.orEmpty()
        // This is true when a non-empty preedit becomes empty with nothing committed, for example
        // "ni" turning into empty preedit and empty commit.
        val displayCorrectionStarted = previous.isNotEmpty() && value.preedit.isEmpty() && value.commit.isEmpty()
        snapshot = value
        engineError = null
        val accepted = editorWrites.apply(
            value,
            displayCorrectionStarted,
            ::getCurrentInputConnection,
        ) { active && generation == value.generation }
        if (syntheticLookup() && value.commit.isNotEmpty()) {
            lookupTestTrace
                .put("commitLength", value.commit.length)
                .put("commitAccepted", accepted)
        }
        // The applied revision advances only if the editor took the write and the generation did
        // not change during apply.
        if (accepted && active && generation == value.generation) {
            appliedSnapshotRevision = value.revision
        }
        if (value.commit.isNotEmpty()) {
            controller.acknowledgeEditorWrite(value, accepted)
        }
        // The flag changes only on a commit or a non-empty preedit. An empty snapshot leaves it as
        // it was.
        if (value.commit.isNotEmpty()) writeRejected = !accepted
        else if (value.preedit.isNotEmpty()) writeRejected = false
        if (value.commit.isNotEmpty() && value.continuationAckRevision != 0L) {
            controller.acknowledgeCommit(value, accepted) { acknowledged, ackError ->
                if (!active || generation != value.generation) return@acknowledgeCommit
                if (ackError in setOf(
                        "STALE_REVISION",
                        "STALE_EDITOR",
                        "NO_SESSION",
                    )
                ) return@acknowledgeCommit
                // An acknowledgement older than the current snapshot is ignored. For example, with
                // revision 7 shown, an ack at revision 6 is dropped. No snapshot counts as -1.
                if (
                    ackError == null && acknowledged != null &&
                        (snapshot?.revision ?: -1) <= acknowledged.revision
                ) {
                    adoptSnapshotState(acknowledged)
                    refreshView()
                }
            }
        }
        refreshView()
    }

    /**
     * With applied 5, previous revision 5, and value revision 6 with the same preedit and no
     * commit, applied becomes 6. A null value clears it.
     */
    private fun adoptSnapshotState(value: EngineSnapshot?) {
        // The applied revision carries over while the preedit and the applied state are unchanged.
        if (value == null) {
            appliedSnapshotRevision = null
        } else {
            val previous = snapshot
            if (appliedSnapshotRevision == previous?.revision &&
                value.commit.isEmpty() &&
                value.preedit == previous?.preedit
            ) {
                appliedSnapshotRevision = value.revision
            }
        }
        snapshot = value
    }

    private fun clearVisibleContinuations() {
        snapshot = snapshot?.copy(continuations = emptyList())
        keyboard?.clearContinuations()
    }

    private fun cancelContinuations() {
        if (!active || plainInput || password || numeric) return
        clearVisibleContinuations()
        // Zeroing `continuationAckRevision` stops `receive` from acknowledging a commit for the
        // cancelled continuation.
        snapshot = snapshot?.copy(continuationAckRevision = 0)
        val invalidatedGeneration = generation
        controller.invalidateContinuation(invalidatedGeneration) { voided, error ->
            if (!active || generation != invalidatedGeneration) return@invalidateContinuation
            // A voided state replaces the snapshot only if it is not older than the current one.
            if (error == null && voided != null && (snapshot?.revision ?: -1) <= voided.revision) {
                adoptSnapshotState(voided)
                refreshView()
            }
        }
    }

    private fun commitLiteral(text: String) {
        cancelContinuations()
        val requestGeneration = generation
        // The guard re-checks the generation at write time, so a literal bound for an ended
        // session is rejected.
        writeRejected = !editorWrites.commitLiteral(
            requestGeneration,
            text,
            ::getCurrentInputConnection,
        ) { active && generation == requestGeneration }
        if (writeRejected) keyboard?.showStatus("当前输入框未接受文字，请重新输入")
    }

    private fun syntheticRotationDiagnostics(): Boolean {
        val info = currentInputEditorInfo ?: return false
        // Diagnostics run only in a debuggable build of this package, for its own editor with the
        // exact private option, input type and flag.
        return (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
            packageName == "dev.octopus.controls" &&
            info.packageName == packageName &&
            info.privateImeOptions == "dev.octopus.synthetic.rotation" &&
            info.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE) &&
            info.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0
    }

}
