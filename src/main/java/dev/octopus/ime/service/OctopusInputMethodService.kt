/*
 * Implements an Android input method service that turns keyboard-view callbacks into requests to a
 * shared process engine and writes the engine's preedit and commit snapshots into the current
 * editor. Each editor session gets a new generation number from ProcessEngine, and the
 * asynchronous engine replies re-check active and generation before they change state, so replies
 * for an older session are dropped. Binding changes bump inputBindingSerial. A configuration
 * change or a hidden window can park a paused engine session in a ConfigurationResume and adopt it
 * again when the same client, connection, selection and composition still match; otherwise the old
 * session is ended and a fresh one starts with a status message. Extensions replace the keyboard
 * inside inputHost after ending the engine session, and closeLookup puts the keyboard back, while
 * held deletes read the editor on a background executor and apply their edits through the main
 * handler.
 */
package dev.octopus.ime.service

import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Rect
import android.icu.text.BreakIterator
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedText
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import dev.octopus.ime.OctopusKeyboard
import dev.octopus.ime.account.AccountAccess
import dev.octopus.ime.backend.DirectBackendTransport
import dev.octopus.ime.backend.SampleBackendTransport
import dev.octopus.ime.config.ContinuationPreference
import dev.octopus.ime.config.ExtensionSettings
import dev.octopus.ime.config.KeyboardSettings
import dev.octopus.ime.config.KeyboardSettingsPatch
import dev.octopus.ime.config.NearKeyPreference
import dev.octopus.ime.config.SettingsStore
import dev.octopus.ime.engine.CandidateWindow
import dev.octopus.ime.engine.ConfigurationRebindPermit
import dev.octopus.ime.engine.ConfigurationRetry
import dev.octopus.ime.engine.DeleteRepeatGate
import dev.octopus.ime.engine.EditorWriteSession
import dev.octopus.ime.engine.EngineController
import dev.octopus.ime.engine.EngineSnapshot
import dev.octopus.ime.engine.ProcessEngine
import dev.octopus.ime.extension.ExtensionFactory
import dev.octopus.ime.extension.ExtensionManagement
import dev.octopus.ime.extension.ExtensionPlatform
import dev.octopus.ime.extension.ExtensionRegistry
import dev.octopus.ime.extension.ExtensionRuntime
import dev.octopus.ime.extension.api.InvalidateReason
import dev.octopus.ime.learning.LearningSettingsActivity
import dev.octopus.ime.phrases.PhraseSettingsActivity
import dev.octopus.ime.phrases.UserPhrases
import dev.octopus.ime.ui.EditingAction
import dev.octopus.ime.ui.EditorLayout
import dev.octopus.ime.ui.KeyboardView
import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONArray
import org.json.JSONObject

