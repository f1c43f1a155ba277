package dev.octopus.ime.service

import android.content.pm.ApplicationInfo
import android.graphics.Rect
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import dev.octopus.ime.config.KeyboardSettings
import dev.octopus.ime.engine.ConfigurationRebindPermit
import dev.octopus.ime.engine.EditorWriteSession
import dev.octopus.ime.engine.EngineController
import dev.octopus.ime.engine.EngineSnapshot
import dev.octopus.ime.phrases.UserPhrases
import dev.octopus.ime.ui.KeyboardView
import java.io.FileDescriptor
import java.io.PrintWriter
import org.json.JSONArray
import org.json.JSONObject

class OctopusInputMethodService : InputMethodService(), KeyboardView.Listener {
    private var settings = KeyboardSettings()
    private lateinit var controller: EngineController
    private val editorWrites = EditorWriteSession()

    var keyboard: KeyboardView? = null
    private var inputHost: FrameLayout? = null
    var lookup: ExtensionTarget? = null
    private var lookupTestTrace: JSONObject? = null
    private var configurationTrace = JSONObject()
    private val syntheticLifecycle = JSONArray()

    private var english: Boolean = false

    private var active = false
    private var boundInputOpen = false
    private var numeric = false
    private var plainInput = false
    private var password = false
    private var writeRejected = false
    private var boundEditorPolicy: ConfigurationRebindPermit.EditorPolicy? = null
    private var inputBindingSerial = 0L
    private var hiddenCompositionResume: ConfigurationResume? = null
    private var configurationResume: ConfigurationResume? = null
    private var pendingConfigurationResume: ConfigurationResume? = null
    private var generation = 0L
    private var hiddenEditorEnglish: Boolean? = null
    private var phraseRequest = 0L
    private var loadedPhrases: UserPhrases? = null

    // Engine composition tracking
    private var snapshot: EngineSnapshot? = null
    private var appliedSnapshotRevision: Long? = null
    private var selectionStart = 0
    private var selectionEnd = 0
    private var observedComposingStart = 0
    private var observedComposingEnd = 0

