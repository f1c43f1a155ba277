package dev.octopus.ime.service

import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedText
import android.view.inputmethod.ExtractedTextRequest
import dev.octopus.ime.config.SettingsStore
import dev.octopus.ime.engine.ConfigurationRebindPermit
import dev.octopus.ime.engine.ConfigurationRetry
import dev.octopus.ime.engine.EditorWriteSession
import dev.octopus.ime.engine.EngineController
import dev.octopus.ime.engine.EngineSnapshot
import dev.octopus.ime.engine.ProcessEngine
import dev.octopus.ime.ui.KeyboardView
import org.json.JSONObject

class OctopusInputMethodService : InputMethodService(), KeyboardView.Listener {
    private val main = Handler(Looper.getMainLooper())
    private val editorWrites = EditorWriteSession()
    private lateinit var controller: EngineController
    private var appliedSnapshotRevision: Long? = null
    private var inputBindingSerial = 0L

    private var configurationResume: ConfigurationResume? = null
    private var pendingConfigurationResume: ConfigurationResume? = null
    private var hiddenEditorEnglish: Boolean? = null
    private var configurationTrace = JSONObject()
    private var active = false
    private var boundInputOpen = false
    private var configurationFailureGeneration: Long? = null
    private var engineError: String? = null
    private var english = false
    private var generation = 0L
    private var hiddenResumeFailureGeneration: Long? = null
    private var snapshot: EngineSnapshot? = null
    private var selectionStart = 0
    private var selectionEnd = 0

    private fun discardConfigurationResume(reason: String = "other") {
        // Both fields can hold the same resume, and distinct keeps its generations from being
        // ended twice.
        val resumes = listOfNotNull(configurationResume, pendingConfigurationResume).distinct()
        if (resumes.isNotEmpty()) configurationTrace.put("discardReason", reason).put("discardGeneration", generation)
        configurationResume = null
        pendingConfigurationResume = null
        resumes.forEach { resume ->
            resume.readinessRetry?.cancel()
            resume.permit.cancel()
            controller.end(resume.oldGeneration)
            // A newGeneration of 0 means the resume was never adopted, so there is no new
            // generation to end.
            if (resume.newGeneration != 0L) controller.end(resume.newGeneration)
            resume.fallbackNativeGeneration?.let(controller::end)
        }
    }

    private fun editorPolicy(info: EditorInfo?) =
        info?.let { ConfigurationRebindPermit.EditorPolicy(it.inputType, it.imeOptions, it.packageName, it.fieldId, it.fieldName) }

    private fun sameConfigurationClient(resume: ConfigurationResume): Boolean {
        val binding = currentInputBinding ?: return false
        // A resume without a client token never matches any binding.
        return resume.clientToken != null && binding.connectionToken == resume.clientToken &&
            binding.uid == resume.clientUid && binding.pid == resume.clientPid
    }

    private fun currentResume(resume: ConfigurationResume) = sameConfigurationClient(resume) && active && generation == resume.newGeneration &&
        resume.permit.current(inputBindingSerial, currentInputEditorInfo, currentInputConnection, editorPolicy(currentInputEditorInfo))

    // A pending resume that is no longer current falls back to a fresh editor start.
    private fun resumeAllowed(resume: ConfigurationResume): Boolean {
        if (currentResume(resume)) return true
        // Only the pending resume, matched by identity, falls back to a fresh start. Other stale
        // resumes just return false.
        if (pendingConfigurationResume === resume && active && generation == resume.newGeneration) {
            discardConfigurationResume()
            startEditor(currentInputEditorInfo, selectionOverride = -1 to -1)
            configurationFailureGeneration = generation
            if (resume.kind == "hidden") hiddenResumeFailureGeneration = generation
            configurationTrace.put("rebindApplied", false)
            if (!configurationTrace.has("rebindFailure")) configurationTrace.put("rebindFailure", "permission")
            refreshView()
        }
        return false
    }