class OctopusInputMethodService : InputMethodService(), KeyboardView.Listener {
    /**
     * Main-thread handler for posted work: the deferred start of a configuration resume, readiness
     * retries, held-delete plans and loaded phrases are all delivered through it.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Single daemon thread used only by onPhrases to load user phrases off the main thread; it is
     * shut down in onDestroy.
     */
    private val management: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "dev-octopus-ime-management").apply { isDaemon = true } }
    /**
     * Single daemon thread that performs the editor reads for held deletes, so repeats run one at
     * a time in order; after onDestroy shuts it down, execute throws RejectedExecutionException,
     * which deleteHeldFromEditor turns into false.
     */
    private val deleteReads: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "dev-octopus-ime-delete-read").apply { isDaemon = true }
    }
    /**
     * Computed once on first use: true when SampleBackendTransport reports a class name. It makes
     * broker-dependent extensions count as available and picks the sample transport for them in
     * onExtension.
     */
    private val lookupMock: Boolean by lazy { SampleBackendTransport.className(this) != null }

    /**
     * A factory can open when it needs no broker, when it has a backend, or when the sample
     * transport is present; otherwise its entry is shown disabled.
     */
    private fun extensionAvailable(factory: ExtensionFactory) = !factory.needsBroker || factory.backend != null || lookupMock
    /**
     * Discovered once on first use; any exception during discovery leaves this null, and then
     * refreshExtensionSettings shows no entries and onExtension returns early.
     */
    private val extensionRegistry by lazy {
        runCatching { ExtensionRegistry.discover(this) }.getOrNull()
    }
    /**
     * Last extension settings that could be read; a failed read keeps the old value but clears
     * extensionSettingsReadable, and with that flag false every entry is filtered out.
     */
    private var extensionSettings = ExtensionSettings()
    private var extensionSettingsReadable = false

    /**
     * Re-reads extension settings, closes an open lookup whose permission no longer holds, then
     * rebuilds the keyboard's extension entries and their readiness.
     */
    private fun refreshExtensionSettings() {
        val loaded = runCatching { SettingsStore(this).readExtensions() }.getOrNull()
        extensionSettingsReadable = loaded != null
        if (loaded != null) extensionSettings = loaded
        val currentLookup = lookup
        // An open lookup closes with restore and reason DISABLED when settings cannot be read, its
        // extension was disabled, or the permission epoch differs from the one captured when it
        // opened.
        if (currentLookup != null && (loaded == null ||
                !loaded.enabled(currentLookup.id) || loaded.epoch(currentLookup.id) != currentLookup.permissionEpoch)) {
            closeLookup(true, InvalidateReason.DISABLED)
        }
        // Without a registry the entries are left as they are and refreshLookupEntry is skipped.
        val registry = extensionRegistry ?: return
        // Entries follow the order from ExtensionManagement and keep only extensions enabled in
        // readable settings; an entry is clickable only if its factory loaded and
        // extensionAvailable accepts it.
        keyboard?.setExtensionEntries(
            ExtensionManagement.ordered(registry.descriptors, extensionSettings)
                .filter { extensionSettingsReadable && extensionSettings.enabled(it.id) }
                .map {
                val factory = registry.factory(it)
                KeyboardView.ExtensionEntry(factory.id, factory.title, factory.icon,
                    !registry.loadFailed(factory.id) && extensionAvailable(factory), false)
            }
        )
        // Recomputes whether extensions may open now that the entry list may have changed.
        refreshLookupEntry()
    }

    /**
     * Cheap permission check used on frequent paths such as selection updates: the extension is
     * still enabled, its epoch equals the one captured at open, and, if an account epoch was
     * captured, the cached account state still matches it.
     */
    private fun extensionPermissionCurrent(target: ExtensionTarget) =
        extensionSettings.enabled(target.id) &&
            extensionSettings.epoch(target.id) == target.permissionEpoch &&
            (target.accountEpoch == null || AccountAccess.currentCached(this, target.accountEpoch))

    /**
     * Same check as extensionPermissionCurrent but against freshly read settings and the
     * non-cached AccountAccess.current; any exception counts as not confirmed. It guards restored
     * commits and keeping a lookup across onStartInputView.
     */
    internal fun extensionPermissionConfirmed(target: ExtensionTarget) = runCatching {
        val current = SettingsStore(this).readExtensions()
        current.enabled(target.id) && current.epoch(target.id) == target.permissionEpoch &&
            (target.accountEpoch == null || AccountAccess.current(this, target.accountEpoch))
    }.getOrDefault(false)

    /**
     * True only for a debuggable build of the controls package whose own editor carries the lookup
     * marker in privateImeOptions; it gates lookupTestTrace writes and the lookup-state dump.
     */
    private fun syntheticLookup(): Boolean {
        // Only debuggable builds of the controls package, editing their own field.
        val privileged = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 &&
            packageName == "dev.octopus.controls" &&
            currentInputEditorInfo?.packageName == packageName
        return privileged && currentInputEditorInfo?.privateImeOptions == "dev.octopus.synthetic.lookup"
    }
    // Synthetic lifecycle evidence is recorded only for debuggable builds.
    private val syntheticLifecycle = JSONArray()

    /**
     * Records one lifecycle event only for a debuggable build and an editor from this package
     * carrying the rotation marker; other editors return at once.
     */
    private fun traceSyntheticLifecycle(event: String, restarting: Boolean? = null) {
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0 ||
            currentInputEditorInfo?.packageName != packageName ||
            currentInputEditorInfo?.privateImeOptions != "dev.octopus.synthetic.rotation") return
        // Drops the oldest entry once 64 are stored, so the log keeps the most recent 64 events.
        if (syntheticLifecycle.length() >= 64) syntheticLifecycle.remove(0)
        // captureForRebind can return null when this session does not own the connection, which
        // makes the observed-match fields false.
        val rebindState = editorWrites.captureForRebind(generation, currentInputConnection)
        // A composition counts as observed when the last onUpdateSelection reported a non-empty
        // composing span.
        val observedComposition = observedComposingStart >= 0 && observedComposingEnd > observedComposingStart
        // observedEndMatches expects the reported span to end exactly preedit length after the
        // captured composing start: start 10 with preedit "ni" needs an observed end of 12.
        syntheticLifecycle.put(JSONObject().put("event", event).put("uptime", SystemClock.uptimeMillis())
            .put("generation", generation).put("english", english).put("active", active)
            .put("boundInputOpen", boundInputOpen)
            .put("snapshotApplied", snapshot.let { it != null && it.revision == appliedSnapshotRevision })
            .put("hasComposition", !snapshot?.preedit.isNullOrEmpty()).put("restarting", restarting ?: JSONObject.NULL)
            .put("observedHasComposition", observedComposition)
            .put("observedStartMatches", rebindState != null && observedComposingStart == rebindState.composingStart)
            .put("observedEndMatches", rebindState?.composingStart != null
                && !snapshot?.preedit.isNullOrEmpty() && observedComposingEnd == rebindState.composingStart + requireNotNull(snapshot).preedit.length))
    }
    /**
     * Set in onCreate from ProcessEngine.get; every engine request goes through it, so no method
     * that uses it may run before onCreate.
     */
    private lateinit var controller: EngineController
    /**
     * Latest engine snapshot accepted for the current generation; null while a session is
     * starting, after it ends, and in modes that start no engine session.
     */
    private var snapshot: EngineSnapshot? = null
    /**
     * Non-null while an extension page is shown in place of the keyboard; the engine session is
     * ended for that time and closeLookup may start a new one.
     */
    internal var lookup: ExtensionTarget? = null
    /**
     * Set when a commit from a restored lookup was not accepted by the editor; refreshView then
     * shows a warning until the next key, literal or startEditor.
     */
    private var lookupInsertUnconfirmed = false
    /**
     * Debug trace of lookup and candidate-commit events, written only when syntheticLookup holds
     * and printed by the lookup-state dump.
     */
    private var lookupTestTrace = JSONObject()
    /**
     * Generation and revision of an in-flight separator request; a second request in the same
     * generation is ignored until the reply clears it, and a reply clears it only if the ticket is
     * still its own.
     */
    private var separatorPending: Pair<Long, Long>? = null
    /**
     * Same ticket rule as separatorPending, for raw-literal commits.
     */
    private var rawLiteralPending: Pair<Long, Long>? = null
    /**
     * Direct-commit mode: keys go straight to the editor. startEditor forces it for plain,
     * password, numeric, email and URI fields; onLanguage toggles it otherwise.
     */
    private var english = false
    /**
     * True while an editor session is current; the input handlers and engine callbacks return
     * early when it is false.
     */
    var active = false
    /**
     * Identifier of the current session from ProcessEngine.nextGeneration; engine requests carry
     * it, and a reply for another generation is ignored.
     */
    var generation = 0L
    /**
     * View created by onCreateInputView; callbacks compare against it to drop results meant for a
     * replaced view.
     */
    var keyboard: KeyboardView? = null
    /**
     * Container whose single child is either the keyboard or an extension page; showLookupView
     * swaps the child.
     */
    private var inputHost: FrameLayout? = null
    /**
     * Watches the AccountAccess uri: refreshes the cached account state, closes an open lookup
     * with SCOPE_CHANGED when its captured account epoch no longer matches, then re-reads
     * extension settings.
     */
    private val accountChanges = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            AccountAccess.refresh(this@OctopusInputMethodService)
            lookup?.accountEpoch?.let {
                if (AccountAccess.epochCached(this@OctopusInputMethodService) != it) closeLookup(true, InvalidateReason.SCOPE_CHANGED)
            }
            refreshExtensionSettings()
        }
    }
    /**
     * Receiver for the management broadcast action, so enabling, disabling or reordering
     * extensions updates the keyboard right away.
     */
    private val extensionChanges = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refreshExtensionSettings()
    }
    /**
     * Incremented on bind, unbind, onStartInput and onFinishInput; permits and extension targets
     * store it, so any rebinding makes them stale.
     */
    private var inputBindingSerial = 0L
    /**
     * True for TYPE_NULL editors, which get raw key events from sendPlainText instead of text
     * commits.
     */
    private var plainInput = false
    /**
     * Resume built inside onConfigurationChanged; it lives only for that call, during which
     * onStartInput may adopt it, and the finally block always clears it.
     */
    private var configurationResume: ConfigurationResume? = null
    /**
     * Adopted resume still waiting for the engine rebind and the editor write; while set,
     * awaitingConfigurationInput blocks keyboard input.
     */
    private var pendingConfigurationResume: ConfigurationResume? = null
    /**
     * Generation for which refreshView shows the restore-failed status; any key in that generation
     * or a new startEditor clears it.
     */
    private var configurationFailureGeneration: Long? = null
    /**
     * Editor and connection seen before a configuration change, used only to record in
     * configurationTrace whether onStartInput received the same objects.
     */
    private var configurationProbe: Pair<EditorInfo?, InputConnection?>? = null
    private var numeric = false
    private var password = false
    /**
     * Composition parked by pauseHiddenComposition while the editor is hidden; its old generation
     * stays paused in the engine until it is resumed or discarded.
     */
    private var hiddenCompositionResume: ConfigurationResume? = null
    /**
     * Generation for which the status about a hidden composition that could not be restored is
     * shown; it takes precedence over configurationFailureGeneration in refreshView.
     */
    private var hiddenResumeFailureGeneration: Long? = null
    /**
     * Set while a continuation preference change is in flight; it blocks further changes and
     * continuation selections until the reply or startEditor clears it.
     */
    private var continuationChanging = false
    /**
     * Language remembered when only the view was hidden, restored by onStartInputView if input is
     * still bound.
     */
    private var hiddenEditorEnglish: Boolean? = null
    /**
     * Policy of the editor when the current session started; a different policy later means a
     * different field or a changed field.
     */
    private var boundEditorPolicy: ConfigurationRebindPermit.EditorPolicy? = null
    /**
     * True between onStartInput and onFinishInput or revokeBinding, that is, while an editor is
     * bound.
     */
    private var boundInputOpen = false
    /**
     * Set when the editor refused a commit; a later snapshot with only a preedit clears it.
     */
    private var writeRejected = false
    private var nearKeyChanging = false
    /**
     * editingPending allows one inspect request at a time in withEditingPermission; editingRequest
     * is bumped by cancelEditingRequest so a reply to an older request is ignored.
     */
    private var editingPending = false
    private var editingRequest = 0L
    /**
     * Last engine error other than the stale and no-session codes; while set, refreshView shows
     * the pinyin-unavailable status.
     */
    private var engineError: String? = null
    /**
     * Tracks which generation and connection may write, and recognises selection updates caused by
     * its own writes.
     */
    private val editorWrites = EditorWriteSession()

    /**
     * Composing span from the last onUpdateSelection, -1 when unknown; pause and resume checks
     * compare it with the captured composing start plus the preedit length.
     */
    private var observedComposingStart = -1
    private var observedComposingEnd = -1
    private val deleteRepeats = DeleteRepeatGate()
    private var editorLayout = EditorLayout()
    /**
     * Diagnostics for the latest configuration change, replaced at each change and printed only by
     * the debuggable config dump.
     */
    var configurationTrace = JSONObject()
    private var selectionStart = -1
    private var selectionEnd = -1
    /**
     * Revision of the last snapshot whose write the editor accepted; null when none was, which
     * makes the stability checks for pausing fail.
     */
    private var appliedSnapshotRevision: Long? = null
    private var settings = KeyboardSettings()
    private var loadedPhrases: UserPhrases? = null
    /**
     * Bumped to invalidate a phrase load that has not returned yet.
     */
    private var phraseRequest = 0L

    /**
     * Gets the shared engine controller first, then registers the account observer and the
     * extension receiver that onDestroy unregisters.
     */
    override fun onCreate() {
        super.onCreate()
        controller = ProcessEngine.get(this)
        contentResolver.registerContentObserver(AccountAccess.uri(this), false, accountChanges)
        val filter = IntentFilter(ExtensionManagement.action(this))
        // Android 13 and later require an exported flag for runtime receivers; the receiver is
        // kept private to this app there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(extensionChanges, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(extensionChanges, filter)
        }
    }

    /**
     * Two debug queries answered as JSON lines; any other arguments fall through to the default
     * dump.
     */
    override fun dump(fd: FileDescriptor, writer: PrintWriter, args: Array<out String>?) {
        if (args?.contains("--octopus-lookup-state") == true) {
            // Outside the synthetic lookup editor this query prints nothing at all.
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
            return
        }
        if (args?.contains("--octopus-config") == true) {
            // The config query always prints the debuggable flag; the detailed fields are added
            // only for debuggable builds.
            val debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            val payload = JSONObject().put("debuggable", debuggable)
            val current = snapshot
            if (debuggable) {
                val connection = currentInputConnection
                payload
                    .put("configurationRestartTrace", configurationTrace)
                    .put("currentGeneration", generation)
                    .put("syntheticLifecycle", syntheticLifecycle)
                val position = editorWrites.captureForRebind(generation, connection)
                // True only when the editor reported a composing span that starts at the captured
                // composing start and is exactly as long as the current preedit.
                payload.put(
                    "compositionMarkerAcknowledged",
                    current != null &&
                        current.preedit.isNotEmpty() &&
                        position?.composingStart != null &&
                        observedComposingStart == position.composingStart!! &&
                        observedComposingEnd == position.composingStart!! + current.preedit.length
                )
                payload.put("serviceFontScale", resources.configuration.fontScale)
                payload.put("serviceOrientation", resources.configuration.orientation)
                // View metrics are added only while a keyboard view exists.
                keyboard?.let { view ->
                    payload.put("syntheticButtonDiagnosticsEnabled", view.debugButtonDispatchEnabled)
                    payload.put("viewOrientation", view.resources.configuration.orientation)
                        .put("viewFontScale", view.resources.configuration.fontScale)
                        .put("viewAttached", view.isAttachedToWindow)
                        .put("density", view.resources.displayMetrics.density)
                        .put("widthPx", view.width)
                        .put("heightPx", view.height)
                    // One recursive walk fills three lists by tag and content-description prefix;
                    // one button can land in more than one list.
                    val fittedViews = mutableListOf<Button>()
                    val optionViews = mutableListOf<Button>()
                    val fixedViews = mutableListOf<Button>()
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
                        // A view without a layout yet counts as incomplete rather than fitting.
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
                    // Minimum sizes report 0 when no fitted key was found.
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
                                // An option counts as fully visible only when its visible
                                // rectangle on screen has exactly the view's full width and
                                // height.
                                option.getGlobalVisibleRect(bounds) &&
                                    bounds.width() == option.width &&
                                    bounds.height() == option.height
                            }
                        )
                    view.findViewWithTag<View>("syllable-picker-options")?.let { viewport ->
                        payload.put("optionViewportHeightPx", viewport.height)
                    }
                    // If no title view is found the value is null, and org.json's put then leaves
                    // the key out.
                    payload.put(
                        "contextTextMeasuredComplete",
                        view.findViewWithTag<TextView>("syllable-picker-title")?.measuredTextIsComplete()
                    )
                    payload.let { diagnostic ->
                        view.findViewWithTag<TextView>("syllable-picker-target")?.let { selected ->
                            diagnostic.put("targetTextMeasuredComplete", selected.measuredTextIsComplete())
                            // Prints the target's text size next to what 14sp comes to on this
                            // display: at a density of 2 and a font scale of 1 that is 28 px.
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

    /**
     * Drops all per-binding state before the framework binds the new client.
     */
    override fun onBindInput() {
        revokeBinding()
        super.onBindInput()
    }

    /**
     * Same clean-up on unbind, before the framework releases the client.
     */
    override fun onUnbindInput() {
        revokeBinding()
        super.onUnbindInput()
    }

    /**
     * Clears everything tied to the current binding: held deletes stop, the serial bump makes
     * captured permits and targets stale, parked and pending resumes end their engine generations,
     * and open editing and phrase requests are invalidated.
     */
    private fun revokeBinding() {
        stopHeldDeletes()
        inputBindingSerial += 1L
        discardHiddenComposition()
        discardConfigurationResume("binding")
        val revokedGeneration = generation
        val ended = active
        active = false
        boundInputOpen = false
        hiddenEditorEnglish = null
        editorWrites.end()
        snapshot = null
        appliedSnapshotRevision = null
        cancelEditingRequest()
        phraseRequest += 1L
        loadedPhrases = null
        // The engine session is ended only if one was running; the generation was captured before
        // active was cleared.
        if (ended) {
            controller.end(revokedGeneration)
        }
        keyboard?.dismissPanel()
        // The lookup closes without restore because the editor it targeted is no longer bound.
        closeLookup(false)
    }

    /**
     * Builds a new keyboard view, so any open lookup is closed first without restore; the keyboard
     * is configured and refreshed before it is placed in the host.
     */
    override fun onCreateInputView(): View {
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
        // Before Android 11 the host is returned bare; SafeInputFrame relies on WindowInsets.Type
        // and maximumWindowMetrics, which need Android 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return host

        return SafeInputFrame(host)
    }

    /**
     * Drops a parked hidden composition: its permit is cancelled and its paused old generation is
     * ended in the engine.
     */
    private fun discardHiddenComposition() {
        val resume = hiddenCompositionResume ?: return
        hiddenCompositionResume = null
        resume.permit.cancel()
        controller.end(resume.oldGeneration)
    }
    // Parks an untouched composition while the editor is hidden so it can be adopted again later.
    private fun pauseHiddenComposition(): Boolean {
        // Already parked: reports success only if no new session became active since.
        if (hiddenCompositionResume != null) return !active
        // A configuration handoff in progress owns the session, so nothing is parked.
        if (pendingConfigurationResume != null || configurationResume != null) return false
        val current = snapshot ?: return false
        val editor = currentInputEditorInfo ?: return false
        val connection = currentInputConnection ?: return false
        val state = editorWrites.captureForRebind(generation, connection) ?: return false
        val composingStart = state.composingStart
        // The composition counts as untouched only in pinyin mode with a non-empty preedit, no
        // commit, the last snapshot applied, no rejected write, the same editor policy, the
        // selection equal to the last report, and the editor's composing span covering exactly the
        // preedit: start 5 with "zhong" needs an observed span of 5 to 10.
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
        // The engine must agree to pause the generation; otherwise the editor is finished
        // normally.
        if (!controller.pauseForConfiguration(generation)) return false
        discardHiddenComposition()
        // Captures the permit, editor, connection, old generation, client token, uid and pid (-1
        // without a binding), snapshot, position, language and layout, tagged as kind hidden.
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
            kind = "hidden"
        )
        // The local session stops but controller.end is not called, so the engine keeps the paused
        // generation for a later resume.
        active = false
        snapshot = null
        appliedSnapshotRevision = null
        editorWrites.end()
        cancelEditingRequest()
        phraseRequest += 1L
        loadedPhrases = null
        keyboard?.dismissPanel()
        // The composing text stays in the editor as plain text; a failing connection is ignored.
        runCatching { connection.finishComposingText() }
        return true
    }

    /**
     * Takes the parked composition once: it is adopted only while input is bound, the client is
     * the same and the permit accepts the current editor and policy; otherwise its permit is
     * cancelled and its old generation ended.
     */
    private fun resumeHiddenComposition(): Boolean {
        val resume = hiddenCompositionResume ?: return false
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
            // The copy gets a new start time, so the readiness deadline counts from this resume
            // and not from when it was parked.
            adoptConfigurationResume(resume.copy(startedUptime = SystemClock.uptimeMillis()))
            return true
        }
        resume.permit.cancel()
        controller.end(resume.oldGeneration)
        return false
    }

    /**
     * Both fields can hold the same object, hence distinct. For each resume the retry and permit
     * are cancelled and every engine generation it holds is ended: the old one, the new one once
     * assigned (non-zero), and any fallback one.
     */
    private fun discardConfigurationResume(reason: String = "other") {
        val resumes = listOfNotNull(configurationResume, pendingConfigurationResume).distinct()
        // The reason is recorded only when something was actually discarded.
        if (resumes.isNotEmpty()) configurationTrace.put("discardReason", reason).put("discardGeneration", generation)
        configurationResume = null
        pendingConfigurationResume = null
        resumes.forEach { resume ->
            resume.readinessRetry?.cancel()
            resume.permit.cancel()
            controller.end(resume.oldGeneration)
            if (resume.newGeneration != 0L) controller.end(resume.newGeneration)
            resume.fallbackNativeGeneration?.let(controller::end)
        }
    }

    /**
     * Null for a null editor; the policy is compared with == to tell whether the same field with
     * the same input type and options is still bound.
     */
    private fun editorPolicy(info: EditorInfo?) =
        info?.let { ConfigurationRebindPermit.EditorPolicy(it.inputType, it.imeOptions, it.packageName, it.fieldId, it.fieldName) }

    /**
     * Requires a current binding whose connection token is non-null and equal to the captured one,
     * with the same uid and pid.
     */
    private fun sameConfigurationClient(resume: ConfigurationResume): Boolean {
        val binding = currentInputBinding ?: return false
        return resume.clientToken != null && binding.connectionToken == resume.clientToken &&
            binding.uid == resume.clientUid && binding.pid == resume.clientPid
    }

    /**
     * A resume stays current only for the same client, while active, while the generation is the
     * one it was adopted under, and while its permit accepts the current serial, editor,
     * connection and policy.
     */
    private fun currentResume(resume: ConfigurationResume) = sameConfigurationClient(resume) && active && generation == resume.newGeneration &&
        resume.permit.current(inputBindingSerial, currentInputEditorInfo, currentInputConnection, editorPolicy(currentInputEditorInfo))
    // A pending resume that is no longer current falls back to a fresh editor start.
    internal fun resumeAllowed(resume: ConfigurationResume): Boolean {
        // Any stale resume returns false; only the pending one still holding the live generation
        // also triggers the fallback below.
        if (currentResume(resume)) return true
        if (pendingConfigurationResume === resume && active && generation == resume.newGeneration) {
            discardConfigurationResume()
            // The fallback session starts with an unknown selection of -1 to -1, since the
            // captured position is no longer trusted.
            startEditor(currentInputEditorInfo, pendingSelection = -1 to -1)
            configurationFailureGeneration = generation
            if (resume.kind == "hidden") hiddenResumeFailureGeneration = generation
            configurationTrace.put("rebindApplied", false)
            // A more specific failure reason recorded earlier is kept.
            if (!configurationTrace.has("rebindFailure")) configurationTrace.put("rebindFailure", "permission")
            refreshView()
        }
        return false
    }

    /**
     * Confirms the editor still shows the captured selection and, when composing, the preedit text
     * at the captured anchor; onUnavailable lets a caller take over when no text could be read.
     */
    private fun editorStillMatches(resume: ConfigurationResume, onUnavailable: (() -> Boolean)? = null): Boolean {
        // Records the reason, cancels the permit, then calls resumeAllowed so a pending resume
        // falls back to a fresh editor start.
        fun mismatched(reason: String): Boolean { configurationTrace.put("rebindFailure", reason); resume.permit.cancel(); resumeAllowed(resume); return false }
        if (!resumeAllowed(resume)) return false
        // On Android 12 and later up to 512 characters each side are read, and accepted only with
        // a non-negative offset; the result is reshaped into ExtractedText so one check path
        // follows.
        val trustedSurrounding = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) runCatching {
            resume.connection.getSurroundingText(512, 512, 0)
        }.getOrNull()?.takeIf { it.offset >= 0 }?.let {
            ExtractedText().apply { text = it.text; startOffset = it.offset; selectionStart = it.selectionStart; selectionEnd = it.selectionEnd }
        } else null
        if (!resumeAllowed(resume)) return false
        val request = ExtractedTextRequest().apply { hintMaxChars = 1024; hintMaxLines = 32 }
        // Without usable surrounding text the extracted text is requested, hinted to at most 1024
        // characters and 32 lines.
        val extracted = trustedSurrounding ?: runCatching { resume.connection.getExtractedText(request, 0) }.getOrNull()
        if (!resumeAllowed(resume)) return false
        if (extracted == null) {
            // When the callback takes ownership, for example by scheduling a retry, this returns
            // false without recording a mismatch.
            if (onUnavailable?.invoke() == true) return false
            return mismatched("extract")
        }
        if (!resumeAllowed(resume)) return false
        val text = extracted.text ?: return mismatched("extract-text")
        // Offsets are absolute: startOffset 100 with selectionStart 7 gives 107, which must equal
        // the captured start.
        if (extracted.startOffset + extracted.selectionStart != resume.position.start ||
            extracted.startOffset + extracted.selectionEnd != resume.position.end) return mismatched("selection")
        val anchor = resume.position.composingStart
        if (resume.snapshot.preedit.isNotEmpty()) {
            // Anchor 105 with startOffset 100 gives relative 5; preedit "ni" then needs text[5..7)
            // to read "ni" and the range to fit inside the text.
            val relative = anchor?.minus(extracted.startOffset) ?: return mismatched("anchor")
            if (relative < 0 || relative > text.length || resume.snapshot.preedit.length > text.length - relative) return mismatched("range")
            if (text.subSequence(relative, relative + resume.snapshot.preedit.length).toString() != resume.snapshot.preedit) return mismatched("preedit")
        }
        // The final check catches a resume that became stale during the reads.
        return resumeAllowed(resume)
    }

    /**
     * Gives up on a resume whose editor still matches: the resume is discarded, a fresh session
     * starts at the captured selection and language, and the composition is finished under the new
     * generation so the text stays in place.
     */
    internal fun failConfigurationResume(resume: ConfigurationResume) {
        if (!resumeAllowed(resume)) return
        if (!editorStillMatches(resume)) return
        discardConfigurationResume()
        startEditor(resume.info, resume.english, resume.position.start to resume.position.end)
        val requested = generation
        editorWrites.finishComposition(requested, { currentInputConnection }, { active && generation == requested })
        // The failure status is shown only if the new session is still current after finishing the
        // composition.
        if (active && generation == requested) {
            configurationFailureGeneration = requested
            if (resume.kind == "hidden") hiddenResumeFailureGeneration = requested
            configurationTrace.put("rebindApplied", false)
            refreshView()
        }
    }

    /**
     * Starts a new generation for the resumed session and marks it active and bound; editorWrites
     * begins with the captured composing start so the existing composing region belongs to this
     * generation.
     */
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
        english = resume.english
        selectionStart = resume.position.start
        selectionEnd = resume.position.end
        editorWrites.begin(generation, resume.connection, selectionStart, selectionEnd, resume.position.composingStart)
        pendingConfigurationResume = resume
        val requested = resume.newGeneration
        // The rebind runs on a later main-loop turn, and only if no other adoption has replaced
        // the generation in between.
        main.post { if (resume.newGeneration == requested) beginConfigurationResume(resume) }
        refreshView()
    }

    /**
     * One ConfigurationRetry per resume, timed from startedUptime. The job runs only while this
     * resume is still pending under the same generation and allowed; on timeout the reason is
     * recorded, the permit cancelled and resumeAllowed triggers the fallback. The return value
     * tells whether a retry was scheduled.
     */
    internal fun retryConfigurationReadiness(resume: ConfigurationResume, requested: Long, job: () -> Unit): Boolean {
        val retry = resume.readinessRetry ?: ConfigurationRetry(main, resume.startedUptime).also { resume.readinessRetry = it }
        val scheduled = retry.schedule({ pendingConfigurationResume === resume && resume.newGeneration == requested && resumeAllowed(resume) },
            { configurationTrace.put("rebindFailure", "readiness-timeout"); resume.permit.cancel(); resumeAllowed(resume) }, job)
        if (scheduled) configurationTrace.put("readinessRetries", configurationTrace.optInt("readinessRetries") + 1)
        return scheduled
    }

    /**
     * Verifies the editor, checks that the stored layout is unchanged, then asks the engine to
     * rebind the old generation's state to the new one.
     */
    internal fun beginConfigurationResume(resume: ConfigurationResume) {
        if (!resumeAllowed(resume)) return
        configurationTrace.put("beginEntered", true).put("pendingAtBegin", pendingConfigurationResume === resume)
        val requested = resume.newGeneration
        // Single-slot box set by the callback when a retry took over the failure, so
        // failConfigurationResume is not also called.
        val failureOwned = BooleanArray(1)
        if (!editorStillMatches(resume, {
                val ready = retryConfigurationReadiness(resume, requested) {
                    if (pendingConfigurationResume === resume && resume.newGeneration == requested) beginConfigurationResume(resume)
                }
                failureOwned[0] = ready
                ready
            })) { if (!failureOwned[0]) failConfigurationResume(resume); return }
        val storedLayout = runCatching { SettingsStore(this).read().layout }.getOrNull()
        // A layout change since the pause, or a failed settings read, fails the resume.
        if (storedLayout != resume.layout) { failConfigurationResume(resume); return }
        val imeOptions = resume.info.imeOptions
        val allowsLearning = (imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) == 0
        // The learning permission comes from the captured editor's flags; a null state from the
        // engine fails the resume, a non-null one is applied.
        controller.rebind(resume.oldGeneration, resume.snapshot.revision, requested, allowsLearning, resume.snapshot.learningEnabled, resume.fallbackNativeGeneration) { state, _ ->
            if (state != null) applyConfigurationResume(resume, state, requested) else failConfigurationResume(resume)
        }
        refreshView()
    }

    /**
     * Writes the rebound state into the editor once the view is shown and the editor still
     * matches; the pending resume clears only when the editor accepted that exact revision.
     */
    internal fun applyConfigurationResume(resume: ConfigurationResume, state: EngineSnapshot, requested: Long) {
        if (resume.newGeneration != requested || !resumeAllowed(resume)) return
        if (!isInputViewShown) {
            // While the view is not shown yet, the apply is retried until the readiness deadline;
            // after that the resume fails.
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
        // The composing region is restored over the preedit's text at the captured anchor before
        // the snapshot is written.
        resume.position.composingStart?.let { anchor ->
            if (resume.snapshot.preedit.isNotEmpty() && !editorWrites.restoreComposingRegion(generation, anchor, anchor + resume.snapshot.preedit.length, { currentInputConnection }, { currentResume(resume) })) {
                configurationTrace.put("rebindFailure", "restore-region")
                failConfigurationResume(resume)
                return
            }
        }
        if (!resumeAllowed(resume)) return
        // applying lets onUpdateSelection treat selection changes caused by this write as expected
        // instead of rejecting the resume.
        resume.applying = true; receive(state, null); resume.applying = false
        if (!resumeAllowed(resume)) return
        // The editor must have accepted this very revision; otherwise the resume fails with
        // write-state.
        if (appliedSnapshotRevision == null || appliedSnapshotRevision != state.revision) {
            configurationTrace.put("rebindFailure", "write-state")
            failConfigurationResume(resume)
            return
        }
        resume.readinessRetry?.cancel()
        // Clearing the pending resume unblocks the input handlers.
        pendingConfigurationResume = null
        configurationTrace.put("rebindApplied", true).put("rebindElapsedMillis", SystemClock.uptimeMillis() - resume.startedUptime)
            .put("completedUptime", SystemClock.uptimeMillis())
    }

    /**
     * A configuration change may restart input. A stable pinyin session is paused and handed to a
     * ConfigurationResume that onStartInput or the finally block can adopt; any other session ends
     * and starts again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        closeLookup(restore = false)
        traceSyntheticLifecycle("configuration")
        discardHiddenComposition()
        stopHeldDeletes()
        discardConfigurationResume()
        // Used only to record whether onStartInput receives the same editor and connection
        // objects.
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
        // Stable means the same editor policy, the last snapshot applied, no rejected write, a
        // known position equal to the last reported selection, and, when composing, the observed
        // composing span equal to the preedit at the captured start.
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
        val bindingBeforeConfiguration = inputBindingSerial
        // Handoff only for a visible, bound, pinyin-capable session that is stable and whose
        // engine agrees to pause.
        val resume = if (active && boundInputOpen && isInputViewShown() && !plainInput && !password && !numeric &&
            stableBefore && beforeInfo != null && beforeConnection != null && current != null &&
            beforePosition != null
        ) {
            if (controller.pauseForConfiguration(generation)) {
                ConfigurationResume(
                    ConfigurationRebindPermit(beforeInfo, beforeConnection, inputBindingSerial,
                        beforePosition.start, beforePosition.end, boundEditorPolicy), beforeInfo,
                    beforeConnection, generation, currentInputBinding?.connectionToken,
                    currentInputBinding?.uid ?: -1, currentInputBinding?.pid ?: -1, current,
                    beforePosition, english, settings.layout
                ).also {
                    configurationResume = it
                    // Deactivating without controller.end keeps the engine generation paused for
                    // the handoff.
                    active = false
                    editorWrites.end()
                    cancelEditingRequest()
                    phraseRequest += 1
                    loadedPhrases = null
                    keyboard?.dismissPanel()
                }
            } else null
        } else null
        configurationTrace.put("handoffCandidate", resume != null)
        try {
            // The framework call can run onStartInput synchronously, which may adopt
            // configurationResume through adoptRestart.
            super.onConfigurationChanged(newConfig)
        } finally {
            // Still not adopted: the resume is adopted here if the framework kept the same editor
            // binding.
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
                    // Otherwise the paused generation ends, and if no rebinding happened during
                    // the change a fresh session starts at the last selection with the failure
                    // status.
                    controller.end(resume.oldGeneration)
                    resume.permit.cancel()
                    if (boundInputOpen && inputBindingSerial == bindingBeforeConfiguration) {
                        startEditor(currentInputEditorInfo, pendingSelection = selectionStart to selectionEnd)
                        configurationFailureGeneration = generation
                        keyboard?.configure(settings)
                        refreshView()
                    }
                }
            }
            resume?.permit?.finishConfigurationStack()
            // Any resume left unadopted has its old generation ended and its permit cancelled, so
            // no engine session stays paused.
            if (resume != null && resume.newGeneration == 0L) {
                controller.end(resume.oldGeneration)
                resume.permit.cancel()
            }
            configurationResume = null
            configurationTrace.put("activeAfter", active).put("generationAfter", generation)
            configurationProbe = null
            // No handoff was attempted, a composition existed, exactly one serial bump happened
            // and the same editor and connection objects are bound: the framework restarted the
            // same editor without a handoff, so the failure status is shown.
            if (resume == null && current?.preedit?.isNotEmpty() == true && active &&
                inputBindingSerial == bindingBeforeConfiguration + 1 &&
                currentInputEditorInfo === beforeInfo && currentInputConnection === beforeConnection
            ) {
                configurationFailureGeneration = generation
                refreshView()
            }
        }
    }

    /**
     * Adopts a configuration resume if the framework restarted the same editor, follows a quick
     * restart of a pending resume, and otherwise discards resumes and starts a fresh session.
     */
    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        closeLookup(restore = false)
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
        // The serial is bumped first; the permits compare against previousBinding.
        inputBindingSerial++
        val resume = configurationResume?.takeIf {
            it.permit.adoptRestart(attribute, currentInputConnection, restarting,
                previousBinding, editorPolicy(attribute))
        }
        resume?.let {
            // The framework call runs before adoption in both adoption paths.
            super.onStartInput(attribute, restarting)
            adoptConfigurationResume(it)
            return
        }
        // Hidden resumes are not followed; a configuration resume restarted by the same client
        // within 500 ms of its start is adopted again under a new generation.
        pendingConfigurationResume?.let { pending ->
            if (pending.kind != "hidden" && pending.permit.followRestart(
                    attribute, currentInputConnection, restarting, previousBinding,
                    editorPolicy(attribute), sameConfigurationClient(pending),
                    SystemClock.uptimeMillis() - pending.startedUptime <= 500
                )
            ) {
                super.onStartInput(attribute, restarting)
                // The generation from the first adoption becomes the fallback, which rebind
                // receives and discard ends.
                pending.fallbackNativeGeneration = pending.newGeneration
                pending.info = requireNotNull(attribute)
                pending.connection = requireNotNull(currentInputConnection)
                configurationTrace.put("followedSameEditorRestart", true)
                adoptConfigurationResume(pending)
                return
            }
        }
        // A restart of the same client and policy while a resume existed ends that resume, so the
        // failure status is shown after the fresh start.
        val destructiveRestart = (pendingConfigurationResume ?: configurationResume)?.let {
            restarting && sameConfigurationClient(it) &&
                editorPolicy(attribute) == boundEditorPolicy
        } == true
        // A restart of the same bound editor keeps the current language; a new editor gets the
        // default for its input type.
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

    /**
     * Keeps a lookup open when its own editor info is shown again and its permission is
     * reconfirmed; otherwise it closes. A session is started only if none is active and no parked
     * composition could be resumed.
     */
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        val visibleLookup = lookup
        if (visibleLookup != null) {
            if (info === visibleLookup.info && lookupTargetConfirmed(visibleLookup)) return
            closeLookup(restore = false)
        }
        // The hidden-language memory applies only while input is still bound and is consumed here
        // either way.
        val hiddenLanguage = hiddenEditorEnglish?.takeIf { boundInputOpen }
        hiddenEditorEnglish = null
        if (!active && !resumeHiddenComposition()) {
            // The info holds the selection from when input started; while input stays bound, the
            // selection reported since then is the current one.
            startEditor(info, hiddenLanguage, (selectionStart to selectionEnd).takeIf { boundInputOpen && selectionStart >= 0 })
        }
        keyboard?.configure(settings)
        refreshView()
    }

    /**
     * Starts a new session: ends the active generation, takes a new one, resets per-session flags,
     * reloads keyboard settings (defaults on a read failure) and starts the engine except for
     * plain, password and numeric fields.
     */
    private fun startEditor(
        info: EditorInfo?,
        restoredEnglish: Boolean? = null,
        pendingSelection: Pair<Int, Int>? = null
    ) {
        closeLookup(restore = false)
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
        // The previous engine session ends before the generation changes, so its later replies
        // fail the generation checks.
        if (active) controller.end(generation)
        generation = ProcessEngine.nextGeneration()
        active = true
        snapshot = null
        appliedSnapshotRevision = null
        engineError = null
        // A passed selection wins over the editor's initial selection; with neither the selection
        // is unknown (-1).
        selectionStart = pendingSelection?.first ?: info?.initialSelStart ?: -1
        selectionEnd = pendingSelection?.second ?: info?.initialSelEnd ?: -1
        observedComposingStart = -1
        observedComposingEnd = -1
        editorWrites.begin(generation, currentInputConnection, selectionStart, selectionEnd)
        settings = runCatching { SettingsStore(this).read() }.getOrDefault(KeyboardSettings())
        refreshExtensionSettings()
        val inputType = info?.inputType ?: 0
        val inputClass = inputType and InputType.TYPE_MASK_CLASS
        plainInput = inputClass == InputType.TYPE_NULL
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        // && binds tighter than ||: text password variations or the numeric password variation
        // count as password.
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
        // Email and URI text fields start in English but still get an engine session, so
        // onLanguage can switch them to pinyin; plain, password and numeric fields get none.
        english = plainInput || password || numeric || inputClass == InputType.TYPE_CLASS_TEXT &&
            variation in setOf(
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_TEXT_VARIATION_URI,
                InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
            ) || restoredEnglish == true
        traceSyntheticLifecycle("start-editor-after")
        if (!plainInput && !password && !numeric) {
            val personalizedLearning =
                (info?.imeOptions ?: 0) and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING == 0
            // Engine start results arrive through StartEditorReceiver.
            controller.start(generation, personalizedLearning, settings.layout, StartEditorReceiver(this))
        }
        refreshView()
    }

    /**
     * Hiding only the view may park the composition; finishing input ends the session.
     */
    override fun onFinishInputView(finishingInput: Boolean) {
        traceSyntheticLifecycle("finish-view", finishingInput)
        pendingConfigurationResume?.let { configurationTrace.put("finishViewDuringPending", finishingInput) }
        // A configuration handoff in progress keeps the session when only the view is hidden.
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

    /**
     * Input is unbound: the serial bump makes captured permits stale, resumes are discarded and
     * the session ends.
     */
    override fun onFinishInput() {
        traceSyntheticLifecycle("finish-input")
        inputBindingSerial++
        discardConfigurationResume("finish-input")
        boundInputOpen = false
        hiddenEditorEnglish = null
        finishEditor()
        super.onFinishInput()
    }

    /**
     * A hidden window parks or ends the session, except while a handoff or parked composition is
     * waiting with no active session.
     */
    override fun onWindowHidden() {
        traceSyntheticLifecycle("window-hidden")
        pendingConfigurationResume?.let { configurationTrace.put("windowHiddenDuringPending", true) }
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

    /**
     * Tracks the editor's selection and composing span, closes a lookup or discards parked and
     * pending resumes when the editor moves elsewhere, and restarts the engine session when the
     * caret leaves an active composition.
     */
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
        val target = lookup
        // While a lookup is open only the selection is recorded; a changed selection closes the
        // lookup with restore.
        if (target != null) {
            if (!lookupTargetCurrent(target)) closeLookup(true)
            return
        }
        observedComposingStart = candidatesStart
        observedComposingEnd = candidatesEnd
        traceSyntheticLifecycle("selection")
        // A parked composition is dropped once the selection moves away from the captured one.
        hiddenCompositionResume?.let { resume ->
            if (
                newSelStart != resume.position.start ||
                newSelEnd != resume.position.end
            ) {
                discardHiddenComposition()
            }
        }
        val residual = pendingConfigurationResume ?: configurationResume
        if (residual != null) {
            // During the write of an applying resume, selection updates caused by that write are
            // accepted as its own.
            if (residual.applying && editorWrites.observeSelection(newSelStart, newSelEnd)) {
                keyboard?.updateEditingSelection(newSelStart, newSelEnd, generation)
                return
            }
            residual.permit.observeSelection(newSelStart, newSelEnd)
            // Before adoption, or while the permit still accepts the editor, the update is just
            // passed to the keyboard.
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
            // Same target means the same connection, policy and binding the resume was adopted
            // under; only then is the language kept for the restart.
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
            // A selection the resume did not expect ends it and starts a fresh session at the new
            // selection with the failure status.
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
        // Selection changes caused by this session's own writes need no further handling.
        if (editorWrites.observeSelection(newSelStart, newSelEnd)) {
            refreshLookupEntry()
            return
        }
        if (oldSelStart != newSelStart || oldSelEnd != newSelEnd) {
            val composing = !snapshot?.preedit.isNullOrEmpty()
            // With a composition showing, a collapsed caret at the end of the composing span is
            // the editor echoing the composition: span 3 to 5 with the caret at 5 to 5 is ignored.
            val echoedBoundary = composing &&
                newSelStart == candidatesEnd &&
                newSelEnd == candidatesEnd
            if (echoedBoundary) return
            deleteRepeats.discardPending()
            cancelContinuations()
            // Without a composition the session keeps going at the new selection.
            if (snapshot?.preedit.isNullOrEmpty()) {
                editorWrites.adoptSelection(newSelStart, newSelEnd)
                refreshLookupEntry()
                return
            }
            // The caret left an active composition: the engine session is replaced by a new
            // generation and the composition is finished in the editor.
            stopHeldDeletes()
            controller.end(generation)
            generation = ProcessEngine.nextGeneration()
            snapshot = null
            engineError = null
            editorWrites.begin(generation, currentInputConnection, newSelStart, newSelEnd)
            currentInputConnection?.finishComposingText()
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
     * Bumping editingRequest makes a pending inspect reply be ignored; held-delete repeats pass
     * false so their own gesture keeps running.
     */
    private fun cancelEditingRequest(cancelDeleteRepeat: Boolean = true) {
        if (cancelDeleteRepeat) stopHeldDeletes()
        editingRequest++
        editingPending = false
        keyboard?.setEditingBusy(false)
    }

    /**
     * Ends the current session; the composition is finished last and only on a connection the
     * ending generation still owns, with errors ignored.
     */
    private fun finishEditor() {
        closeLookup(false)
        discardHiddenComposition()
        stopHeldDeletes()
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
        // The counters are bumped so pending editing and phrase replies are ignored.
        editingRequest++
        editingPending = false
        phraseRequest++
        loadedPhrases = null
        if (wasActive) controller.end(finishedGeneration)
        finishedKeyboard?.setEditingBusy(false)
        finishedKeyboard?.dismissPanel()
        runCatching { ownedConnection?.finishComposingText() }
    }

    /**
     * Unregisters the listeners before ending sessions, asks the engine to release if idle, then
     * stops both executors.
     */
    override fun onDestroy() {
        unregisterReceiver(extensionChanges)
        contentResolver.unregisterContentObserver(accountChanges)
        discardConfigurationResume()
        finishEditor()
        controller.releaseIfIdle()
        management.shutdown()
        deleteReads.shutdown()
        keyboard = null
        super.onDestroy()
    }

    /**
     * Applies one engine reply: errors set the engine status except stale and no-session codes,
     * snapshots for another generation are dropped, and an accepted snapshot is written to the
     * editor and acknowledged.
     */
    internal fun receive(value: EngineSnapshot?, error: String?) {
        if (!active) return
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
        if (value == null || value.generation != generation) return
        val previous = snapshot?.preedit.orEmpty()
        // A preedit that disappears with nothing committed is passed to the writer as a display
        // correction.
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
        // The applied revision advances only if the editor accepted the write and the session is
        // still the same.
        if (accepted && active && generation == value.generation) {
            appliedSnapshotRevision = value.revision
        }
        if (value.commit.isNotEmpty()) {
            controller.acknowledgeEditorWrite(value, accepted)
        }
        // A commit sets writeRejected from its acceptance; a preedit-only snapshot clears it; an
        // empty snapshot leaves it.
        if (value.commit.isNotEmpty()) writeRejected = !accepted
        else if (value.preedit.isNotEmpty()) writeRejected = false
        // When the engine asks for an acknowledgement, the acknowledged state replaces the
        // snapshot only if it is not older than the one held now.
        if (value.commit.isNotEmpty() && value.continuationAckRevision != 0L) {
            controller.acknowledgeCommit(value, accepted) { acknowledged, ackError ->
                if (!active || generation != value.generation) return@acknowledgeCommit
                if (ackError in setOf(
                        "STALE_REVISION",
                        "STALE_EDITOR",
                        "NO_SESSION",
                    )
                ) return@acknowledgeCommit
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
     * Example: applied 7, previous revision 7, new revision 8 with the same preedit and no commit
     * gives applied 8; any other change leaves the applied revision behind, so the stability
     * checks later fail.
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

    /**
     * Hides continuations locally only; the engine is not told.
     */
    private fun clearVisibleContinuations() {
        snapshot = snapshot?.copy(continuations = emptyList())
        keyboard?.clearContinuations()
    }

    /**
     * Also drops the pending acknowledgement revision and asks the engine to invalidate
     * continuations; the engine's state is adopted only if it is not older than the current
     * snapshot.
     */
    private fun cancelContinuations() {
        if (!active || plainInput || password || numeric) return
        clearVisibleContinuations()
        snapshot = snapshot?.copy(continuationAckRevision = 0)
        val invalidatedGeneration = generation
        controller.invalidateContinuation(invalidatedGeneration) { voided, error ->
            if (!active || generation != invalidatedGeneration) return@invalidateContinuation
            if (error == null && voided != null && (snapshot?.revision ?: -1) <= voided.revision) {
                adoptSnapshotState(voided)
                refreshView()
            }
        }
    }

    /**
     * Commits text directly; a rejection sets writeRejected and shows the rejected-input status.
     */
    private fun commitLiteral(text: String) {
        cancelContinuations()
        val requestGeneration = generation
        writeRejected = !editorWrites.commitLiteral(
            requestGeneration,
            text,
            ::getCurrentInputConnection,
        ) { active && generation == requestGeneration }
        if (writeRejected) keyboard?.showStatus("当前输入框未接受文字，请重新输入")
    }

    /**
     * Stricter than the trace gate: it also needs the controls package as this service, a
     * multi-line text field and the no-personalized-learning flag.
     */
    private fun syntheticRotationDiagnostics(): Boolean {
        val info = currentInputEditorInfo ?: return false
        return (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
            packageName == "dev.octopus.controls" &&
            info.packageName == packageName &&
            info.privateImeOptions == "dev.octopus.synthetic.rotation" &&
            info.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE) &&
            info.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0
    }

    /**
     * Pushes the current state into the view; statuses take precedence in this order: hidden
     * restore failure, configuration failure, password or English (empty), engine error, waiting
     * for the engine, then the snapshot itself.
     */
    private fun refreshView() {
        val view = keyboard ?: return
        refreshLookupEntry()
        view.setDebugButtonDispatchEnabled(syntheticRotationDiagnostics())
        view.setEditingAllowed(!password && !plainInput)
        view.updateEditingSelection(selectionStart, selectionEnd, generation)
        view.setPanelsAllowed(!plainInput && !password && !numeric)
        view.setEnglish(english)
        view.setEditorLayout(editorLayout)
        if (hiddenResumeFailureGeneration == generation) {
            view.showStatus("未恢复先前组合，可继续输入")
        } else if (configurationFailureGeneration == generation) {
            view.showStatus("旋转前输入未能恢复，请重新输入")
        } else if (password) {
            view.update("", emptyList())
        } else if (english) {
            view.update("", emptyList())
        } else if (engineError != null) {
            view.showStatus("拼音暂不可用，可切换英文输入")
        } else {
            val currentSnapshot = snapshot
            if (currentSnapshot == null) {
                view.showStatus("正在准备拼音…")
            } else {
                // Raw literal and separator options are offered only with an active, non-plain,
                // non-numeric session.
                val navigationAllowed = active && !plainInput && !numeric
                view.update(
                    currentSnapshot.preedit,
                    currentSnapshot.candidates,
                    currentSnapshot.page,
                    currentSnapshot.lastPage,
                    currentSnapshot.syllableOptions,
                    currentSnapshot.fixedSyllables,
                    currentSnapshot.revision,
                    currentSnapshot.generation,
                    currentSnapshot.syllableTargetDigits,
                    if (navigationAllowed) currentSnapshot.rawLiteral else null,
                    active && !plainInput && !numeric && currentSnapshot.canInsertSeparator
                )
            }
        }
        val currentSnapshot = snapshot
        // Continuations show only in pinyin mode when the engine reports them enabled and
        // available; otherwise an empty list is sent.
        view.updateContinuations(
            if (active && !english && !plainInput && !password && !numeric && currentSnapshot?.continuationEnabled == true &&
                currentSnapshot.continuationAvailable
            ) currentSnapshot.continuations else emptyList(),
            currentSnapshot?.generation ?: 0L,
            currentSnapshot?.revision ?: 0L
        )
        // While composing in pinyin the action key shows a confirm label; otherwise the editor's
        // action label.
        view.setActionLabel(if (currentSnapshot?.preedit?.isNotEmpty() == true && !english) "确认" else actionLabel())
        // These warnings come last, so they replace any status set above.
        if (writeRejected) view.showStatus("当前输入框未接受文字，请重新输入")
        if (lookupInsertUnconfirmed) view.showStatus("未确认插入结果，请检查输入框后再操作")
    }

    /**
     * Identity checks on the editor info and connection objects plus the same serial and policy;
     * an equal but new object counts as a different editor.
     */
    internal fun lookupEditorSame(target: ExtensionTarget): Boolean =
        currentInputEditorInfo === target.info &&
            currentInputConnection === target.connection &&
            inputBindingSerial == target.serial &&
            editorPolicy(currentInputEditorInfo) == target.policy

    /**
     * Extensions may open only with an active pinyin-capable session, no lookup, no preedit, a
     * snapshot the engine still regards as current, and a writer ready to hand off.
     */
    private fun refreshLookupEntry() {
        val currentSnapshot = snapshot
        keyboard?.setExtensionsReady(
            active && lookup == null && !password && !plainInput && !numeric &&
                currentSnapshot != null && currentSnapshot.preedit.isEmpty() &&
                controller.isCurrentInput(currentSnapshot) &&
                editorWrites.readyForHandoff(generation, currentInputConnection)
        )
    }

    private fun lookupTargetCurrent(target: ExtensionTarget): Boolean =
        lookupEditorSame(target) &&
            selectionStart == target.start && selectionEnd == target.end &&
            boundInputOpen &&
            extensionPermissionCurrent(target)

    internal fun lookupTargetConfirmed(target: ExtensionTarget): Boolean =
        lookupEditorSame(target) &&
            selectionStart == target.start && selectionEnd == target.end &&
            boundInputOpen &&
            extensionPermissionConfirmed(target)

    /**
     * Replaces the host's content; closeLookup also uses it to put the keyboard back.
     */
    private fun showLookupView(view: View, heightPx: Int = FrameLayout.LayoutParams.WRAP_CONTENT) {
        inputHost?.let { host ->
            host.removeAllViews()
            host.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx))
        }
    }

    /**
     * Opens an extension page in place of the keyboard for the current selection; the engine
     * session is ended first and restored when the lookup closes with restore.
     */
    override fun onExtension(id: String) {
        // Settings are re-read first so a just-disabled extension does not open.
        refreshExtensionSettings()
        if (!extensionSettingsReadable || !extensionSettings.enabled(id)) return
        val registry = extensionRegistry ?: return
        // Only an id that matches exactly one descriptor opens.
        val descriptor = registry.descriptors.singleOrNull { it.id == id } ?: return
        if (registry.loadFailed(id)) return
        val factory = registry.factory(descriptor)
        if (!extensionAvailable(factory)) { keyboard?.showStatus("请升级此扩展后重试"); return }
        val info = currentInputEditorInfo ?: return
        val connection = currentInputConnection ?: return
        val snapshot = snapshot ?: return
        // Any composition, lookup or configuration handoff in progress blocks opening with a
        // status.
        if (!active || password || numeric || plainInput || lookup != null
                || pendingConfigurationResume != null || configurationResume != null
                || snapshot.preedit.isNotEmpty()) {
            keyboard?.showStatus("请先完成当前输入，再打开查询")
            return
        }
        if (!controller.isCurrentInput(snapshot)
                || !editorWrites.readyForHandoff(generation, connection)) {
            keyboard?.showStatus("请先完成当前输入，再打开查询")
            return
        }
        // With the sample broker no account is captured; a backend captures an account lease and
        // its epoch; other account-needing extensions take the current account epoch.
        val mockBroker = lookupMock && factory.needsBroker
        val accountLease = if (factory.backend == null || mockBroker) null else AccountAccess.capture(this)
        val accountEpoch = if (factory.backend != null) accountLease?.epoch
        else if (factory.needsAccount && !mockBroker) AccountAccess.epoch(this) else null
        // No account: a status is shown and the app's login screen is launched outside any task.
        if (factory.needsAccount && !mockBroker && accountEpoch == null) {
            keyboard?.showStatus("请在 App 中登录后使用")
            val app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            // Prefer the app-declared login activity; otherwise fall back to the launcher intent.
            val loginClass = app.metaData?.getString("dev.octopus.ime.LOGIN_ACTIVITY")
            val loginIntent = if (loginClass != null) {
                // A meta-data class name starting with a dot is appended to packageName; any other
                // value is used as the full class name.
                Intent().setComponent(ComponentName(
                    packageName, if (loginClass.startsWith(".")) packageName + loginClass else loginClass))
            } else packageManager.getLaunchIntentForPackage(packageName)
            if (loginIntent != null) {
                runCatching { startActivity(loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            return
        }
        // The lease's credential scheme must match the backend's scheme.
        if (accountLease != null && factory.backend?.scheme != accountLease.credential.scheme) {
            keyboard?.showStatus("当前账号不支持此功能"); return
        }
        val extensionEpoch = extensionSettings.epoch(id)
        val inputBindingSerial = inputBindingSerial
        val start = selectionStart; val end = selectionEnd
        val englishMode = english
        val editorPolicy = editorPolicy(info)
        // The target captures the editor, connection, serial, selection, language, policy and both
        // epochs that the later checks compare against.
        val target = ExtensionTarget(
            id, extensionEpoch, info, connection, inputBindingSerial,
            start, end, englishMode, editorPolicy, accountEpoch)
        // Everything tied to the session ends before the lookup is published.
        discardConfigurationResume(); discardHiddenComposition(); stopHeldDeletes(); cancelEditingRequest()
        active = false
        editorWrites.end(); controller.end(generation)
        this.snapshot = null; appliedSnapshotRevision = null
        phraseRequest += 1; loadedPhrases = null; lookup = target
        // The page context uses the application context with the service's current configuration
        // and a light Material theme.
        val pageBaseContext = applicationContext.createConfigurationContext(resources.configuration)
        val pageContext = ContextThemeWrapper(pageBaseContext, android.R.style.Theme_Material_Light_NoActionBar)
        // Each platform callback re-checks that this target is still the open lookup and still
        // current, so a stale page cannot act on another editor.
        val platform = object : ExtensionPlatform {
            override fun targetCurrent() = lookupTargetCurrent(target)
            override fun show(view: View, height: Int) {
                if (lookup !== target || !lookupTargetCurrent(target)) return
                showLookupView(view, height)
            }
            override fun close(restoreEditor: Boolean) {
                if (lookup === target) closeLookup(restoreEditor)
            }
            // Restored commits are allowed only after the lookup closed with restore, making a
            // session active again, and with the permission reconfirmed from storage.
            override fun commitRestored(text: String): Boolean {
                if (active && lookupTargetConfirmed(target)) {
                    val commitGeneration = generation
                    val accepted = editorWrites.commitLiteral(commitGeneration, text,
                        CommitRestoredConnection(this@OctopusInputMethodService),
                        { generation == commitGeneration && lookupTargetConfirmed(target) })
                    // A rejected write leaves a warning until the next key, literal or
                    // startEditor.
                    lookupInsertUnconfirmed = !accepted
                    return accepted
                }
                return false
            }

            // The lookup closes without restore before the app is launched.
            override fun confirmIdentity() {
                if (lookup !== target || !lookupTargetCurrent(target)) return
                val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return
                closeLookup(false)
                startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            override fun showStatus(message: String) {
                if ((lookup == null || lookup === target) && lookupTargetCurrent(target)) {
                    keyboard?.showStatus(message)
                }
            }
            override fun imageTransfer(current: () -> Boolean) =
                ImageTransferBridge(this@OctopusInputMethodService, current, target)
        }
        try {
            // The argument is ignored; the sample transport, a direct backend transport with a
            // live-target check, or a no-op transport is chosen.
            val transportFactory: (() -> Unit) -> LookupTransport = { _ ->
                if (lookupMock && factory.needsBroker) SampleBackendTransport(this@OctopusInputMethodService)
                else if (factory.backend != null && accountLease != null) DirectBackendTransport(
                    this@OctopusInputMethodService, factory.backend!!,
                    factory.actions, factory.insertAction, factory.insertMapping?.idParam, accountLease,
                    { lookup === target && lookupTargetCurrent(target) },
                    ExtensionSessionExpired(this@OctopusInputMethodService, target),
                    snapshots = requireNotNull(factory.resultContract))
                else NoOpLookupTransport()
            }
            // Cap the panel at 500dp or 65% of the screen height.
            val density = resources.displayMetrics.density
            // Example: density 3 and a screen height of 2400 px give min(1500, 1560) = 1500 px.
            val height = minOf((500 * density).toInt(),
                (resources.displayMetrics.heightPixels * 0.65f).toInt())
            target.runtime = ExtensionRuntime(
                pageContext, controller, settings, platform,
                transportFactory, factory, height, lookupMock && factory.needsBroker)
            target.runtime?.open()
            // If the editor changed while the runtime opened, the lookup closes with restore.
            if (lookup === target && !lookupTargetCurrent(target)) closeLookup(true)
        } catch (error: Exception) {
            // Any failure while opening closes the lookup with restore.
            if (lookup === target) closeLookup(true)
        }
    }

    /**
     * Closes the open lookup: the runtime is closed, the keyboard is put back if nothing else
     * changed during the close, and with restore a fresh session starts at the current selection.
     */
    internal fun closeLookup(restore: Boolean, reason: InvalidateReason = InvalidateReason.CLOSED) {
        val target = lookup ?: return
        // The state is captured before the runtime closes, so changes made during the close can be
        // detected.
        val sameEditor = lookupEditorSame(target)
        val capturedBindingSerial = inputBindingSerial
        val capturedGeneration = generation; val capturedEditorInfo = currentInputEditorInfo
        val capturedConnection = currentInputConnection
        if (syntheticLookup()) lookupTestTrace.put("closeStart", target.start)
            .put("closeSelection", selectionStart).put("closeGeneration", generation)
            .put("closeRestore", restore)
        // Lookup is cleared before the runtime closes, so a close() call from the platform during
        // runtime teardown fails its lookup === target check and does not re-enter.
        lookup = null
        // Exceptions from the runtime are swallowed so the keyboard can still return.
        try {
            target.runtime?.close(reason)
        } catch (error: Exception) {
        }
        // True only if no lookup reopened and the serial, generation, editor and connection are
        // all still the ones captured.
        fun stillClosingTarget() = lookup == null && inputBindingSerial == capturedBindingSerial &&
            generation == capturedGeneration && currentInputEditorInfo === capturedEditorInfo &&
            currentInputConnection === capturedConnection
        if (!stillClosingTarget()) return
        keyboard?.let { showLookupView(it) }
        // A restore needs the view shown; the language is kept only for the same editor.
        if (!restore || !isInputViewShown || !stillClosingTarget()) return
        startEditor(currentInputEditorInfo,
            if (sameEditor) target.english else null, selectionStart to selectionEnd)
        if (syntheticLookup()) lookupTestTrace.put("restoredGeneration", generation)
    }

    /**
     * No editor, or the no-enter-action flag, gives the newline label; otherwise the editor's own
     * label or one matching its action.
     */
    private fun actionLabel(): String {
        val editorInfo = currentInputEditorInfo
        if (editorInfo == null || editorInfo.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) return "换行"
        return editorInfo.actionLabel?.toString() ?: when (editorInfo.imeOptions and EditorInfo.IME_MASK_ACTION) {
            EditorInfo.IME_ACTION_GO -> "前往"; EditorInfo.IME_ACTION_SEARCH -> "搜索"
            EditorInfo.IME_ACTION_SEND -> "发送"; EditorInfo.IME_ACTION_NEXT -> "下一项"
            EditorInfo.IME_ACTION_DONE -> "完成"; EditorInfo.IME_ACTION_PREVIOUS -> "上一项"
            else -> "换行"
        }
    }

    /**
     * While a resume is pending, input is refused with a waiting status and the blocked call is
     * counted in the trace.
     */
    private fun awaitingConfigurationInput(): Boolean {
        if (pendingConfigurationResume == null) return false
        configurationTrace.put("blockedInputHandlers", configurationTrace.optInt("blockedInputHandlers") + 1)
        keyboard?.showStatus("正在恢复输入，请稍候"); return true
    }

    /**
     * Routes a key: plain fields get key events, English, password and numeric commit directly,
     * and pinyin letters go to the engine with a literal fallback when the engine does not handle
     * them.
     */
    override fun onKey(text: String) {
        // Debuggable builds record key handler timing while a configuration trace is running.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 && configurationTrace.has("startedUptime")) {
            // At most 32 key entries are logged per trace.
            configurationTrace.optJSONArray("keyHandlers").let {
                val log = it ?: JSONArray().also { empty ->
                    configurationTrace.put("keyHandlers", empty)
                }
                if (log.length() < 32) {
                    val entry =
                        JSONObject().put("uptime", SystemClock.uptimeMillis())
                            .put("pending", pendingConfigurationResume != null)
                            .put("generation", generation)
                    if (syntheticRotationDiagnostics()) {
                        keyboard?.debugButtonDispatch?.let { dispatch ->
                            entry.put("buttonUptime", dispatch.uptime)
                            entry.put("buttonOrientation", dispatch.orientation)
                            entry.put("buttonBounds", dispatch.bounds)
                        }
                    }
                    log.put(entry)
                }
            }
        }
        if (awaitingConfigurationInput()) return
        clearVisibleContinuations()
        cancelEditingRequest()
        if (!active) return
        lookupInsertUnconfirmed = false
        // The first key in a failed-restore generation clears both failure statuses.
        configurationFailureGeneration
            ?.takeIf { it == generation }
            ?.let {
                configurationFailureGeneration = null
                hiddenResumeFailureGeneration = null
                refreshView()
            }
        if (plainInput) {
            sendPlainText(text)
            return
        }
        if (english || password || numeric) {
            commitLiteral(text)
            return
        }
        // Only single a to z letters, the apostrophe, and 2 to 9 in the nine layout go to the
        // engine; anything else is a literal.
        if (text.length == 1 && (text[0] in 'a'..'z' || text[0] == '\'' || settings.layout == "nine" && text[0] in '2'..'9')) {
            val requested = generation
            controller.key(requested, text[0].code) { event, error ->
                receive(event, error)
                // An unhandled key that leaves no preedit is committed as typed.
                if (
                    active &&
                    event != null &&
                    event.generation == generation &&
                    !event.handled &&
                    event.preedit.isEmpty()
                ) {
                    commitLiteral(text)
                }
            }
        } else {
            onLiteral(text)
        }
    }

    /**
     * Commits a literal; in pinyin mode the composition is committed first and the literal follows
     * only after a reply without error and with no preedit left, otherwise it is dropped.
     */
    override fun onLiteral(text: String) {
        if (awaitingConfigurationInput()) return
        cancelEditingRequest()
        cancelContinuations()
        if (!active) return
        lookupInsertUnconfirmed = false
        if (plainInput) {
            sendPlainText(text)
            return
        }
        if (english || password || numeric) {
            commitLiteral(text)
            return
        }
        val requested = generation
        controller.commitComposition(requested) { event, error ->
            receive(event, error)
            if (active && generation == requested && error == null && event?.preedit.isNullOrEmpty()) {
                commitLiteral(text)
            }
        }
    }

    /**
     * Inserts a pinyin separator for the exact generation and revision the view showed, in the
     * qwerty layout with a separator-capable composition; one request per generation at a time.
     */
    override fun onPinyinSeparator(generation: Long, revision: Long) {
        if (awaitingConfigurationInput()) return
        val view = keyboard ?: return
        val current = snapshot ?: return
        if (
            !active ||
            english ||
            plainInput ||
            password ||
            numeric ||
            engineError != null ||
            settings.layout != "qwerty" ||
            generation != this.generation ||
            current.generation != generation ||
            current.revision != revision ||
            current.preedit.isEmpty() ||
            !current.canInsertSeparator ||
            separatorPending?.first == generation ||
            !view.isCurrentSeparatorRequest(generation, revision)
        ) {
            return
        }
        val ticket = generation to revision
        separatorPending = ticket

        cancelEditingRequest()
        clearVisibleContinuations()
        // The view is told to cancel unless the engine handled it and the reply is still the
        // current snapshot for the same keyboard.
        controller.insertPinyinSeparator(generation, revision) { event, error ->
            if (separatorPending == ticket) separatorPending = null
            receive(event, error)
            if (
                error != null ||
                event == null ||
                !event.handled ||
                !active ||
                this.generation != generation ||
                snapshot?.revision != event.revision ||
                keyboard !== view
            ) {
                view.cancelPinyinSeparator(generation, revision)
                return@insertPinyinSeparator
            }
            view.finishPinyinSeparator(generation, revision, event.revision)
        }
    }

    /**
     * Commits the raw letters of the composition for the exact revision shown, in the qwerty
     * layout, with one request per generation at a time.
     */
    override fun onRawLiteral(generation: Long, revision: Long) {
        if (awaitingConfigurationInput()) return
        val current = snapshot ?: return
        if (
            !active ||
            english ||
            plainInput ||
            password ||
            numeric ||
            settings.layout != "qwerty" ||
            generation != this.generation ||
            current.generation != generation ||
            current.revision != revision ||
            current.preedit.isEmpty() ||
            current.rawLiteral.isNullOrEmpty() ||
            rawLiteralPending?.first == generation
        ) {
            return
        }
        cancelEditingRequest()
        clearVisibleContinuations()
        val ticket = generation to revision
        rawLiteralPending = ticket
        controller.commitRawLiteral(generation, revision) { event, error ->
            if (rawLiteralPending == ticket) rawLiteralPending = null
            receive(event, error)
        }
    }

    /**
     * Clears the composition in the engine; the editor's composing text is emptied first when the
     * old snapshot still shows a preedit, then the reply is applied.
     */
    override fun onClear() {
        if (awaitingConfigurationInput()) return
        clearVisibleContinuations()
        cancelEditingRequest()
        if (!active || english || password || numeric) return
        val requested = generation
        controller.clear(requested) { event, error ->
            if (active && generation == requested && error == null && !snapshot?.preedit.isNullOrEmpty()) {
                currentInputConnection?.setComposingText("", 1)
            }
            receive(event, error)
        }
    }

    /**
     * Space goes to the engine in pinyin mode; only an unhandled space that leaves no preedit and
     * no commit is typed as a literal space.
     */
    override fun onSpace() {
        if (awaitingConfigurationInput()) return
        clearVisibleContinuations()
        cancelEditingRequest()
        if (!active) return
        if (plainInput) {
            sendPlainText(" ")
            return
        }
        if (english || password || numeric) {
            commitLiteral(" ")
            return
        }
        val requested = generation
        controller.key(requested, ' '.code) { event, error ->
            receive(event, error)
            if (
                active &&
                generation == requested &&
                error == null &&
                event != null &&
                !event.handled &&
                event.preedit.isEmpty() &&
                event.commit.isEmpty()
            ) {
                commitLiteral(" ")
            }
        }
    }

    override fun onDelete() = delete(null)

    /**
     * Cancels held-delete repeats in the gate and in the view.
     */
    private fun stopHeldDeletes() {
        deleteRepeats.cancel()
        keyboard?.cancelHeldDeleteGesture()
    }

    /**
     * Returns a gesture only while a session is active and no resume is pending; null means the
     * view runs no repeat.
     */
    override fun onHeldDeleteStart(): Any? =
        if (active && !awaitingConfigurationInput()) deleteRepeats.begin() else null

    override fun onHeldDelete(gesture: Any?) {
        if (!active) return
        val current = gesture as? DeleteRepeatGate.Gesture ?: return
        // No ticket is returned while a previous repeat is still in flight, so the repeat is
        // skipped.
        val ticket = deleteRepeats.acquire(current) ?: return
        delete(ticket)
    }

    override fun onHeldDeleteStop(gesture: Any?) {
        (gesture as? DeleteRepeatGate.Gesture)?.let(deleteRepeats::end)
    }

    /**
     * Deletes one step; a held repeat passes a ticket that is completed on every path, either here
     * or by the background task it schedules.
     */
    private fun delete(repeatTicket: DeleteRepeatGate.Ticket?) {
        if (awaitingConfigurationInput() || !active) {
            repeatTicket?.let(deleteRepeats::complete)
            return
        }
        clearVisibleContinuations()
        cancelEditingRequest(cancelDeleteRepeat = repeatTicket == null)

        if (plainInput) {
            try {
                // A single tap sends one delete key pair; a repeat sends its pair only while this
                // session still owns the connection.
                if (repeatTicket == null) {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
                } else {
                    val expectedGeneration = generation
                    val connection = currentInputConnection
                    if (connection != null) {
                        // Each repeated key pair is sent only while this editor session still owns the connection.
                        deleteRepeats.sendKeyPair(
                            repeatTicket,
                            {
                                active &&
                                    generation == expectedGeneration &&
                                    currentInputConnection === connection &&
                                    editorWrites.owns(expectedGeneration, connection)
                            },
                            {
                                connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                            },
                            {
                                connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
                            },
                        )
                    }
                }
            } catch (_: RuntimeException) {
                // A failing editor ends this delete without further action.
            } finally {
                repeatTicket?.let(deleteRepeats::complete)
            }
            return
        }
        // Modes without an engine session delete straight from the editor.
        if (english || password || numeric) {
            // A tap deletes at once; a repeat reads the editor in the background and completes the
            // ticket here only if nothing was scheduled.
            if (repeatTicket == null) {
                deleteFromEditor()
            } else if (!deleteHeldFromEditor(repeatTicket)) {
                deleteRepeats.complete(repeatTicket)
            }
            return
        }

        val requested = generation
        val completion = { event: EngineSnapshot?, error: String? ->
            val edited = try {
                // The engine reply is applied first; only a key the engine did not handle deletes
                // from the editor.
                receive(event, error)
                if (
                    active &&
                    generation == requested &&
                    error == null &&
                    event != null &&
                    !event.handled
                ) {
                    if (repeatTicket == null) {
                        deleteFromEditor()
                        false
                    } else if (deleteRepeats.current(repeatTicket)) {
                        // True only when a background read was scheduled, which then completes the
                        // ticket itself.
                        deleteHeldFromEditor(repeatTicket)
                    } else {
                        false
                    }
                } else {
                    false
                }
            } catch (e: Throwable) {
                // The ticket is completed before the exception propagates so the gate is not left
                // waiting.
                repeatTicket?.let(deleteRepeats::complete)
                throw e
            }
            if (!edited) repeatTicket?.let(deleteRepeats::complete)
        }
        // A tap sends the engine a delete key code; a repeat uses heldDelete with a claim on the
        // ticket.
        if (repeatTicket == null) controller.key(requested, 0xff08, completion)
        else controller.heldDelete(requested, { deleteRepeats.claim(repeatTicket) }, completion)
    }

    companion object {
        // A held delete may only act while the editor, selection and snapshot are still the ones it started from.
        internal fun deleteHeldFromEditorAllowed(
            service: OctopusInputMethodService,
            ticket: DeleteRepeatGate.Ticket,
            generation: Long,
            connection: InputConnection,
            selection: Pair<Int, Int>,
            revision: Long?
        ): Boolean {
            // Every condition must still hold; a change of generation, connection, ownership,
            // selection or snapshot revision stops the held delete.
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
        internal fun deleteHeldFromEditorInBackground(
            service: OctopusInputMethodService,
            ticket: DeleteRepeatGate.Ticket,
            generation: Long,
            connection: InputConnection,
            selection: Pair<Int, Int>,
            revision: Long?,
            password: Boolean
        ) {
            // Any exception while reading gives a null plan, and the ticket is then completed
            // without editing.
            val plan = runCatching {
                service.deleteRepeats.prepare(
                    ticket,
                    {
                        !connection.getSelectedText(0).isNullOrEmpty()
                    },
                    {
                        // Password fields give no count, so the code-point path is used later.
                        if (password) {
                            null
                        } else {
                            val before = connection.getTextBeforeCursor(2048, 0)?.toString()
                            if (before == null) {
                                null
                            } else if (before.isEmpty()) {
                                // Empty text before the cursor gives 0, meaning there is nothing
                                // to delete.
                                0
                            } else {
                                // The last user-perceived character is measured in UTF-16 units:
                                // "ab" plus a two-unit emoji has length 4, preceding(4) is 2, so 2
                                // units are deleted.
                                val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
                                iterator.setText(before)
                                val start = iterator.preceding(before.length)
                                if (start >= 0) before.length - start else null
                            }
                        }
                    }
                )
            }.getOrNull()
            service.main.post {
                if (plan != null) {
                    try {
                        // The editor may have changed while reading, so the plan is applied only
                        // if the delete is still allowed.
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
                            // A selection plan deletes the selection by committing empty text
                            // through a connection that re-checks permission.
                            if (plan == DeleteRepeatGate.Plan.Selection) {
                                service.writeRejected = !service.editorWrites.commitLiteral(
                                    generation,
                                    "",
                                    DeleteHeldAllowedConnection(connection, service, generation, ticket, selection, revision),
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
                                if (codeUnits == 0) {
                                    Unit
                                } else {
                                    // Deletes the measured character first; if that fails, and the
                                    // delete is still allowed, one code point is tried, and as a
                                    // last step a delete key pair.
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
                                    // A no-longer-allowed delete also counts as handled, so no
                                    // fallback runs after the editor changed.
                                    val handled =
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
                                    if (
                                        !handled &&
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
                        // The ticket is always completed once the posted work runs.
                        service.deleteRepeats.complete(ticket)
                    }
                } else {
                    service.deleteRepeats.complete(ticket)
                }
            }
        }
    }

    /**
     * Captures the session state on the main thread and schedules the editor read; true means the
     * background task will complete the ticket.
     */
    private fun deleteHeldFromEditor(ticket: DeleteRepeatGate.Ticket): Boolean {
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
            return false
        }
        return try {
            deleteReads.execute {
                deleteHeldFromEditorInBackground(
                    this,
                    ticket,
                    generation,
                    connection,
                    selection,
                    revision,
                    password
                )
            }
            true
        } catch (_: RejectedExecutionException) {
            false
        }
    }

    /**
     * Deletes synchronously: a selection is replaced by empty text, otherwise the last character
     * before the cursor, then one code point, then a delete key pair.
     */
    private fun deleteFromEditor() {
        cancelContinuations()
        val connection = currentInputConnection ?: return
        val selected = connection.getSelectedText(0)
        if (!selected.isNullOrEmpty()) {
            commitLiteral("")
            return
        }
        // Password fields skip reading the text and go straight to the code-point delete.
        if (!password) {
            val before = connection.getTextBeforeCursor(2048, 0)?.toString()
            if (!before.isNullOrEmpty()) {
                val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
                iterator.setText(before)
                val start = iterator.preceding(before.length)
                if (start >= 0 && connection.deleteSurroundingText(before.length - start, 0)) return
            } else if (before != null) {
                return
            }
        }
        if (connection.deleteSurroundingTextInCodePoints(1, 0)) return
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
    }

    /**
     * Selects a continuation only for the exact generation and revision shown, with continuations
     * enabled, no preedit, and the index present.
     */
    override fun onContinuation(index: Int, generation: Long, revision: Long) {
        if (awaitingConfigurationInput()) return
        val current = snapshot ?: return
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
        clearVisibleContinuations()
        controller.selectContinuation(generation, revision, index, ::receive)
    }

    /**
     * Dismissing with disable turns the preference off; without it only the current continuations
     * are invalidated.
     */
    override fun onDismissContinuation(generation: Long, revision: Long, disable: Boolean) {
        if (awaitingConfigurationInput()) return
        if (!active || generation != this.generation || snapshot?.revision != revision) return
        if (disable) changeContinuation(false) else cancelContinuations()
    }

    /**
     * Changes the continuation preference through the engine; the busy flag clears only when the
     * reply arrives for the same active generation, otherwise startEditor resets it.
     */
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

    /**
     * Selects a candidate only for the exact generation and revision shown; the trace compares the
     * commit with the text displayed at that index.
     */
    override fun onCandidate(index: Int, generation: Long, revision: Long) {
        if (awaitingConfigurationInput()) return
        cancelEditingRequest()
        val current = snapshot ?: return
        if (active && !english && !password && !numeric && generation == this.generation && revision == current.revision) {
            if (syntheticLookup()) {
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

    /**
     * Asks the engine to forget a learned candidate for the exact revision shown; a stale request
     * asks the user to long-press again.
     */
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
            Toast.makeText(this, "候选已更新，请重新长按", Toast.LENGTH_SHORT).show()
            return
        }
        controller.forget(generation, revision, index) { value, error ->
            receive(value, error)
            // Handled means the learned priority was removed; any error or unhandled reply shows
            // the retry message.
            val message = when {
                error != null -> "操作未完成，请重新长按候选重试"
                value?.handled == true -> "已取消学习优先级，基础词库中仍可能出现此词"
                else -> "操作未完成，请重新长按候选重试"
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Syllable pinning applies only to the nine layout in pinyin mode; the engine checks the
     * revision.
     */
    override fun onSyllable(index: Int, generation: Long, revision: Long) {
        if (awaitingConfigurationInput()) return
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

    /**
     * Loads a page of candidates for the expanded window; viewEpoch lets the view match the reply,
     * and stale or failed requests fail that epoch.
     */
    override fun onCandidateWindow(offset: Int, generation: Long, revision: Long, viewEpoch: Long) {
        if (awaitingConfigurationInput()) return
        val view = keyboard ?: return
        if (!active || english || password || numeric || plainInput || generation != this.generation || snapshot?.revision != revision) {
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
     * Cancelling is always forwarded, whatever the session state.
     */
    override fun onCandidateWindowClosed(generation: Long) { controller.cancelCandidateWindow(generation) }

    /**
     * Selects or forgets a candidate from the expanded window for the exact generation and
     * revision shown; an error fails that window if it is still showing.
     */
    override fun onWindowCandidate(value: CandidateWindow, index: Int, forget: Boolean) {
        if (awaitingConfigurationInput()) return
        val keyboard = this.keyboard ?: return
        if (!active || english || password || numeric || plainInput || generation != value.generation) return
        val state = snapshot ?: return
        if (state.revision != value.revision || !keyboard.isCurrentCandidateWindow(value)) return
        cancelEditingRequest()
        val onResult: (EngineSnapshot?, String?) -> Unit = { result, error ->
            if (active && generation == value.generation) {
                if (error == null) {
                    receive(result, null)
                    if (forget) {
                        val text = if (result != null && result.handled) {
                            "已取消学习优先级，基础词库中仍可能出现此词"
                        } else {
                            "操作未完成，请重新长按候选重试"
                        }
                        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
                    }
                } else if (this.keyboard == keyboard && keyboard.isCurrentCandidateWindow(value)) {
                    keyboard.failCandidateWindow(window = value)
                    Toast.makeText(this, "候选已更新，请重新展开后选择",
                        Toast.LENGTH_SHORT).show()
                }
            }
        }
        if (forget) controller.forgetWindowCandidate(value, index, onResult)
        else controller.selectWindowCandidate(value, index, onResult)
    }

    /**
     * Paging is sent only when candidates exist, with the current generation.
     */
    override fun onPage(direction: Int) {
        if (awaitingConfigurationInput()) return
        if (!active || english || password || numeric) return
        if (snapshot?.candidates.isNullOrEmpty()) return
        // X11 keysyms Page_Up / Page_Down
        controller.key(generation, if (direction < 0) 0xFF55 else 0xFF56, ::receive)
    }

    /**
     * Enter in plain fields is a key event, in direct modes an editor action, and in pinyin mode
     * the engine may confirm the composition first.
     */
    override fun onAction() {
        if (awaitingConfigurationInput()) return
        clearVisibleContinuations()
        cancelEditingRequest()
        if (!active) return
        if (plainInput) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER)
            return
        }
        if (english || password || numeric) {
            performEditorAction()
            return
        }
        val requested = generation
        controller.confirmOrAction(requested) { result, error ->
            receive(result, error)
            // Only an unhandled action that committed nothing reaches the editor.
            if (active && generation == requested && error == null &&
                result != null && !result.handled && result.commit.isEmpty()
            ) {
                performEditorAction()
            }
        }
    }

    /**
     * Order of cases: the no-enter flag commits a newline; a custom label with an action id runs
     * that id; no action commits a newline; otherwise the action runs, e.g. a search field
     * performs its search.
     */
    private fun performEditorAction() {
        cancelContinuations()
        val info = currentInputEditorInfo ?: return
        val action = info.imeOptions and EditorInfo.IME_MASK_ACTION
        if ((info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            commitLiteral("\n")
        } else if (info.actionLabel != null && info.actionId != 0) {
            currentInputConnection?.performEditorAction(info.actionId)
        } else if (action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED) {
            commitLiteral("\n")
        } else {
            currentInputConnection?.performEditorAction(action)
        }
    }

    /**
     * Switching to English with a composition commits it first and switches only once the preedit
     * is empty; other switches flip the mode and keep the engine session.
     */
    override fun onLanguage() {
        if (awaitingConfigurationInput()) return
        cancelEditingRequest()
        if (!active || password || numeric) return
        if (plainInput) {
            Toast.makeText(this, "当前输入框仅接收直接按键", Toast.LENGTH_SHORT).show()
            return
        }
        cancelContinuations()
        if (!english && !snapshot?.preedit.isNullOrEmpty()) {
            val requested = generation
            controller.commitComposition(requested) { result, error ->
                receive(result, error)
                if (active && generation == requested && error == null &&
                    result?.preedit.isNullOrEmpty()) {
                    english = true
                    refreshView()
                }
            }
            return
        }
        english = !english
        refreshView()
    }

    /**
     * Chars that the virtual key map cannot turn into events make getEvents return null, and the
     * text is committed instead.
     */
    private fun sendPlainText(text: String) {
        val connection = currentInputConnection ?: return
        val events = runCatching {
            KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())
        }.getOrNull()
        if (events == null) commitLiteral(text)
        else events.forEach(connection::sendKeyEvent)
    }

    /**
     * Builds the settings menu; the item id decides the action, with key heights encoded as 100
     * plus the height in dp.
     */
    override fun onSettings() {
        if (awaitingConfigurationInput()) return
        val keyboard = this.keyboard ?: return
        val context: Context = this
        val menu = PopupMenu(context, keyboard)
        val themes = listOf("system", "light", "dark")
        listOf("跟随系统", "浅色外观", "深色外观").forEachIndexed { index, title ->
            menu.menu.add(1, index, index, title).apply {
                isCheckable = true
                isChecked = settings.theme == themes[index]
            }
        }
        menu.menu.setGroupCheckable(1, true, true)
        menu.menu.add(2, 10, 3, "26 键全拼").apply {
            isCheckable = true
            isChecked = settings.layout == "qwerty"
        }
        menu.menu.add(2, 11, 4, "九宫格全拼").apply {
            isCheckable = true
            isChecked = settings.layout == "nine"
        }
        menu.menu.setGroupCheckable(2, true, true)
        val heightMenu = menu.menu.addSubMenu(0, 30, 5, "按键高度（当前 ${settings.keyHeightDp} dp）")
        listOf(44 to "较小", 47 to "默认", 50 to "中等", 53 to "较大", 56 to "最大").forEach { (value, label) ->
            heightMenu.add(3, 100 + value, value, "$label（$value dp）").apply {
                isCheckable = true
                isChecked = settings.keyHeightDp == value
            }
        }
        heightMenu.setGroupCheckable(3, true, true)
        menu.menu.add(0, 20, 6, "按键声音（遵循系统）").apply {
            isCheckable = true
            isChecked = settings.sound
        }
        menu.menu.add(0, 21, 7, "按键震动（遵循系统）").apply {
            isCheckable = true
            isChecked = settings.haptics
        }
        menu.menu.add(0, 40, 8, "学习与词条")
        menu.menu.add(0, 41, 9, "拼写辅助（仅26键）").apply {
            isCheckable = true
            isChecked = NearKeyPreference(context).read()
            isEnabled = !nearKeyChanging && active && settings.layout == "qwerty" &&
                !password && !plainInput && !numeric && engineError == null
        }
        menu.menu.add(0, 43, 10, "拼写辅助说明")
        // The continuation item appears only when the engine reports the feature available.
        if (snapshot?.continuationAvailable == true) {
            menu.menu.add(0, 42, 10, "上屏后联想（离线）").apply {
                isCheckable = true
                isChecked = ContinuationPreference(context).read()
                isEnabled = active && !continuationChanging && !english && !plainInput &&
                    !password && !numeric && engineError == null
            }
        }
        // Item ids 0 to 2 map to themes, 10 and 11 to layouts, and 144 to 156 to heights: id 150
        // gives 150 - 100 = 50 dp. Only five ids in that range exist as items.
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                in 0..2 -> saveSettings(KeyboardSettingsPatch(theme = themes[item.itemId]), false)
                in 10..11 -> changeLayout(if (item.itemId == 10) "qwerty" else "nine")
                20 -> saveSettings(KeyboardSettingsPatch(sound = !settings.sound), false)
                21 -> saveSettings(KeyboardSettingsPatch(haptics = !settings.haptics), false)
                40 -> openLearningSettings()
                41 -> changeNearKey()
                42 -> changeContinuation(!ContinuationPreference(this).read())
                43 -> Toast.makeText(
                    this,
                    "提供部分近键、音节内换位与重复字母候选；点选才插入，不改已上屏文字。",
                    Toast.LENGTH_LONG
                ).show()
                in 144..156 -> saveSettings(KeyboardSettingsPatch(keyHeightDp = item.itemId - 100), false)
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        menu.show()
    }

    /**
     * Toggles spelling assistance through the engine; the busy flag clears for the same
     * generation, and the reply is used only if the session and keyboard are unchanged.
     */
    private fun changeNearKey() {
        val requested = generation
        val keyboard = this.keyboard ?: return
        if (!active || password || plainInput || numeric || settings.layout != "qwerty") return
        val next = !NearKeyPreference(this).read()
        if (nearKeyChanging) return
        keyboard.dismissPanel()
        keyboard.showStatus("正在切换拼写辅助…")
        nearKeyChanging = true
        controller.setNearKey(requested, next) { value, error ->
            if (generation == requested) nearKeyChanging = false
            if (!active || generation != requested || this.keyboard != keyboard) return@setNearKey
            if (error == null) {
                adoptSnapshotState(value)
                engineError = null
                refreshView()
            } else if (error == "COMPOSITION_ACTIVE") {
                refreshView()
                Toast.makeText(this, "请先确认候选或清除拼音，再切换拼写辅助",
                    Toast.LENGTH_SHORT).show()
            } else {
                refreshView()
                Toast.makeText(this, "拼写辅助设置未保存，请重试",
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * With no composition the settings open at once; otherwise the composition is committed first.
     */
    private fun openLearningSettings() {
        val requestedGeneration = generation
        if (!active || english || password || numeric || snapshot?.preedit.isNullOrEmpty()) {
            launchLearningSettings()
            return
        }
        // 进入学习设置前先提交 Engine 原文；提交返回且原文已清空后才启动设置 Activity。
        controller.commitComposition(requestedGeneration) { current, failure ->
            receive(current, failure)
            if (!active || generation != requestedGeneration || failure != null) return@commitComposition
            if (current?.preedit.isNullOrEmpty()) launchLearningSettings()
        }
    }

    /**
     * The activity start, ending the session and hiding run together; if starting throws, nothing
     * after it runs and a toast is shown.
     */
    private fun launchLearningSettings() {
        val opened = runCatching {
            startActivity(Intent(this, LearningSettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finishEditor()
            requestHideSelf(0)
        }
        if (opened.isFailure) {
            Toast.makeText(this, "暂时无法打开学习设置，请重试", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Loads user phrases on the management thread; the result is used only for the same
     * generation, phrase request and view, and a failure shows an error in the panel.
     */
    override fun onPhrases() {
        if (awaitingConfigurationInput() || !active || plainInput || password || numeric) return
        val view = keyboard ?: return
        val requestedGeneration = generation
        phraseRequest += 1L
        val requestedPhraseRequest = phraseRequest
        loadedPhrases = null
        view.openPhrases()
        management.execute {
            val result = runCatching { OctopusKeyboard.getUserPhrases(this) }
            main.post {
                if (active && generation == requestedGeneration && phraseRequest == requestedPhraseRequest && keyboard === view) {
                    loadedPhrases = result.getOrNull()
                    view.showPhrases(
                        loadedPhrases,
                        requestedGeneration,
                        if (result.isSuccess) "" else "读取失败，请重新打开常用语重试。",
                    )
                }
            }
        }
    }

    /**
     * The phrase list revision must match; the chosen text goes through onLiteral so any
     * composition is committed first.
     */
    override fun onPhrase(id: String, generation: Long, revision: Long) {
        if (awaitingConfigurationInput() || !active || generation != this.generation || plainInput || password || numeric) return
        val loaded = loadedPhrases?.takeIf { it.revision == revision } ?: return
        loaded.items.firstOrNull { it.id == id }?.let { onLiteral(it.text) }
    }

    /**
     * As with learning settings, a composition is committed before the phrase settings open.
     */
    override fun onManagePhrases() {
        if (awaitingConfigurationInput() || !active || plainInput || password || numeric) return
        if (english || snapshot?.preedit.isNullOrEmpty()) {
            launchPhraseSettings()
            return
        }
        val requestedGeneration = generation
        controller.commitComposition(requestedGeneration) { current, failure ->
            receive(current, failure)
            if (!active || generation != requestedGeneration || failure != null) return@commitComposition
            if (current?.preedit.isNullOrEmpty()) launchPhraseSettings()
        }
    }

    private fun launchPhraseSettings() {
        runCatching {
            startActivity(Intent(this, PhraseSettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            requestHideSelf(0)
        }.onFailure { Toast.makeText(this, "暂时无法打开常用语管理，请重试", Toast.LENGTH_SHORT).show() }
    }

    override fun onLayout(layout: String) {
        if (awaitingConfigurationInput()) return
        changeLayout(layout)
    }

    override fun onSwitchInputMethod() {
        runCatching {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
        }.onFailure {
            Toast.makeText(this, "请通过系统切换输入法", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * In direct modes or without a session the layout is saved and applied at once; otherwise the
     * composition is committed first.
     */
    private fun changeLayout(newLayout: String) {
        if (newLayout == settings.layout) return
        if (!active || english || password || numeric) {
            saveSettings(KeyboardSettingsPatch(layout = newLayout), restart = true)
            return
        }
        val requestedGeneration = generation
        controller.commitComposition(requestedGeneration) { current, failure ->
            receive(current, failure)
            if (!active || generation != requestedGeneration || failure != null) return@commitComposition
            if (!current?.preedit.isNullOrEmpty()) return@commitComposition
            // 提交屏障已清空原文；此后才允许重启编辑上下文、切换布局。
            saveSettings(KeyboardSettingsPatch(layout = newLayout), restart = true)
        }
    }

    /**
     * Saves through OctopusKeyboard; without a restart an active session keeps its current layout
     * in memory, and a save failure shows a toast.
     */
    private fun saveSettings(patch: KeyboardSettingsPatch, restart: Boolean) {
        val previousLayout = settings.layout
        val saved = runCatching { OctopusKeyboard.updateSettings(this, patch) }
        saved.onSuccess {
            settings = if (active && !restart) it.copy(layout = previousLayout) else it
            // The last known selection replaces initialSelStart/End, which are stale by now.
            if (restart && active) startEditor(currentInputEditorInfo, pendingSelection = selectionStart to selectionEnd)
            keyboard?.configure(settings)
            refreshView()
        }
        if (saved.isFailure) Toast.makeText(this, "设置未保存，请重试", Toast.LENGTH_SHORT).show()
    }

    /**
     * Offers the first clip item as text; empty clips, texts over 32768 chars and read failures
     * show a message instead.
     */
    override fun onClipboard() {
        if (awaitingConfigurationInput() || !active || plainInput || password || numeric) return
        val clipboard = runCatching {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            (clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text)?.toString()
        }
        if (clipboard.isSuccess) {
            val text = clipboard.getOrNull()
            if (text.isNullOrEmpty()) keyboard?.showClipboard(null, "剪贴板暂无可粘贴文本")
            else if (text.length > 32_768) keyboard?.showClipboard(null, "文本较长，请在应用中使用系统粘贴")
            else keyboard?.showClipboard(text, "")
        } else {
            keyboard?.showClipboard(null, "暂时无法读取剪贴板，请重试")
        }
    }

    /**
     * Ending an editing gesture invalidates a pending inspect request.
     */
    override fun onEditingGestureEnd() = cancelEditingRequest()

    override fun onOpenEditing() {
        if (awaitingConfigurationInput()) return
        val requestedGeneration = generation
        withEditingPermission(requestedGeneration) {
            keyboard?.showEditing(requestedGeneration)
        }
    }

    /**
     * English and numeric run the action at once; pinyin asks the engine first, allows only one
     * request at a time, and runs the action only without a preedit and with the request still
     * current.
     */
    private fun withEditingPermission(requestedGeneration: Long, action: () -> Unit) {
        if (!active || requestedGeneration != generation || password || plainInput || editingPending) return
        val view = keyboard ?: return
        if (english || numeric) return action()
        editingPending = true
        val requestedEditingRequest = ++editingRequest
        view.setEditingBusy(true)
        controller.inspect(requestedGeneration) { current, failure ->
            if (!active || generation != requestedGeneration || keyboard !== view ||
                requestedEditingRequest != editingRequest) return@inspect
            editingPending = false
            receive(current, failure)
            view.setEditingBusy(false)
            if (failure != null || current == null || current.preedit.isNotEmpty()) {
                Toast.makeText(this, "请先确认候选，再编辑已输入文字", Toast.LENGTH_SHORT).show()
                return@inspect
            }
            action()
        }
    }

    /**
     * Sends navigation keys, with shift held when selecting and ctrl when the action needs it, or
     * a context-menu action; it is refused while a pinyin composition is showing.
     */
    override fun onEditing(
        action: EditingAction,
        generation: Long,
        selecting: Boolean,
    ) {
        if (awaitingConfigurationInput()) return
        if (!active || generation != this.generation || password || plainInput || editingPending ||
            (!english && !numeric && snapshot?.preedit?.isNotEmpty() == true)
        ) return
        cancelContinuations()
        val connection = currentInputConnection ?: return
        val keyCode = action.keyCode
        if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
            var meta = if (selecting) KeyEvent.META_SHIFT_ON else 0
            if (action.control) meta = meta or KeyEvent.META_CTRL_ON
            val downTime = SystemClock.uptimeMillis()
            // Shift goes down before the key and is released in finally, so it is not left pressed
            // when sending throws.
            if (selecting) sendKey(connection, downTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, meta)
            try {
                sendKey(connection, downTime, KeyEvent.ACTION_DOWN, keyCode, meta)
                sendKey(connection, downTime, KeyEvent.ACTION_UP, keyCode, meta)
            } finally {
                if (selecting) {
                    sendKey(connection, downTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0)
                }
            }
            return
        }
        val contextAction = when (action) {
            EditingAction.SELECT_ALL -> android.R.id.selectAll
            EditingAction.COPY -> android.R.id.copy
            EditingAction.CUT -> android.R.id.cut
            EditingAction.PASTE -> android.R.id.paste
            else -> return
        }
        if (!connection.performContextMenuAction(contextAction)) {
            Toast.makeText(this, "当前输入框不支持此操作", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * All events of one gesture share downTime and are marked as soft-keyboard events from the
     * virtual keyboard.
     */
    private fun sendKey(
        connection: InputConnection,
        downTime: Long,
        action: Int,
        keyCode: Int,
        metaState: Int,
    ): Boolean = connection.sendKeyEvent(
        KeyEvent(
            downTime,
            SystemClock.uptimeMillis(),
            action,
            keyCode,
            0,
            metaState,
            KeyCharacterMap.VIRTUAL_KEYBOARD,
            0,
            KeyEvent.FLAG_SOFT_KEYBOARD,
        ),
    )

    /**
     * The language is remembered only for a bound, active, pinyin-capable session.
     */
    private fun rememberHiddenLanguage() {
        if (boundInputOpen && active && !plainInput && !password && !numeric) {
            hiddenEditorEnglish = english
        }
    }

    /**
     * Editor state captured for a configuration resume: the permit, the editor
     * and connection it targets, and the generations and bindings involved.
     */
    internal data class ConfigurationResume(
        val permit: ConfigurationRebindPermit,
        var info: EditorInfo,
        var connection: InputConnection,
        val oldGeneration: Long,
        val clientToken: IBinder?,
        val clientUid: Int,
        val clientPid: Int,
        val snapshot: EngineSnapshot,
        val position: EditorWriteSession.RebindState,
        val english: Boolean,
        val layout: String,
        var newGeneration: Long = 0L,
        var fallbackNativeGeneration: Long? = null,
        var adoptedBindingSerial: Long = 0L,
        var applying: Boolean = false,
        var readinessRetry: ConfigurationRetry? = null,
        val kind: String = "configuration",
        val startedUptime: Long = SystemClock.uptimeMillis(),
    )

    /** Editor target captured for an extension, with its selection range. */
    internal class ExtensionTarget(
        val id: String,
        val permissionEpoch: Long,
        val info: EditorInfo,
        val connection: InputConnection,
        val serial: Long,
        val start: Int,
        val end: Int,
        val english: Boolean,
        val policy: ConfigurationRebindPermit.EditorPolicy?,
        val accountEpoch: String? = null,
    ) {
        /**
         * Set after the target is published as the lookup; closeLookup closes it.
         */
        var runtime: ExtensionRuntime? = null
    }

    /**
     * Pads its content away from the parts of navigation bars, caption bars and
     * display cutouts that overlap the frame on screen.
     */
    private inner class SafeInputFrame(
        input: View,
    ) : FrameLayout(this@OctopusInputMethodService) {
        /**
         * Latest insets from dispatch, used when rootWindowInsets is null.
         */
        private var lastInsets: WindowInsets? = null

        init {
            addView(input, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        /**
         * Pads the input only by how far navigation bars, caption bars and cutouts overlap this
         * frame on screen; top padding stays zero.
         */
        private fun applySafeArea() {
            if (!isAttachedToWindow || width <= 0 || height <= 0) return
            val insets = rootWindowInsets ?: lastInsets ?: return
            val safe =
                insets.getInsets(
                    WindowInsets.Type.navigationBars() or WindowInsets.Type.captionBar() or WindowInsets.Type.displayCutout(),
                )
            val bounds = getSystemService(WindowManager::class.java)?.maximumWindowMetrics?.bounds ?: return
            val origin = IntArray(2).also(::getLocationOnScreen)
            // Pad only by how far each inset actually reaches into this frame.
            val left = (bounds.left + safe.left - origin[0]).coerceIn(0, safe.left)
            val right =
                (origin[0] + width - bounds.right + safe.right).coerceIn(0, safe.right)
            val bottom =
                (origin[1] + height - bounds.bottom + safe.bottom).coerceIn(0, safe.bottom)
            // onLayout calls this method again, so padding is set only when it changes.
            if (paddingLeft != left || paddingRight != right || paddingBottom != bottom) {
                setPadding(left, 0, right, bottom)
            }
        }

        override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
            lastInsets = insets
            // The position may not be final yet, so the padding is computed on a later turn.
            post(::applySafeArea)
            return super.onApplyWindowInsets(insets)
        }

        override fun onLayout(
            changed: Boolean,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
        ) {
            super.onLayout(changed, left, top, right, bottom)
            applySafeArea()
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // Asks for insets again on attach, then computes padding after layout.
            requestApplyInsets()
            post(::applySafeArea)
        }
    }

    /**
     * Discards handoffs, remembers the language, parks the composition if possible or ends the
     * session, then hides the window.
     */
    override fun onHide() {
        discardConfigurationResume()
        rememberHiddenLanguage()
        if (!pauseHiddenComposition()) finishEditor()
        requestHideSelf(0)
    }

    /**
     * The keyboard never switches to fullscreen extract mode.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false
}