    override fun dump(fd: FileDescriptor, writer: PrintWriter, args: Array<out String>?) {
        if (args?.contains("--octopus-lookup-state") == true) {
            if (!syntheticLookup()) return
            val current = snapshot
            writer.println(
                JSONObject()
                    .put("active", active)
                    .put("lookupOpen", lookup != null)
                    .put("generation", generation)
                    .put("revision", current?.revision ?: -1L)
                    .put("snapshotCurrent", current?.let { controller.isCurrentInput(it) } == true)
                    .put("preeditLength", current?.preedit?.length ?: 0)
                    .put("writerOwned", editorWrites.owns(generation, currentInputConnection))
                    .put("trace", lookupTestTrace)
                    .toString()
            )
            // Both diagnostic flags return without calling super.dump, so the platform dump is
            // printed only for other arguments.
            return
        }
        if (args?.contains("--octopus-config") == true) {
            // A non-debuggable build gets only the debuggable flag, with no editor or view state.
            val debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            val payload = JSONObject().put("debuggable", debuggable)
            val current = snapshot
            if (debuggable) {
                val connection = currentInputConnection
                payload
                    .put("configurationRestartTrace", configurationTrace)
                    .put("currentGeneration", generation)
                    .put("syntheticLifecycle", syntheticLifecycle)
                val write = editorWrites.captureForRebind(generation, connection)
                // This is true only when the observed composing span sits exactly over the
                // preedit. For example, composingStart 10 with a 2-character preedit needs an
                // observed span of 10..12.
                payload.put(
                    "compositionMarkerAcknowledged",
                    current != null &&
                        current.preedit.isNotEmpty() &&
                        write?.composingStart != null &&
                        observedComposingStart == write.composingStart!! &&
                        observedComposingEnd == write.composingStart!! + current.preedit.length
                )
                payload.put("serviceFontScale", resources.configuration.fontScale)
                payload.put("serviceOrientation", resources.configuration.orientation)
                keyboard?.let { view ->
                    payload.put("syntheticButtonDiagnosticsEnabled", view.debugButtonDispatchEnabled)
                    payload.put("viewOrientation", view.resources.configuration.orientation)
                        .put("viewFontScale", view.resources.configuration.fontScale)
                        .put("viewAttached", view.isAttachedToWindow)
                        .put("density", view.resources.displayMetrics.density)
                        .put("widthPx", view.width)
                        .put("heightPx", view.height)
                    val fittedViews = mutableListOf<Button>()
                    val optionViews = mutableListOf<Button>()
                    val fixedViews = mutableListOf<Button>()
                    // One button can land in several lists, because each of the three tests is
                    // checked independently.
                    fun collectFittedViews(candidate: View) {
                        if (candidate is Button) {
                            if (
                                candidate.tag == "fitted-key-legend" &&
                                candidate.isShown &&
                                candidate.text.isNotEmpty()
                            ) {
                                fittedViews += candidate
                            }
                            if (candidate.tag?.toString()?.startsWith("syllable-picker-option-") == true) {
                                optionViews += candidate
                            }
                            if (candidate.contentDescription?.toString()?.startsWith("取消音节 ") == true) {
                                fixedViews += candidate
                            }
                        }
                        if (candidate is ViewGroup) {
                            for (index in 0 until candidate.childCount) {
                                collectFittedViews(candidate.getChildAt(index))
                            }
                        }
                    }
                    collectFittedViews(view)
                    // Text counts as complete when every line is laid out, unellipsized and fits the padded box.
                    fun TextView.measuredTextIsComplete(): Boolean {
                        // A view that has not been laid out yet has no layout and counts as
                        // incomplete.
                        val measured = layout ?: return false
                        val available = width - compoundPaddingLeft - compoundPaddingRight
                        val availableHeight = height - compoundPaddingTop - compoundPaddingBottom
                        return measured.lineCount > 0 &&
                            measured.getLineEnd(measured.lineCount - 1) == text.length &&
                            measured.height <= availableHeight &&
                            (0 until measured.lineCount).all { line ->
                                measured.getEllipsisCount(line) == 0 &&
                                    measured.getLineWidth(line) <= available
                            }
                    }
                    payload.put("fittedKeyCount", fittedViews.size)
                        .put(
                            "fittedKeyTextClippedCount",
                            fittedViews.count { key -> !key.measuredTextIsComplete() }
                        )
                        .put("fittedKeyMinimumHeightPx", fittedViews.minOfOrNull { it.height } ?: 0)
                        .put("fittedKeyMinimumWidthPx", fittedViews.minOfOrNull { it.width } ?: 0)
                        .put("optionCount", optionViews.size).put("fixedItemCount", fixedViews.size)
                        .put(
                            "optionTextClippedCount",
                            optionViews.count { label -> !label.measuredTextIsComplete() }
                        )
                        .put(
                            "fixedTextClippedCount",
                            fixedViews.count { label -> !label.measuredTextIsComplete() }
                        )
                        .put(
                            "fullyVisibleOptionCount",
                            optionViews.count { option ->
                                val bounds = Rect()
                                // getGlobalVisibleRect returns false when nothing is visible.
                                // Equal width and height mean no edge is clipped by the scrolling
                                // viewport.
                                option.getGlobalVisibleRect(bounds) &&
                                    bounds.width() == option.width &&
                                    bounds.height() == option.height
                            }
                        )
                    view.findViewWithTag<View>("syllable-picker-options")?.let { viewport ->
                        payload.put("optionViewportHeightPx", viewport.height)
                    }
                    // If the title view is absent, the value is null and org.json removes the key
                    // instead of writing it.
                    payload.put(
                        "contextTextMeasuredComplete",
                        view.findViewWithTag<TextView>("syllable-picker-title")?.measuredTextIsComplete()
                    )
                    payload.let { diagnostic ->
                        view.findViewWithTag<TextView>("syllable-picker-target")?.let { selected ->
                            diagnostic.put("targetTextMeasuredComplete", selected.measuredTextIsComplete())
                            // applyDimension with COMPLEX_UNIT_SP includes the font scale. For
                            // example, density 2.0 and fontScale 1.3 give 14 × 2.0 × 1.3 = 36.4
                            // px.
                            diagnostic.put("targetTextSizePx", selected.textSize).put(
                                "expected14spPx",
                                TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_SP,
                                    14f,
                                    selected.resources.displayMetrics
                                )
                            )
                        }
                    }
                }
            }
            writer.println("OCTOPUS_CONFIGURATION $payload")
            return
        }
        super.dump(fd, writer, args)
    }

    override fun onBindInput() {
        revokeBinding()
        super.onBindInput()
    }

    override fun onUnbindInput() {
        revokeBinding()
        super.onUnbindInput()
    }

    private fun revokeBinding() {
        stopHeldDeletes()
        // The serial is advanced first because permits compare it in adoptUnchangedConfiguration.
        // A permit taken under the previous binding can then no longer match.
        inputBindingSerial += 1L
        discardHiddenComposition()
        discardConfigurationResume("binding")
        // Generation and active are read before being reset, so the controller ends the session
        // that was actually running. Nothing is ended if none was active.
        val revokedGeneration = generation
        val ended = active
        active = false
        boundInputOpen = false
        hiddenEditorEnglish = null
        editorWrites.end()
        snapshot = null
        appliedSnapshotRevision = null
        cancelEditingRequest()
        // The counter is advanced so that the previous value no longer equals the current one.
        phraseRequest += 1L
        loadedPhrases = null
        if (ended) {
            controller.end(revokedGeneration)
        }
        keyboard?.dismissPanel()
        closeLookup(false)
    }

    override fun onCreateInputView(): View {
        // Any open lookup is closed before the old view is replaced, so it never refers to a
        // detached keyboard.
        closeLookup(false)
        val view = KeyboardView(this, this)
        keyboard = view
        view.configure(settings)
        view.setCandidateWindowsEnabled(true)
        refreshExtensionSettings()
        refreshView()
        val host = FrameLayout(this)
        host.addView(
            view,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        )
        inputHost = host
        // Below API 30 the plain host is returned. SafeInputFrame wraps it only on R and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return host

        return SafeInputFrame(host)
    }

    private fun discardHiddenComposition() {
        val resume = hiddenCompositionResume ?: return
        // The field is cleared before cancel and end run, so a re-entrant call cannot end the same
        // generation twice.
        hiddenCompositionResume = null
        resume.permit.cancel()
        controller.end(resume.oldGeneration)
    }

    // Parks an untouched composition while the editor is hidden so it can be adopted again later.
    private fun pauseHiddenComposition(): Boolean {
        // A composition is already parked, so this reports success only while no new session has
        // become active since it was parked.
        if (hiddenCompositionResume != null) return !active
        // Refused while a configuration resume is pending or held, so two resumes never compete
        // for the same composition.
        if (pendingConfigurationResume != null || configurationResume != null) return false
        val current = snapshot ?: return false
        val editor = currentInputEditorInfo ?: return false
        val connection = currentInputConnection ?: return false
        val state = editorWrites.captureForRebind(generation, connection) ?: return false
        val composingStart = state.composingStart
        // Parking is allowed only when the editor still shows exactly what the engine last
        // applied: a non-empty preedit with nothing pending to commit, the same selection, and a
        // composing span from composingStart to composingStart + preedit length. For example,
        // start 4 with preedit "abc" needs observed 4..7.
        val unchanged = active && boundInputOpen && !plainInput && !password && !numeric && !english &&
            current.preedit.isNotEmpty() &&
            current.commit.isEmpty() &&
            appliedSnapshotRevision == current.revision &&
            !writeRejected &&
            boundEditorPolicy == editorPolicy(editor) &&
            state.start == selectionStart &&
            state.end == selectionEnd &&
            composingStart != null &&
            observedComposingStart == composingStart &&
            observedComposingEnd == composingStart + current.preedit.length
        if (!unchanged) return false
        if (!controller.pauseForConfiguration(generation)) return false
        discardHiddenComposition()
        hiddenCompositionResume = ConfigurationResume(
            ConfigurationRebindPermit(
                editor,
                connection,
                inputBindingSerial,
                state.start,
                state.end,
                boundEditorPolicy
            ),
            editor,
            connection,
            generation,
            currentInputBinding?.connectionToken,
            currentInputBinding?.uid ?: -1,
            currentInputBinding?.pid ?: -1,
            current,
            state,
            english,
            settings.layout,
            phase = "hidden"
        )
        // Local state is cleared, but controller.end is not called here, so the old generation
        // stays available for resumeHiddenComposition. It is ended only if the resume fails or is
        // discarded.
        active = false
        snapshot = null
        appliedSnapshotRevision = null
        editorWrites.end()
        cancelEditingRequest()
        phraseRequest += 1L
        loadedPhrases = null
        keyboard?.dismissPanel()
        // This detaches the span but leaves the preedit text in the editor. A failing or dead
        // connection must not abort the park that has just been recorded.
        runCatching { connection.finishComposingText() }
        return true
    }

    private fun resumeHiddenComposition(): Boolean {
        val resume = hiddenCompositionResume ?: return false
        // The parked state is consumed once. Clearing it before adopting or ending means a second
        // call finds nothing and returns false.
        hiddenCompositionResume = null
        if (
            boundInputOpen &&
            sameConfigurationClient(resume) &&
            resume.permit.adoptUnchangedConfiguration(
                currentInputEditorInfo,
                currentInputConnection,
                inputBindingSerial,
                editorPolicy(currentInputEditorInfo)
            )
        ) {
            // uptimeMillis is monotonic, so the timestamp is unaffected by wall-clock changes.
            adoptConfigurationResume(resume.copy(survivedHide = SystemClock.uptimeMillis()))
            return true
        }
        // The permit is cancelled and the old generation is ended on every failed resume, so a
        // parked generation never outlives its chance to resume.
        resume.permit.cancel()
        controller.end(resume.oldGeneration)
        return false
    }
}