    private fun editorStillMatches(resume: ConfigurationResume, onUnavailable: (() -> Boolean)? = null): Boolean {
        // Cancelling the permit makes resumeAllowed fail. For a pending resume it then discards
        // the resume and restarts the editor, so every mismatch ends in that fallback.
        fun mismatched(reason: String): Boolean { configurationTrace.put("rebindFailure", reason); resume.permit.cancel(); resumeAllowed(resume); return false }
        if (!resumeAllowed(resume)) return false
        // On S and later, surrounding text is preferred. A negative offset means the position is
        // unknown, so that result is dropped and extracted text is used. Both become an
        // ExtractedText so one comparison path follows.
        val trustedSurrounding = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) runCatching {
            resume.connection.getSurroundingText(512, 512, 0)
        }.getOrNull()?.takeIf { it.offset >= 0 }?.let {
            ExtractedText().apply { text = it.text; startOffset = it.offset; selectionStart = it.selectionStart; selectionEnd = it.selectionEnd }
        } else null
        // Rechecked after each connection call so a result is never compared for a resume that
        // stopped being current meanwhile.
        if (!resumeAllowed(resume)) return false
        val request = ExtractedTextRequest().apply { hintMaxChars = 1024; hintMaxLines = 32 }
        val extracted = trustedSurrounding ?: runCatching { resume.connection.getExtractedText(request, 0) }.getOrNull()
        if (!resumeAllowed(resume)) return false
        if (extracted == null) {
            if (onUnavailable?.invoke() == true) return false
            return mismatched("extract")
        }
        if (!resumeAllowed(resume)) return false
        val text = extracted.text ?: return mismatched("extract-text")
        // Offsets are relative to startOffset. For example, startOffset 100 and selectionStart 5
        // must equal position.start 105.
        if (extracted.startOffset + extracted.selectionStart != resume.position.start ||
            extracted.startOffset + extracted.selectionEnd != resume.position.end) return mismatched("selection")
        val anchor = resume.position.composingStart
        if (resume.value.preedit.isNotEmpty()) {
            val relative = anchor?.minus(extracted.startOffset) ?: return mismatched("anchor")
            // Bounds are checked before subSequence. For example, text length 10, relative 8 and
            // preedit length 3 fails because only 2 characters remain.
            if (relative < 0 || relative > text.length || resume.value.preedit.length > text.length - relative) return mismatched("range")
            if (text.subSequence(relative, relative + resume.value.preedit.length).toString() != resume.value.preedit) return mismatched("preedit")
        }
        return resumeAllowed(resume)
    }

    private fun failConfigurationResume(resume: ConfigurationResume) {
        if (!resumeAllowed(resume)) return
        if (!editorStillMatches(resume)) return
        discardConfigurationResume()
        startEditor(resume.info, resume.language, resume.position.start to resume.position.end)
        val requested = generation
        // Composition is finished only while the restarted generation is still active.
        editorWrites.finishComposition(requested, { currentInputConnection }, { active && generation == requested })
        if (active && generation == requested) {
            configurationFailureGeneration = requested
            if (resume.kind == "hidden") hiddenResumeFailureGeneration = requested
            configurationTrace.put("rebindApplied", false)
            refreshView()
        }
    }

    private fun adoptConfigurationResume(resume: ConfigurationResume) {
        resume.readinessRetry?.cancel()
        resume.adoptedBindingSerial = inputBindingSerial
        resume.newGeneration = ProcessEngine.nextGeneration()
        generation = resume.newGeneration
        active = true
        snapshot = null
        appliedSnapshotRevision = null
        engineError = null
        hiddenEditorEnglish = null
        boundInputOpen = true
        english = resume.language
        selectionStart = resume.position.start
        selectionEnd = resume.position.end
        editorWrites.begin(generation, resume.connection, selectionStart, selectionEnd, resume.position.composingStart)
        pendingConfigurationResume = resume
        val requested = resume.newGeneration
        // The posted begin runs only if the resume still holds this generation. A later adoption
        // gives it a new generation, so the stale post is dropped.
        main.post { if (resume.newGeneration == requested) beginConfigurationResume(resume) }
        refreshView()
    }

    private fun retryConfigurationReadiness(resume: ConfigurationResume, requested: Long, job: () -> Unit): Boolean {
        val retry = resume.readinessRetry ?: ConfigurationRetry(main, resume.startedUptime).also { resume.readinessRetry = it }
        val scheduled = retry.schedule({ pendingConfigurationResume === resume && resume.newGeneration == requested && resumeAllowed(resume) },
            { configurationTrace.put("rebindFailure", "readiness-timeout"); resume.permit.cancel(); resumeAllowed(resume) }, job)
        if (scheduled) configurationTrace.put("readinessRetries", configurationTrace.optInt("readinessRetries") + 1)
        return scheduled
    }

    private fun beginConfigurationResume(resume: ConfigurationResume) {
        if (!resumeAllowed(resume)) return
        configurationTrace.put("beginEntered", true).put("pendingAtBegin", pendingConfigurationResume === resume)
        val requested = resume.newGeneration
        // Set to true when the unavailable-text callback scheduled a readiness retry. That retry
        // then owns the outcome, so failConfigurationResume must not also run here.
        val failureOwned = BooleanArray(1)
        if (!editorStillMatches(resume, {
                val ready = retryConfigurationReadiness(resume, requested) {
                    if (pendingConfigurationResume === resume && resume.newGeneration == requested) beginConfigurationResume(resume)
                }
                failureOwned[0] = ready
                ready
            })) { if (!failureOwned[0]) failConfigurationResume(resume); return }
        val stock = runCatching { SettingsStore(this).read().layout }.getOrNull()
        // A failed settings read gives null, which counts as a mismatch unless resume.layout is
        // also null.
        if (stock != resume.layout) { failConfigurationResume(resume); return }
        val policy = resume.info.imeOptions
        // Learning stays allowed unless the editor sets IME_FLAG_NO_PERSONALIZED_LEARNING.
        val allowesLearning = (policy and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) == 0
        controller.rebind(resume.oldGeneration, resume.value.revision, requested, allowesLearning, resume.value.learningEnabled, resume.fallbackNativeGeneration) { state, _ ->
            if (state != null) applyConfigurationResume(resume, state, requested) else failConfigurationResume(resume)
        }
        refreshView()
    }

    private fun applyConfigurationResume(resume: ConfigurationResume, state: EngineSnapshot, requested: Long) {
        if (resume.newGeneration != requested || !resumeAllowed(resume)) return
        // Writes wait until the input view is shown. If no retry can be scheduled, the cancelled
        // permit makes resumeAllowed fall back.
        if (!isInputViewShown) {
            if (retryConfigurationReadiness(resume, requested) { applyConfigurationResume(resume, state, requested) }) return
            configurationTrace.put("rebindFailure", "view-not-shown")
            resume.permit.cancel()
            resumeAllowed(resume)
            return
        }
        val failureOwned = BooleanArray(1)
        if (!editorStillMatches(resume, {
            retryConfigurationReadiness(resume, requested) { applyConfigurationResume(resume, state, requested) }.also { failureOwned[0] = it }
        })) {
            if (!failureOwned[0]) failConfigurationResume(resume)
            return
        }
        resume.position.composingStart?.let { anchor ->
            if (resume.value.preedit.isNotEmpty() && !editorWrites.restoreComposingRegion(generation, anchor, anchor + resume.value.preedit.length, { currentInputConnection }, { currentResume(resume) })) {
                configurationTrace.put("rebindFailure", "restore-region")
                failConfigurationResume(resume)
                return
            }
        }
        if (!resumeAllowed(resume)) return
        resume.applying = true; receive(state, null); resume.applying = false
        if (!resumeAllowed(resume)) return
        // Success requires that receive recorded exactly this snapshot revision as applied.
        if (appliedSnapshotRevision == null || appliedSnapshotRevision != state.revision) {
            configurationTrace.put("rebindFailure", "write-state")
            failConfigurationResume(resume)
            return
        }
        resume.readinessRetry?.cancel()
        // Clearing the pending resume ends the resume. After this, resumeAllowed no longer
        // triggers the fallback restart.
        pendingConfigurationResume = null
        configurationTrace.put("rebindApplied", true).put("rebindElapsedMillis", SystemClock.uptimeMillis() - resume.startedUptime)
            .put("completedUptime", SystemClock.uptimeMillis())
    }

}
