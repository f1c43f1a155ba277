package dev.octopus.ime.service

import android.content.res.Configuration
import android.inputmethodservice.InputMethodService
import android.os.SystemClock
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import dev.octopus.ime.config.KeyboardSettings
import dev.octopus.ime.config.SettingsStore
import dev.octopus.ime.engine.ConfigurationRebindPermit
import dev.octopus.ime.engine.EditorWriteSession
import dev.octopus.ime.engine.EngineController
import dev.octopus.ime.engine.EngineSnapshot
import dev.octopus.ime.engine.ProcessEngine
import dev.octopus.ime.phrases.UserPhrases
import dev.octopus.ime.ui.EditorLayout
import dev.octopus.ime.ui.KeyboardView
import org.json.JSONObject

/**
 * Keeps one engine generation per editor binding and tries to carry a paused engine, with its
 * preedit, across a configuration change when the framework keeps or restarts the same editor.
 */
class OctopusInputMethodService : InputMethodService(), KeyboardView.Listener {
    internal var generation = 0L
    internal var active = false
    private var appliedSnapshotRevision: Long? = null
    private var inputBindingSerial = 0L

    private var configurationResume: ConfigurationResume? = null
    private var hiddenCompositionResume: ConfigurationResume? = null
    private var configurationFailureGeneration: Long? = null
    private var hiddenResumeFailureGeneration: Long? = null
    private var hiddenEditorEnglish: Boolean? = null
    private var boundInputOpen = false
    private var configurationProbe: Pair<EditorInfo?, InputConnection?>? = null
    internal var configurationTrace = JSONObject()
    private var pendingConfigurationResume: ConfigurationResume? = null

    private var boundEditorPolicy: ConfigurationRebindPermit.EditorPolicy? = null

    private var selectionStart = -1
    private var selectionEnd = -1
    private var observedComposingStart = -1
    private var observedComposingEnd = -1

    private lateinit var controller: EngineController
    private var snapshot: EngineSnapshot? = null
    private var engineError: String? = null
    private var english = false
    private var plainInput = false
    private var password = false
    private var numeric = false
    private var writeRejected = false
    private var nearKeyChanging = false
    private var continuationChanging = false
    private var lookupInsertUnconfirmed = false
    private var phraseRequest = 0L
    private var loadedPhrases: UserPhrases? = null
    internal var keyboard: KeyboardView? = null
    internal var lookup: ExtensionTarget? = null
    private val editorWrites = EditorWriteSession()
    private lateinit var editorLayout: EditorLayout
    private var settings = KeyboardSettings()

    override fun onConfigurationChanged(newConfig: Configuration) {
        closeLookup(immediate = false)
        traceSyntheticLifecycle("configuration")
        discardHiddenComposition()
        stopHeldDeletes()
        discardConfigurationResume()
        configurationProbe = currentInputEditorInfo to currentInputConnection
        configurationTrace = JSONObject()
            .put("activeBefore", active)
            .put("generationBefore", generation)
            .put("blockedInputHandlers", 0)
            .put("startedUptime", SystemClock.uptimeMillis())
        val current = snapshot
        val beforeInfo = currentInputEditorInfo
        val beforeConnection = currentInputConnection
        val beforePosition = editorWrites.captureForRebind(generation, beforeConnection)
        // The handoff needs the state to match what the editor last reported: same editor policy,
        // latest snapshot applied, no rejected write, and a position equal to the last selection.
        // With a preedit, the observed composing span must start at composingStart and cover the
        // preedit, e.g. start 10 with preedit "ab" gives 10..12.
        val stableBefore = boundEditorPolicy == editorPolicy(beforeInfo) &&
                current != null && appliedSnapshotRevision == current.revision &&
                !writeRejected && beforePosition != null &&
                beforePosition.start == selectionStart &&
                beforePosition.end == selectionEnd &&
                (current.preedit.isEmpty() || beforePosition.composingStart?.let {
                    observedComposingStart == it &&
                        observedComposingEnd == it + current.preedit.length
                } == true)
        configurationTrace
            .put("englishBefore", english)
            .put("stableBefore", stableBefore)
            .put("positionKnown", beforePosition != null)
            .put("snapshotApplied", current != null && appliedSnapshotRevision == current.revision)
            .put("positionMatchesLastSelection", beforePosition != null &&
                beforePosition.start == selectionStart && beforePosition.end == selectionEnd)
            .put("markerMatchesPosition", beforePosition?.let { position ->
                current?.preedit.isNullOrEmpty() || position.composingStart?.let {
                    observedComposingStart == it && observedComposingEnd == it + current!!.preedit.length
                } == true
            } == true)
        // onStartInput increments inputBindingSerial, so comparing against this value shows
        // whether the framework rebound input during super.onConfigurationChanged.
        val bindingBeforeConfiguration = inputBindingSerial
        // Plain, password and numeric editors run no engine, so there is nothing to hand over for
        // them.
        val resume = if (active && boundInputOpen && isInputViewShown() && !plainInput && !password && !numeric &&
            stableBefore && beforeInfo != null && beforeConnection != null && current != null &&
            beforePosition != null
        ) {
            // The controller may refuse to pause; then no resume exists and the editor goes
            // through the normal restart path.
            if (controller.pauseForConfiguration(generation)) {
                ConfigurationResume(
                    ConfigurationRebindPermit(beforeInfo, beforeConnection, inputBindingSerial,
                        beforePosition.start, beforePosition.end, boundEditorPolicy), beforeInfo,
                    beforeConnection, generation, currentInputBinding?.connectionToken,
                    currentInputBinding?.uid ?: -1, currentInputBinding?.pid ?: -1, current,
                    beforePosition, english, settings.layout
                ).also {
                    // While paused the service is inactive and writes are ended, so nothing
                    // reaches the editor until the resume is adopted or dropped.
                    configurationResume = it
                    active = false
                    editorWrites.end()
                    cancelEditingRequest()
                    // Advancing phraseRequest and dropping loadedPhrases leaves no phrase state
                    // tied to the paused generation.
                    phraseRequest += 1
                    loadedPhrases = null
                    keyboard?.dismissPanel()
                }
            } else null
        } else null
        configurationTrace.put("handoffCandidate", resume != null)
        try {
            super.onConfigurationChanged(newConfig)
        } finally {
            // newGeneration still 0 means no onStartInput adopted the resume during the super
            // call. The identity check skips a resume that was discarded meanwhile.
            if (resume != null && resume.newGeneration == 0L && configurationResume === resume) {
                // Hand the paused engine over only if the framework kept the same editor binding.
                if (resume.permit.adoptUnchangedConfiguration(currentInputEditorInfo, currentInputConnection,
                        inputBindingSerial, editorPolicy(currentInputEditorInfo))
                ) {
                    configurationTrace.put("rebindWithoutFrameworkRestart", true)
                    adoptConfigurationResume(resume)
                    keyboard?.configure(settings)
                    refreshView()
                } else {
                    controller.end(resume.oldGeneration)
                    resume.permit.cancel()
                    // Restart the editor only if input is still open and no rebind happened. The
                    // last known selection replaces initialSelStart/End, which may be stale after
                    // the change.
                    if (boundInputOpen && inputBindingSerial == bindingBeforeConfiguration) {
                        startEditor(currentInputEditorInfo, pendingSelection = selectionStart to selectionEnd)
                        configurationFailureGeneration = generation
                        keyboard?.configure(settings)
                        refreshView()
                    }
                }
            }
            resume?.permit?.finishConfigurationStack()
            // Any resume still unadopted here ends its old engine, so a paused generation never
            // outlives this call.
            if (resume != null && resume.newGeneration == 0L) {
                controller.end(resume.oldGeneration)
                resume.permit.cancel()
            }
            // Cleared so a later onStartInput cannot adopt a handoff from a finished configuration
            // change.
            configurationResume = null
            configurationTrace.put("activeAfter", active).put("generationAfter", generation)
            configurationProbe = null
            // The framework rebound exactly once to the same objects while a preedit existed and
            // no handoff was tried, so this generation is marked as having come through a failed
            // configuration.
            if (resume == null && current?.preedit?.isNotEmpty() == true && active &&
                inputBindingSerial == bindingBeforeConfiguration + 1 &&
                currentInputEditorInfo === beforeInfo && currentInputConnection === beforeConnection
            ) {
                configurationFailureGeneration = generation
                refreshView()
            }
        }
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        closeLookup(immediate = false)
        traceSyntheticLifecycle("start-input", restarting)
        discardHiddenComposition()
        configurationProbe?.let { (beforeInfo, beforeConnection) ->
            configurationTrace
                .put("restarting", restarting)
                .put("sameInfoObject", attribute === beforeInfo)
                .put("sameConnectionObject", currentInputConnection === beforeConnection)
        }
        pendingConfigurationResume?.let { pending ->
            configurationTrace
                .put("pendingRestart", restarting)
                .put("pendingRestartSameConnection", currentInputConnection === pending.connection)
                .put("pendingRestartSameInfo", attribute === pending.info)
                .put("pendingRestartSamePolicy", editorPolicy(attribute) == boundEditorPolicy)
                .put("pendingRestartHasFieldId", (attribute?.fieldId ?: -1) > 0)
                .put("pendingRestartElapsedMillis", SystemClock.uptimeMillis() - pending.startedUptime)
        }
        val previousBinding = inputBindingSerial
        // Every start gets a new serial. previousBinding lets the permit check that this restart
        // follows the binding it captured.
        inputBindingSerial++
        val permit = configurationResume?.takeIf {
            it.permit.adoptRestart(attribute, currentInputConnection, restarting,
                previousBinding, editorPolicy(attribute))
        }
        permit?.let {
            super.onStartInput(attribute, restarting)
            adoptConfigurationResume(it)
            return
        }
        // A pending non-hidden resume is followed only for the same client and policy within 500
        // ms of its start. The new info and connection replace the captured ones.
        pendingConfigurationResume?.let { pending ->
            if (pending.kind != "hidden" && pending.permit.followRestart(
                    attribute, currentInputConnection, restarting, previousBinding,
                    editorPolicy(attribute), sameConfigurationClient(pending),
                    SystemClock.uptimeMillis() - pending.startedUptime <= 500
                )
            ) {
                super.onStartInput(attribute, restarting)
                pending.fallbackNativeGeneration = pending.newGeneration
                pending.info = requireNotNull(attribute)
                pending.connection = requireNotNull(currentInputConnection)
                configurationTrace.put("followedSameEditorRestart", true)
                adoptConfigurationResume(pending)
                return
            }
        }
        // Computed before discardConfigurationResume clears both resumes. A same-client,
        // same-policy restart that adopted neither loses the composition.
        val destructiveRestart = (pendingConfigurationResume ?: configurationResume)?.let {
            restarting && sameConfigurationClient(it) &&
                editorPolicy(attribute) == boundEditorPolicy
        } == true
        // The English toggle survives a restart only while input stays open and the editor policy
        // is unchanged.
        val restartedLanguage = if (restarting && boundInputOpen &&
            editorPolicy(attribute) == boundEditorPolicy
        ) english else null
        discardConfigurationResume("start-input")
        hiddenEditorEnglish = null
        boundInputOpen = true
        super.onStartInput(attribute, restarting)
        startEditor(attribute, restartedLanguage)
        if (destructiveRestart) {
            configurationFailureGeneration = generation
            refreshView()
        }
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        val visibleLookup = lookup
        if (visibleLookup != null) {
            // A lookup over the same EditorInfo object stays open if its target is still
            // confirmed.
            if (info === visibleLookup.info && lookupTargetConfirmed(visibleLookup)) return
            closeLookup(immediate = false)
        }
        // Remembered language applies only while input is still bound.
        val hiddenLanguage = hiddenEditorEnglish?.takeIf { boundInputOpen }
        hiddenEditorEnglish = null
        // A successfully resumed hidden composition keeps its generation, so no new editor is
        // started.
        if (!active && !resumeHiddenComposition()) {
            startEditor(info, hiddenLanguage)
        }
        val refreshedKeyboard = keyboard
        refreshedKeyboard?.configure(settings)
        refreshView()
    }

    private fun startEditor(
        info: EditorInfo?,
        restoredEnglish: Boolean? = null,
        pendingSelection: Pair<Int, Int>? = null
    ) {
        closeLookup(immediate = false)
        traceSyntheticLifecycle("start-editor-before")
        stopHeldDeletes()
        boundEditorPolicy = editorPolicy(info)
        nearKeyChanging = false
        continuationChanging = false
        configurationFailureGeneration = null
        hiddenResumeFailureGeneration = null
        writeRejected = false
        lookupInsertUnconfirmed = false
        cancelEditingRequest()
        // The old generation is ended before a new one is taken, so its updates belong to a
        // finished generation.
        if (active) controller.end(generation)
        generation = ProcessEngine.nextGeneration()
        active = true
        snapshot = null
        appliedSnapshotRevision = null
        engineError = null
        // -1 marks an unknown selection when neither a pending selection nor EditorInfo supplies
        // one.
        selectionStart = pendingSelection?.first ?: info?.initialSelStart ?: -1
        selectionEnd = pendingSelection?.second ?: info?.initialSelEnd ?: -1
        observedComposingStart = -1
        observedComposingEnd = -1
        editorWrites.begin(generation, currentInputConnection, selectionStart, selectionEnd)
        // Unreadable settings fall back to defaults instead of failing the editor start.
        settings = runCatching { SettingsStore(this).read() }.getOrDefault(KeyboardSettings())
        refreshExtensionSettings()
        val inputType = info?.inputType ?: 0
        val inputClass = inputType and InputType.TYPE_MASK_CLASS
        plainInput = inputClass == InputType.TYPE_NULL
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        // && binds tighter than ||, so text password variations and the numeric password variation
        // are separate alternatives.
        password = inputClass == InputType.TYPE_CLASS_TEXT &&
            variation in setOf(
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            ) || inputClass == InputType.TYPE_CLASS_NUMBER &&
            variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
        val editorLayout = EditorLayout.from(inputType)
        this.editorLayout = editorLayout
        numeric = editorLayout.numeric
        english = plainInput || password || numeric || inputClass == InputType.TYPE_CLASS_TEXT &&
            variation in setOf(
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_TEXT_VARIATION_URI,
                InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
            ) || restoredEnglish == true
        traceSyntheticLifecycle("start-editor-after")
        // No engine is started for these editors, so controller holds no generation for them.
        if (!plainInput && !password && !numeric) {
            // Learning is on only when IME_FLAG_NO_PERSONALIZED_LEARNING is absent; infix `and`
            // binds tighter than ==.
            val personalizedLearning =
                (info?.imeOptions ?: 0) and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING == 0
            controller.start(generation, personalizedLearning, settings.layout) { engineGeneration, update ->
                onEngineUpdate(engineGeneration, update)
            }
        }
        refreshView()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        traceSyntheticLifecycle("finish-view", finishingInput)
        pendingConfigurationResume?.let { configurationTrace.put("finishViewDuringPending", finishingInput) }
        // A view finish during a handoff, without finishing input, leaves the paused resume alone.
        if (configurationResume != null && !finishingInput) return
        if (!finishingInput && pauseHiddenComposition()) {
            super.onFinishInputView(finishingInput)
            return
        }
        discardConfigurationResume("finish-view")
        if (finishingInput) {
            hiddenEditorEnglish = null
        } else {
            rememberHiddenLanguage()
        }
        finishEditor()
        super.onFinishInputView(finishingInput)
    }

    override fun onFinishInput() {
        traceSyntheticLifecycle("finish-input")
        // Bumping the serial makes any later permit check see that the binding it captured has
        // ended.
        inputBindingSerial++
        discardConfigurationResume("finish-input")
        boundInputOpen = false
        hiddenEditorEnglish = null
        finishEditor()
        super.onFinishInput()
    }

    override fun onWindowHidden() {
        traceSyntheticLifecycle("window-hidden")
        pendingConfigurationResume?.let { configurationTrace.put("windowHiddenDuringPending", true) }
        // While inactive with an unadopted handoff or a paused hidden composition, hiding the
        // window keeps that state.
        if ((configurationResume?.newGeneration == 0L || hiddenCompositionResume != null) &&
            !active
        ) {
            // A configuration handoff or hidden composition is still pending; keep it.
            super.onWindowHidden()
            return
        }
        if (pauseHiddenComposition()) {
            super.onWindowHidden()
            return
        }
        discardConfigurationResume("window-hidden")
        rememberHiddenLanguage()
        finishEditor()
        super.onWindowHidden()
    }

}
