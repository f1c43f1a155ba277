/*
 * Draws the keyboard as three stacked views: statusView, then bar, which renderTop fills with the
 * window header, candidate strip, continuation row or toolbar, then body, which drawBody fills
 * with the open panel, the expanded window or the keys built by drawKeys. update records the
 * engine's generation and revision, and taps on candidates, syllables, the separator and the
 * window pass these captured values back through Listener. Epoch counters (extensionUiEpoch,
 * stripEpoch, syllableEpoch, windowDrawEpoch, windowRequestEpoch, candidateControlEpoch) are
 * bumped on each redraw or request. Click handlers compare the epoch they captured with the
 * current one, so taps on replaced views and late replies are ignored. The live-check functions
 * after the class combine these comparisons with shown().
 */
package dev.octopus.ime.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.media.AudioManager
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import dev.octopus.ime.config.KeyboardSettings
import dev.octopus.ime.engine.Candidate
import dev.octopus.ime.engine.CandidateWindow
import dev.octopus.ime.engine.FixedSyllable
import dev.octopus.ime.engine.SyllableOption
import dev.octopus.ime.phrases.UserPhrases
import kotlin.jvm.internal.Ref

/**
 * The keyboard surface, built in code: a status/preedit line, one bar (toolbar, candidate strip,
 * continuation row or the expanded window's header), then the keys or one panel. Every tap on
 * something drawn for an engine state carries that state's generation and revision and is dropped
 * once the view shows another.
 */
class KeyboardView(context: Context, val listener: Listener) : LinearLayout(context) {
    /**
     * Callbacks the view raises. Where generation and revision appear, they are the values the
     * tapped view was drawn with, so the receiver can refuse a tap on state it has already moved
     * past.
     */
    interface Listener {
        fun onKey(text: String)
        fun onLiteral(text: String)
        fun onPinyinSeparator(generation: Long, revision: Long)
        fun onRawLiteral(generation: Long, revision: Long)
        fun onClear()
        fun onSpace()
        fun onDelete()
        /** Returns the gesture a held delete repeats under, or null when none may start. */
        fun onHeldDeleteStart(): Any? = null
        /**
         * Default no-ops let a listener handle only the held-delete, continuation and window
         * events it supports.
         */
        fun onHeldDelete(gesture: Any?) {}
        fun onHeldDeleteStop(gesture: Any?) {}
        fun onContinuation(index: Int, generation: Long, revision: Long) {}
        fun onDismissContinuation(generation: Long, revision: Long, disable: Boolean) {}
        fun onCandidate(index: Int, generation: Long, revision: Long)
        fun onForgetCandidate(index: Int, generation: Long, revision: Long)
        fun onSyllable(index: Int, generation: Long, revision: Long)
        fun onCancelSyllable(id: Long, generation: Long, revision: Long)
        fun onCandidateWindow(offset: Int, generation: Long, revision: Long, viewEpoch: Long) {}
        fun onCandidateWindowClosed(generation: Long) {}
        fun onWindowCandidate(value: CandidateWindow, index: Int, forget: Boolean) {}
        fun onPage(direction: Int)
        fun onAction()
        fun onLanguage()
        fun onSettings()
        fun onPhrases()
        fun onPhrase(id: String, generation: Long, revision: Long)
        fun onManagePhrases()
        fun onLayout(layout: String)
        fun onSwitchInputMethod()
        fun onClipboard()
        fun onEditingGestureEnd()
        fun onOpenEditing()
        fun onEditing(action: EditingAction, generation: Long, selecting: Boolean)
        fun onHide()
        fun onExtension(id: String) {}
    }

    /** A toolbar extension; [highlighted] draws its icon in the accent colour. */
    data class ExtensionEntry(
        val id: String, val title: String, val icon: KeyboardIcon.Kind, val enabled: Boolean, val highlighted: Boolean,
    )

    /** Where the expanded window stood: the window offset and its scroll position. */
    data class CandidateViewport(val offset: Int, val scrollY: Int)

    /** The candidate a long press opened the control panel for. */
    data class CandidateAction(
        val index: Int, val generation: Long, val revision: Long, val window: CandidateWindow?, val viewport: CandidateViewport,
    )

    /** The last key tap, recorded only while diagnostics are enabled. */
    data class ButtonDispatch(val uptime: Long, val orientation: Int, val bounds: String)

    /** A direct toolbar slot: a click counts only while the slot still holds the entry it was drawn with. */
    class ExtensionToolbarSlot(val index: Int) {
        companion object {
            /**
             * A slot click counts only if the toolbar has not been redrawn since (epoch check),
             * the click came from this button, the button is shown, and the slot index still holds
             * an equal entry. If the entries were reordered, getOrNull returns a different entry
             * and the tap is dropped.
             */
            fun handleToolbarSlotClick(
                epoch: Long, slot: ExtensionToolbarSlot, keyboard: KeyboardView, button: Button, entry: ExtensionEntry, view: View,
            ) {
                if (epoch == keyboard.extensionUiEpoch && view === button && shown(button) &&
                    keyboard.extensionEntries.getOrNull(slot.index) == entry) keyboard.listener.onExtension(entry.id)
            }
        }
    }

    /**
     * Defaults until configure is called with real settings; init draws with these.
     */
    private var settings = KeyboardSettings()
    /**
     * Rebuilt in configure from a context carrying the chosen night mode, so colors follow the
     * theme setting.
     */
    private var ui = CommerceUi(context)
    private var english = false
    private var editorLayout: EditorLayout? = null
    private var queryDraft = false
    /**
     * Set only by setQueryDraftMode; drawToolbar then leaves out the hide key.
     */
    private var embedded = false
    private var allowPanels = false
    private var allowEditing = true
    private var editingBusy = false
    private var windowsEnabled = false
    private var debugDispatch = false
    /**
     * Written only by tapped while debugDispatch is on, and cleared when it is switched off.
     */
    var debugButtonDispatch: ButtonDispatch? = null
        private set
    val panelsAllowed: Boolean get() = allowPanels
    val debugButtonDispatchEnabled: Boolean get() = debugDispatch

    internal var symbols = false
    internal var symbolPage = 0
    internal var shifted = false
    internal var capsLocked = false
    /**
     * One of emoji, phrases, clipboard, editing, layout, extensions, candidateControl or
     * syllables. When null, body shows the expanded window or the keys.
     */
    internal var panel: String? = null
        private set
    /**
     * Bumped by every drawToolbar. Toolbar slot and overflow clicks carry the value they were
     * drawn under and are dropped once it changes.
     */
    internal var extensionUiEpoch = 0L
        private set
    internal var currentLayoutButton: Button? = null
        private set
    internal var currentMoreButton: Button? = null
        private set
    /**
     * Replaced by each drawToolbar; renderTop puts the current one into bar when nothing else
     * takes the bar.
     */
    internal var toolbar = LinearLayout(context)
        private set
    /**
     * True while a window request or a window candidate pick awaits its reply. Window buttons and
     * long presses refuse taps until it clears.
     */
    internal var windowBusy = false
    /**
     * While true, bar shows the window header, and body shows the window unless a panel covers it.
     */
    internal var expanded = false
    internal var candidateAction: CandidateAction? = null
    /**
     * Bumped on each long press that opens the control panel, so buttons of an earlier control
     * panel go stale.
     */
    internal var candidateControlEpoch = 0L
    internal var controlCandidate: Candidate? = null
    /**
     * Bumped by each buildWindow and each invalidation; window buttons and the scroll restore
     * check it.
     */
    internal var windowDrawEpoch = 0L
        private set
    /**
     * Scroll position to restore when the next window reply is drawn.
     */
    internal var returningViewport: CandidateViewport? = null
    internal var windowScroll: ScrollView? = null
        private set
    /**
     * Bumped by each candidateStrip, so long presses on an older strip are refused.
     */
    internal var stripEpoch = 0L
        private set
    /**
     * syllableEpoch, syllableGeneration and syllableRevision record which state the side column
     * and the picker were last drawn for.
     */
    internal var syllableEpoch = 0L
        private set
    internal var syllableGeneration = 0L
        private set
    internal var syllableRevision = 0L
        private set
    internal var fixedScroll: ScrollView? = null
        private set
    internal var optionScroll: ScrollView? = null
        private set
    /**
     * Last values passed to update; they identify the engine state everything currently drawn
     * belongs to.
     */
    internal var generation = 0L
        private set
    internal var revision = 0L
        private set
    internal var extensionEntries: List<ExtensionEntry> = emptyList()
        private set
    /**
     * Entries that did not fit as direct slots. handleExtensionClick compares this list by
     * identity, so any redraw makes older overflow taps stale.
     */
    internal var overflow: List<ExtensionInput> = emptyList()
        private set

    private var extensionsReady = false
    /**
     * When set, the overflow entries appear in the layout panel and no more button is drawn.
     */
    private var overflowInLayout = false
    private var preedit = ""
    private var status: String? = null
    private var candidates = emptyList<Candidate>()
    private var page = 0
    private var lastPage = true
    private var options = emptyList<SyllableOption>()
    private var fixed = emptyList<FixedSyllable>()
    private var targetDigits: String? = null
    private var rawLiteral: String? = null
    private var canSeparate = false
    /**
     * Generation and revision of a separator request still awaiting its answer; while set, the
     * apostrophe and the raw-literal button are blocked.
     */
    private var separatorRequest: Pair<Long, Long>? = null
    private var continuations = emptyList<String>()
    private var continuationGeneration = 0L
    private var continuationRevision = 0L
    private var window: CandidateWindow? = null
    /**
     * Epoch of the latest window request; showCandidateWindow and failCandidateWindow replies must
     * carry it to count.
     */
    private var windowRequestEpoch = 0L
    private var actionLabel = "确认"
    /**
     * Every action key in the current key set, so setActionLabel can relabel them without
     * redrawing.
     */
    private val actionKeys = mutableListOf<Button>()
    private var deleteKey: RepeatButton? = null
    /**
     * Stop callbacks for the repeat keys of the current key set; drawKeys runs them before
     * discarding the keys.
     */
    private val repeatStops = mutableListOf<() -> Unit>()
    /**
     * The nine-key side column, null in other layouts; renderNineSide returns early when it is
     * null.
     */
    private var nineSide: LinearLayout? = null
    /**
     * The current key view. drawBody reuses this instance, so showing the keys again does not
     * rebuild them.
     */
    private var keys: View = View(context)
    private var phrases: UserPhrases? = null
    private var phraseGeneration = 0L
    private var phraseMessage = ""
    private var clipText: String? = null
    private var clipMessage = ""
    /**
     * Set by showEditing; selection updates and editing taps carrying another generation are
     * ignored.
     */
    private var editingGeneration = 0L
    private var selecting = false
    private var selectionText = ""
    private var editingInfo: TextView? = null
    private val statusView = TextView(context)
    private val bar = FrameLayout(context)
    private val body = FrameLayout(context)

    /**
     * Order is statusView, then a 42dp bar, then body. configure then draws the toolbar, keys and
     * top with the default settings.
     */
    init {
        orientation = VERTICAL
        statusView.textSize = 14f
        statusView.maxLines = 1
        statusView.ellipsize = TextUtils.TruncateAt.START
        statusView.setPadding(dp(12), dp(4), dp(12), 0)
        addView(statusView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, dp(42)))
        addView(body, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        configure(settings)
    }

    /** Applies theme, layout, key height, sound and haptics, then redraws everything. */
    fun configure(settings: KeyboardSettings) {
        // A layout change leaves symbols and closes any panel, so the new layout's keys show.
        if (settings.layout != this.settings.layout) { symbols = false; panel = null }
        this.settings = settings
        val config = Configuration(resources.configuration)
        // "dark" and "light" force the mode; any other theme value follows the system's night
        // flag.
        val night = when (settings.theme) {
            "dark" -> true
            "light" -> false
            else -> config.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        }
        // Only the night bits of uiMode are replaced; the other bits are kept.
        config.uiMode = config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or
            if (night) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        ui = CommerceUi(context.createConfigurationContext(config))
        setBackgroundColor(ui.bg)
        statusView.setTextColor(ui.ink2)
        // All three redraws are needed because the colors and sizes come from the rebuilt ui.
        drawToolbar(); drawKeys(); renderTop()
    }

    /**
     * renderTop adds or removes the expand control on the strip.
     */
    fun setCandidateWindowsEnabled(enabled: Boolean) { windowsEnabled = enabled; renderTop() }

    fun setDebugButtonDispatchEnabled(enabled: Boolean) {
        debugDispatch = enabled
        // Switching off also drops the last recorded tap.
        if (!enabled) debugButtonDispatch = null
    }

    fun setEditingAllowed(allowed: Boolean) {
        // Repeating the same value returns early, so no redraw happens.
        if (allowed == allowEditing) return
        allowEditing = allowed
        // The editing panel cannot stay open once editing is disallowed.
        if (!allowed && panel == "editing") dismissPanel()
        refreshToolbar()
    }

    fun updateEditingSelection(start: Int, end: Int, generation: Long) {
        // A selection from another editing generation is dropped. With start 3 and end 8 the
        // header reads "已选 5 字"; an empty or negative range shows no count.
        if (generation != editingGeneration) return
        selectionText = if (end > start && start >= 0) "已选 ${end - start} 字" else ""
        editingInfo?.text = "编辑 $selectionText"
    }

    fun setEditingBusy(busy: Boolean) {
        if (busy == editingBusy) return
        editingBusy = busy
        refreshToolbar()
    }

    fun setPanelsAllowed(allowed: Boolean) {
        if (allowed == allowPanels) return
        allowPanels = allowed
        // Only the three tab panels depend on allowPanels, so only they are closed.
        if (!allowed && panel in setOf("emoji", "phrases", "clipboard")) dismissPanel()
        refreshToolbar()
    }

    fun setEnglish(english: Boolean) {
        if (english == this.english) return
        this.english = english
        drawKeys()
    }

    fun setEditorLayout(layout: EditorLayout?) {
        if (layout == editorLayout) return
        editorLayout = layout
        // Symbols are reset so the new editor's layout (numeric or letters) shows at once.
        symbols = false
        drawKeys()
    }

    /** The lookup's query draft: a digit row, and no panels; [embedded] also drops the hide key. */
    fun setQueryDraftMode(embedded: Boolean = false) {
        // Nothing in this class sets queryDraft back to false, so the view keeps the digit row and
        // drops the panel tools from here on.
        queryDraft = true
        this.embedded = embedded
        drawToolbar(); drawKeys(); renderTop()
    }

    /**
     * The status replaces the preedit line until the next update, which sets status back to null.
     */
    fun showStatus(text: String) { status = text; renderTop() }

    fun update(
        preedit: String,
        candidates: List<Candidate>,
        page: Int = 0,
        lastPage: Boolean = true,
        syllableOptions: List<SyllableOption> = emptyList(),
        fixedSyllables: List<FixedSyllable> = emptyList(),
        revision: Long = 0L,
        generation: Long = 0L,
        syllableTargetDigits: String? = null,
        rawLiteral: String? = null,
        canInsertSeparator: Boolean = false,
    ) {
        // A change in either number counts as a new state.
        val changed = generation != this.generation || revision != this.revision
        if (changed) {
            // A pending separator belongs to the old state; clearing it lets the apostrophe work
            // again.
            separatorRequest = null
            // The window and the control panel belong to the old candidates, closed under the old generation.
            if (expanded || windowBusy || window != null) invalidateCandidateWindow(true)
            // The control panel describes an old candidate. When the window was open,
            // invalidateCandidateWindow has already dropped the panel.
            if (panel == "candidateControl") panel = null
        }
        this.preedit = preedit; this.candidates = candidates; this.page = page; this.lastPage = lastPage
        options = syllableOptions; fixed = fixedSyllables; this.revision = revision; this.generation = generation
        targetDigits = syllableTargetDigits; this.rawLiteral = rawLiteral; canSeparate = canInsertSeparator; status = null
        // The side column is redrawn on every update so it reflects the new options and pins.
        renderNineSide()
        // The syllable picker closes once there is nothing left to pick or cancel.
        if (panel == "syllables" && options.isEmpty() && fixed.isEmpty()) panel = null
        // Body is rebuilt only when the state changed or the picker is open. Otherwise drawBody
        // would only re-add the same keys view.
        if (changed || panel == "syllables") drawBody()
        renderTop()
    }

    fun updateContinuations(items: List<String>, generation: Long, revision: Long) {
        continuations = items; continuationGeneration = generation; continuationRevision = revision
        renderTop()
    }

    fun clearContinuations() { continuations = emptyList(); renderTop() }

    fun setActionLabel(label: String) {
        actionLabel = label
        actionKeys.forEach { it.text = label }
    }

    fun setExtensionsReady(ready: Boolean) {
        if (ready == extensionsReady) return
        extensionsReady = ready
        refreshToolbar()
    }

    fun setExtensionEntries(entries: List<ExtensionEntry>) {
        if (entries == extensionEntries) return
        extensionEntries = entries
        refreshToolbar()
    }

    /** Closes the open panel (and the expanded window); the keys show again. */
    fun dismissPanel() {
        // The old panel is kept so the overflow pre-draw listener is added only when the
        // extensions or layout panel closes.
        val was = panel
        panel = null
        // When expanded, invalidateCandidateWindow collapses the window and redraws body itself.
        if (expanded) invalidateCandidateWindow(true) else drawBody()
        if (was == "extensions" || was == "layout") {
            // The pre-draw listener carries the current extensionUiEpoch, tying it to the toolbar
            // that is drawn now.
            toolbar.viewTreeObserver.addOnPreDrawListener(CloseExtensionOverflowListener(toolbar, extensionUiEpoch, this))
        }
        renderTop()
    }

    fun showClipboard(text: String?, message: String) { clipText = text; clipMessage = message; openPanel("clipboard") }

    fun showEditing(generation: Long) {
        editingGeneration = generation; selecting = false; selectionText = ""
        openPanel("editing")
    }

    /** Opens the phrase panel showing the loading text until [showPhrases] brings the list. */
    fun openPhrases() {
        // The old list is cleared so it is not shown while the new one loads.
        phrases = null; phraseMessage = "正在读取常用语…"
        openPanel("phrases")
    }

    fun showPhrases(phrases: UserPhrases?, generation: Long, message: String) {
        this.phrases = phrases; phraseGeneration = generation; phraseMessage = message
        // When the panel is closed, the list is only stored and appears the next time the panel is
        // drawn.
        if (panel == "phrases") drawBody()
    }

    /**
     * Only a delete key in held-delete mode is stopped.
     */
    fun cancelHeldDeleteGesture() { deleteKey?.takeIf { it.isHeldDelete }?.stopRepeat() }

    /**
     * Compares the pair by value; while no request is pending, separatorRequest is null and
     * nothing matches.
     */
    fun isCurrentSeparatorRequest(generation: Long, revision: Long) = separatorRequest == generation to revision

    fun cancelPinyinSeparator(generation: Long, revision: Long) {
        if (isCurrentSeparatorRequest(generation, revision)) separatorRequest = null
    }

    /** Done; until the view shows [newRevision] a second separator stays blocked. */
    fun finishPinyinSeparator(generation: Long, revision: Long, newRevision: Long) {
        // With a request at (5, 12) finishing at newRevision 13: if the view already shows
        // revision 13 the block is lifted; if it still shows 12, the block moves to (5, 13) until
        // update brings revision 13.
        if (isCurrentSeparatorRequest(generation, revision)) {
            separatorRequest = if (this.revision == newRevision) null else generation to newRevision
        }
    }

    /**
     * Identity, not equality: a reply holding an equal but different window object is refused.
     */
    fun isCurrentCandidateWindow(value: CandidateWindow?) = value != null && value === window

    /** Drops the pending or shown window when [viewEpoch] or [window] (when given) is still the current one. */
    fun failCandidateWindow(viewEpoch: Long? = null, window: CandidateWindow? = null) {
        // Each check applies only when its argument is given; with neither, any open or pending
        // window is dropped.
        if (viewEpoch != null && viewEpoch != windowRequestEpoch) return
        if (window != null && !isCurrentCandidateWindow(window)) return
        if (expanded || windowBusy || this.window != null) invalidateCandidateWindow(true)
    }

    fun showCandidateWindow(value: CandidateWindow, viewEpoch: Long) {
        // A reply to an older request, or one arriving after the window collapsed, is ignored. It
        // is drawn at once only when no panel covers body.
        if (viewEpoch != windowRequestEpoch || !expanded) return
        window = value; windowBusy = false
        if (panel == null) drawBody()
    }

    internal fun invalidateCandidateWindow(close: Boolean) {
        // Clears the window state and bumps both epochs, so pending replies and drawn window
        // buttons go stale. With close it also collapses the window, drops the control panel,
        // reports the closure only if something was open, and redraws.
        val open = expanded || windowBusy || window != null
        window = null; windowBusy = false; windowScroll = null; returningViewport = null
        windowRequestEpoch++; windowDrawEpoch++
        if (!close) return
        expanded = false
        if (panel == "candidateControl") panel = null
        // The closure is reported under the view's current generation.
        if (open) listener.onCandidateWindowClosed(generation)
        drawBody(); renderTop()
    }

    internal fun requestCandidateWindow(offset: Int, viewport: CandidateViewport) {
        // Does nothing while windows are disabled; expanded stays as the caller set it.
        if (!windowsEnabled) return
        // The panel is cleared so body shows the loading placeholder of buildWindow.
        window = null; windowBusy = true; returningViewport = viewport; panel = null
        // The listener gets the new epoch and must pass it back to showCandidateWindow for the
        // reply to be drawn.
        val epoch = ++windowRequestEpoch
        drawBody(); renderTop()
        listener.onCandidateWindow(offset, generation, revision, epoch)
    }

    internal fun openPanel(name: String) { panel = name; drawBody(); renderTop() }

    internal fun tapped(view: View) {
        // Feedback follows the settings. The debug record holds the uptime, the orientation and
        // the tapped view's on-screen bounds.
        if (settings.haptics) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        if (settings.sound) (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.playSoundEffect(AudioManager.FX_KEY_CLICK)
        if (debugDispatch) debugButtonDispatch = ButtonDispatch(
            SystemClock.uptimeMillis(), resources.configuration.orientation, Rect().also { view.getGlobalVisibleRect(it) }.flattenToString(),
        )
    }

    /**
     * Before the first layout the width is 0, so the display width stands in for planning.
     */
    internal fun bodyWidth() = if (width > 0) width else resources.displayMetrics.widthPixels

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted so the toolbar is planned after this layout pass, against the new width.
        if (w != oldw) post { refreshToolbar() }
    }

    private fun dp(value: Int) = ui.dp(value)

    private fun refreshToolbar() {
        drawToolbar()
        // Open panels and the window are rebuilt too, because the toolbar redraw changed the
        // extensionUiEpoch and the overflow list they were drawn against.
        if (panel != null || expanded) drawBody()
        renderTop()
    }

    /** kind: 0 key, 1 function key, 2 accent key, 3 bar item (no key background). */
    private fun dress(b: Button, label: CharSequence, kind: Int) {
        b.text = label; b.isAllCaps = false; b.includeFontPadding = false; b.gravity = Gravity.CENTER
        b.minWidth = 0; b.minimumWidth = 0; b.minHeight = 0; b.minimumHeight = 0
        b.stateListAnimator = null; b.elevation = 0f
        b.setPadding(dp(if (kind == 3) 10 else 2), 0, dp(if (kind == 3) 10 else 2), 0)
        b.textSize = if (kind == 0 && label.length == 1) 20f else 15f
        b.setTextColor(if (kind == 2) ui.onAccent else ui.ink)
        b.background = if (kind == 3) null else ui.rounded(if (kind == 2) ui.accent else if (kind == 1) ui.line else ui.card, 6)
        if (kind < 3) b.tag = "fitted-key-legend"
    }

    /**
     * tapped runs before the action, so the feedback and the debug record come first.
     */
    private fun key(label: String, kind: Int = 0, action: () -> Unit): Button =
        Button(context).also { b -> dress(b, label, kind); b.setOnClickListener { tapped(b); action() } }

    /**
     * A disabled bar item also gets the muted ink2 text color.
     */
    private fun barButton(label: CharSequence, enabled: Boolean = true, action: () -> Unit): Button =
        key("", 3, action).also { b -> b.text = label; b.isEnabled = enabled; if (!enabled) b.setTextColor(ui.ink2) }

    /** A bar button whose tap counts only while [current] holds and the button is still live. */
    private fun guarded(label: CharSequence, current: () -> Boolean, action: () -> Unit): Button {
        // lateinit lets the click action refer to its own button, so shown(b) can refuse taps on a
        // detached, hidden or disabled button.
        lateinit var b: Button
        b = barButton(label) { if (current() && shown(b)) action() }
        return b
    }

    /**
     * Children get zero size along the strip's axis and share it by weight, with the same margin
     * on every side.
     */
    private fun strip(vertical: Boolean, items: List<Pair<View, Float>>, margin: Int = 0) = LinearLayout(context).apply {
        orientation = if (vertical) VERTICAL else HORIZONTAL
        items.forEach { (v, w) ->
            addView(v, (if (vertical) LayoutParams(LayoutParams.MATCH_PARENT, 0, w) else LayoutParams(0, LayoutParams.MATCH_PARENT, w))
                .apply { setMargins(margin, margin, margin, margin) })
        }
    }

    private fun line(items: List<Pair<View, Float>>) = strip(false, items, dp(3))

    private fun text(value: String, size: Float = 14f) = TextView(context).apply {
        text = value; textSize = size; setTextColor(ui.ink); setPadding(dp(12), dp(8), dp(12), dp(8))
    }

    /** A bar: scrolling items, then fixed ones at the end. */
    private fun barLine(scrolling: List<View>, fixed: List<View>) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; scrolling.forEach { addView(it) } }
        addView(HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false; addView(row) }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        fixed.forEach { addView(it) }
    }

    fun drawKeys() {
        // Running the stops first keeps no repeat firing from a key that is about to be discarded.
        repeatStops.forEach { it() }
        // These references are set again by whichever rows are built next.
        repeatStops.clear(); actionKeys.clear(); deleteKey = null; nineSide = null; fixedScroll = null; optionScroll = null
        val numeric = editorLayout?.numeric == true
        // Symbols take precedence over a numeric editor. The nine-key layout applies only when not
        // in English; everything else gets qwerty.
        var rows = when {
            symbols -> symbolRows()
            numeric -> numberRows()
            settings.layout == "nine" && !english -> nineRows()
            else -> qwertyRows()
        }
        if (queryDraft && !symbols && !numeric) {
            // In query draft mode a digit row goes on top of the letter layouts, not on symbols or
            // numeric keys.
            rows = listOf(line("1234567890".map { key(it.toString(), action = LookupLetterAction(this, it)) to 1f }) to 1f) + rows
        }
        keys = strip(true, rows).apply { setPadding(dp(3), dp(3), dp(3), dp(3)) }
        // Height is the sum of row weights times keyHeightDp + 6 dp, plus 6 dp. With keyHeightDp
        // 44, four qwerty rows give 4 × 50 + 6 = 206dp, and the digit row of query draft mode
        // makes it 256dp.
        body.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, (rows.sumOf { it.second.toDouble() } * dp(settings.keyHeightDp + 6)).toInt() + dp(6))
        drawBody()
    }

    /**
     * The key is recorded so setActionLabel can relabel it later.
     */
    private fun actionKey() = key(actionLabel, 2) { listener.onAction() }.also { actionKeys += it }

    /**
     * The new key becomes the one cancelHeldDeleteGesture stops, and its stop callback is queued
     * for the next drawKeys.
     */
    private fun deleteKey(action: () -> Unit = { listener.onDelete() }) =
        RepeatButton(context, this, true, action = action).also { dress(it, "删除", 1); deleteKey = it; repeatStops += CancelRepeatAction(it) }

    /**
     * Weights are 123 1.3, extra 1, space 4, language 1 and action 1.5. The extra slot is omitted
     * when null, as in the nine-key layout.
     */
    private fun bottomRow(extra: View?) = line(listOfNotNull(
        key("123", 1, BottomRowKeyAction("123", this)) to 1.3f,
        extra?.let { it to 1f },
        key("空格", action = BottomRowKeyAction("空格", this)) to 4f,
        (if (english) "英" else "中").let { key(it, 1, BottomRowKeyAction(it, this)) } to 1f,
        actionKey() to 1.5f,
    ))

    private fun qwertyRows(): List<Pair<View, Float>> {
        fun letters(s: String) = s.map { c -> key(if (shifted) c.uppercase() else c.toString(), action = LetterKeyAction(this, c.toString())) to 1f }
        val shift = key(if (capsLocked) "⇪" else "⇧", if (shifted) 2 else 1) {
            // Off → shift once → caps lock → off.
            capsLocked = shifted && !capsLocked; shifted = capsLocked || !shifted; drawKeys()
        }.apply { contentDescription = "大写" }
        val separator = key("'") { separator() }.apply { contentDescription = "分词" }
        return listOf(
            line(letters("qwertyuiop")),
            line(listOf(View(context) to .5f) + letters("asdfghjkl") + (View(context) to .5f)),
            line(listOf(shift to 1.5f) + letters("zxcvbnm") + (deleteKey() to 1.5f)),
            bottomRow(separator),
        ).map { it to 1f }
    }

    /** With a composition the apostrophe asks the engine for a separator, once per revision; otherwise it is typed. */
    private fun separator() {
        // In English or without a composition, the apostrophe is typed as a plain key.
        if (english || preedit.isEmpty()) return listener.onKey("'")
        // Ignored when the engine cannot split here or a request is still pending, so each
        // revision sends at most one request.
        if (!canSeparate || separatorRequest != null) return
        separatorRequest = generation to revision
        listener.onPinyinSeparator(generation, revision)
    }

    private fun nineRows(): List<Pair<View, Float>> {
        val side = LinearLayout(context).apply { orientation = VERTICAL }
        nineSide = side
        // Each key sends its digit, and 分词 sends the apostrophe. Nine keys chunked by three give a
        // 3 × 3 grid.
        val grid = listOf("分词" to "'", "ABC" to "2", "DEF" to "3", "GHI" to "4", "JKL" to "5", "MNO" to "6", "PQRS" to "7", "TUV" to "8", "WXYZ" to "9")
            .map { (label, digit) -> key(label) { listener.onKey(digit) }.apply { contentDescription = digit } to 1f }
            .chunked(3).map { line(it) to 1f }
        val right = strip(true, listOf(deleteKey() to 1f, key("清空", 1) { listener.onClear() } to 1f), dp(3))
        // Fills the side column now that nineSide points at the new one.
        renderNineSide()
        // The side column spans all four rows.
        val main = strip(true, listOf(strip(false, listOf(strip(true, grid) to 3f, right to 1f)) to 3f, bottomRow(null) to 1f))
        // A single entry of weight 4, so the body height matches four key rows.
        return listOf(strip(false, listOf(side to 1f, main to 4f)) to 4f)
    }

    private fun numberRows(): List<Pair<View, Float>> {
        val kind = editorLayout?.kind
        // Multi-character labels become function keys; NumberKeyAction receives the label itself.
        fun n(label: String) = key(label, if (label.length > 1) 1 else 0, NumberKeyAction(label, this)) to 1f
        // The fourth key of the second row depends on the editor kind: + for phone, : for time, /
        // for date or datetime, otherwise -.
        val sign = when (kind) {
            EditorLayout.Kind.PHONE -> "+"
            EditorLayout.Kind.TIME -> ":"
            EditorLayout.Kind.DATE, EditorLayout.Kind.DATETIME -> "/"
            else -> "-"
        }
        return listOf(
            line(listOf(n("1"), n("2"), n("3"), deleteKey(NumberKeyAction("删除", this)) to 1f)),
            line(listOf(n("4"), n("5"), n("6"), n(sign))),
            line(listOf(n("7"), n("8"), n("9"), n("空格"))),
            line(listOf(n("符号"), n("0"), n(if (kind == EditorLayout.Kind.PHONE) "#" else "."),
                key(actionLabel, 2, NumberKeyAction("动作", this)).also { actionKeys += it } to 1f)),
        ).map { it to 1f }
    }

    private fun symbolRows(): List<Pair<View, Float>> {
        // The modulo keeps any symbolPage in range; the page key advances and wraps (1/2 → 2/2 →
        // 1/2).
        val current = symbolPage % SYMBOLS.size
        return SYMBOLS[current].map { row -> line(row.map { key(it.toString(), action = LetterKeyAction(this, it.toString())) to 1f }) to 1f } +
            (line(listOf(
                key("返回", 1) { symbols = false; drawKeys() } to 1.3f,
                key("${current + 1}/${SYMBOLS.size}", 1) { symbolPage = (current + 1) % SYMBOLS.size; drawKeys() } to 1f,
                key("空格", action = BottomRowKeyAction("空格", this)) to 3f,
                deleteKey() to 1.3f,
                actionKey() to 1.5f,
            )) to 1f)
    }

    /** Redraws the nine-key side column for the current state, keeping the scroll of a redraw of the same revision. */
    private fun renderNineSide() {
        // Scroll positions survive only a redraw of the same generation and revision; a new
        // revision starts both lists at the top.
        val same = generation == syllableGeneration && revision == syllableRevision
        val savedFixed = fixedScroll?.scrollY?.takeIf { same }
        val savedOptions = optionScroll?.scrollY?.takeIf { same }
        // The epoch and state are recorded even without a side column, so side buttons of an
        // earlier draw go stale.
        val e = ++syllableEpoch
        val g = generation
        val r = revision
        syllableGeneration = g; syllableRevision = r
        val side = nineSide ?: return
        side.removeAllViews(); fixedScroll = null; optionScroll = null
        // Weight 0 gives a fixed 28dp item (headers and 全部); positive weights share the rest of
        // the column.
        fun add(v: View, weight: Float) = side.addView(v, LayoutParams(LayoutParams.MATCH_PARENT, if (weight > 0) 0 else dp(28), weight)
            .apply { setMargins(dp(3), dp(3), dp(3), dp(3)) })
        // With no pins and no options, the column shows the default symbol and punctuation keys.
        if (fixed.isEmpty() && options.isEmpty()) {
            listOf("符号", "，", "。", "？", "！").forEach { add(key(it, 1, NineSideSymbolClick(it, this)), 1f) }
            return
        }
        if (fixed.isNotEmpty()) fixedScroll = sideList(e, g, r, "已选", 1f, savedFixed, fixed.map { pin ->
            { ref: Ref.ObjectRef<Button> ->
                key(pin.text, 2, NineSideCancelSyllable(ref, this, pin, g, r, e)).apply { contentDescription = "取消音节 ${pin.text}" }
            }
        }, ::add)
        if (options.isNotEmpty()) {
            optionScroll = sideList(e, g, r, "拼音", 2f, savedOptions, options.mapIndexed { i, option ->
                { ref: Ref.ObjectRef<Button> -> key(option.text, 1, NineSideSyllableTap(ref, this, i, g, r, e)) }
            }, ::add)
            val all = Ref.ObjectRef<Button>()
            // 全部 opens the picker only while this column's epoch, state and button are still live.
            all.element = key("全部", 1) { if (renderNineSideLive(e, this, g, r, all.element)) openPanel("syllables") }
            add(all.element, 0f)
        }
    }

    private fun sideList(
        e: Long, g: Long, r: Long, title: String, weight: Float, savedY: Int?, makers: List<(Ref.ObjectRef<Button>) -> Button>, add: (View, Float) -> Unit,
    ): ScrollView {
        val items = LinearLayout(context).apply { orientation = VERTICAL }
        val scroll = ScrollView(context).apply { isVerticalScrollBarEnabled = false; addView(items) }
        // Each maker receives its Ref before the button exists, so the button's click action can
        // check that same button.
        makers.forEach { make ->
            val ref = Ref.ObjectRef<Button>()
            ref.element = make(ref)
            items.addView(ref.element, LayoutParams(LayoutParams.MATCH_PARENT, dp(36)).apply { bottomMargin = dp(3) })
        }
        val header = Ref.ObjectRef<Button>()
        header.element = barButton(title, action = NineSideScrollToggle(header, scroll, items, e, this, g, r)).apply { textSize = 12f }
        add(header.element, 0f); add(scroll, weight)
        // The scroll is restored after layout, and only for a position above 0.
        if (savedY != null && savedY > 0) scroll.addOnLayoutChangeListener(NineSideRestoreScroll(scroll, e, this, g, r, savedY))
        return scroll
    }

    fun renderTop() {
        // A status line takes precedence over the preedit; an empty line hides the view.
        val line = status ?: preedit
        statusView.text = line
        statusView.visibility = if (line.isEmpty()) GONE else VISIBLE
        bar.removeAllViews()
        // Precedence: window header, then candidates or a raw literal, then continuations, then
        // the toolbar.
        val content = when {
            expanded -> barLine(listOf(text("全部候选")), listOf(barButton("收起") { invalidateCandidateWindow(true) }))
            candidates.isNotEmpty() || rawLiteral != null -> candidateStrip()
            continuations.isNotEmpty() -> continuationRow()
            else -> toolbar
        }
        bar.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    private fun candidateStrip(): View {
        val g = generation
        val r = revision
        val e = ++stripEpoch
        // Strip taps count only while the state they were drawn for is current and the window is
        // not expanded.
        val now = { g == generation && r == revision && !expanded }
        val items = mutableListOf<View>()
        // While a separator request is pending, the raw literal is shown but cannot be tapped.
        rawLiteral?.let { raw ->
            items += if (separatorRequest != null) barButton(raw, false, PendingRawEntryNoop)
            else guarded(raw, now) { listener.onRawLiteral(g, r) }.apply { contentDescription = "输入字母 $raw" }
        }
        candidates.forEachIndexed { i, candidate ->
            val b = guarded("", now) { listener.onCandidate(i, g, r) }
            b.textSize = 18f
            CandidateLabel.apply(b, candidate.text)
            // The long press gets null as its window and this strip's epoch, so
            // handleCandidateLongClick checks it against stripEpoch.
            b.setOnLongClickListener(CandidateLongClickListener(b, this, i, candidate, null, candidates.size, e))
            items += b
        }
        // The first three entries are never null, so indices 0 and 2 below are the page buttons;
        // the expand control is a fourth entry only when windows are enabled.
        val controls = listOfNotNull(
            if (page > 0) guarded("‹", now) { listener.onPage(-1) } else barButton("‹", false, CandidatePreviousPageNoop),
            barButton("${page + 1}", false, CandidateIndicatorNoop).apply { contentDescription = "第 ${page + 1} 页" },
            if (!lastPage) guarded("›", now) { listener.onPage(1) } else barButton("›", false, CandidateNextPageNoop),
            if (!windowsEnabled) null else if (candidates.isEmpty()) barButton("⌄", false, CandidateExpandNoop)
            else guarded("⌄", now) { expanded = true; requestCandidateWindow(0, CandidateViewport(0, 0)) }.apply { contentDescription = "展开候选" },
        )
        controls[0].contentDescription = "上一页"
        controls[2].contentDescription = "下一页"
        return barLine(items, controls)
    }

    private fun continuationRow(): View {
        val g = continuationGeneration
        val r = continuationRevision
        val items = continuations
        // The identity check makes a new continuation list stale the old buttons, even when its
        // contents are equal.
        val now = { g == continuationGeneration && r == continuationRevision && continuations === items }
        return barLine(
            items.mapIndexed { i, item -> guarded(item, now) { listener.onContinuation(i, g, r) } },
            listOf(
                guarded("关闭联想", now) { listener.onDismissContinuation(g, r, true) },
                guarded("×", now) { listener.onDismissContinuation(g, r, false) }.apply { contentDescription = "收起联想" },
            ),
        )
    }

    /** Rebuilds the toolbar: extensions direct or in an overflow as ToolbarCapacity plans, then the tools. */
    fun drawToolbar() {
        // The new epoch stales slot clicks, the layout toggle and overflow taps bound to the
        // previous toolbar.
        val epoch = ++extensionUiEpoch
        val layoutRef = Ref.ObjectRef<Button>()
        layoutRef.element = barButton(if (settings.layout == "nine") "九宫格" else "26键", action = ToolbarLayoutToggle(epoch, this, layoutRef))
            .apply { contentDescription = "键盘布局" }
        currentLayoutButton = layoutRef.element
        val tools = mutableListOf<Button>()
        // In query draft mode only the layout button and, unless embedded, the hide key remain.
        if (!queryDraft) {
            if (allowPanels) {
                tools += barButton("表情", action = ToolbarItemClick("表情", this))
                tools += barButton("常用", action = ToolbarItemClick("常用", this))
                tools += barButton("剪贴板", action = PanelModeAction("clipboard", this))
            }
            if (allowEditing) tools += barButton("编辑", !editingBusy) { listener.onOpenEditing() }
            tools += barButton("设置") { listener.onSettings() }
        }
        if (!embedded) tools += barButton("收起") { listener.onHide() }
        val entryButtons = extensionEntries.map { entryButton(it) }
        val inputs = extensionEntries.mapIndexed { i, entry -> ExtensionInput(entry, measure(entryButtons[i])) }
        val more = barButton("更多", action = PanelModeAction("extensions", this))
        // Extensions and the more button share the width left after the layout button and the
        // tools.
        val plan = ToolbarCapacity.plan(
            bodyWidth() - measure(layoutRef.element) - tools.sumOf { measure(it) }, inputs.map { ToolbarCapacity.Entry(it.width) },
            measure(more), true, dp(40), 0, 0,
        )
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; addView(layoutRef.element) }
        // The first directCount entries get slot listeners bound to this epoch; the rest become
        // the overflow.
        inputs.take(plan.directCount).forEachIndexed { i, input ->
            val b = entryButtons[i]
            b.setOnClickListener(ExtensionToolbarSlotClickListener(epoch, ExtensionToolbarSlot(i), this, b, input.entry))
            row.addView(b)
        }
        overflow = inputs.drop(plan.directCount)
        // With LAYOUT_MENU the overflow is listed in the layout panel, and no more button is
        // drawn.
        overflowInLayout = plan.more == ToolbarCapacity.More.LAYOUT_MENU
        currentMoreButton = when (plan.more) {
            ToolbarCapacity.More.TEXT -> more
            ToolbarCapacity.More.ICON -> barButton("", action = PanelModeAction("extensions", this)).apply {
                contentDescription = "更多"
                setCompoundDrawables(ui.icon(KeyboardIcon.Kind.EXPAND, ui.ink, 20), null, null, null)
            }
            else -> null
        }?.also { row.addView(it) }
        // The weighted spacer pushes the tools to the right end.
        row.addView(View(context), LayoutParams(0, 1, 1f))
        tools.forEach { row.addView(it) }
        toolbar = row
    }

    /**
     * Text width plus compound padding, plus 1 pixel. A 40.3px label with 20px on each side gives
     * 81.
     */
    private fun measure(b: Button) = (b.paint.measureText(b.text.toString()) + b.compoundPaddingLeft + b.compoundPaddingRight).toInt() + 1

    /**
     * Entries are disabled until extensions are ready or when disabled. The empty click action is
     * replaced by the slot or overflow listener before use.
     */
    private fun entryButton(entry: ExtensionEntry) = barButton(entry.title, extensionsReady && entry.enabled) {}.apply {
        setCompoundDrawables(ui.icon(entry.icon, if (entry.highlighted) ui.accent else ui.ink, 18), null, null, null)
        compoundDrawablePadding = dp(4)
    }

    private fun overflowButtons() = overflow.map { input ->
        entryButton(input.entry).also { it.setOnClickListener(ExtensionEntryClickListener(this, input.entry, it, extensionUiEpoch, overflow)) }
    }

    private fun drawBody() {
        // Precedence: open panel, then the expanded window, then the keys. An unknown panel name
        // or a control panel with no action falls through.
        val content = panel?.let { buildPanel(it) } ?: if (expanded) buildWindow() else keys
        // Re-adding the same child is skipped, so the keys view and any held key in it stay
        // intact.
        if (body.childCount == 1 && body.getChildAt(0) === content) return
        body.removeAllViews()
        body.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    private fun buildPanel(name: String): View? = when (name) {
        "emoji", "phrases", "clipboard" -> framed(tabs(name), when (name) {
            "emoji" -> emojiGrid()
            "phrases" -> phraseList()
            else -> clipboardView()
        })
        "editing" -> framed(header("编辑 $selectionText").also { editingInfo = it.getChildAt(0) as TextView }, editingPad())
        "layout" -> framed(header("键盘布局"), scrolled(listOf(
            key("26 键全拼", if (settings.layout == "qwerty") 2 else 1) { dismissPanel(); listener.onLayout("qwerty") },
            key("九宫格全拼", if (settings.layout == "nine") 2 else 1) { dismissPanel(); listener.onLayout("nine") },
            key("切换输入法", 1) { dismissPanel(); listener.onSwitchInputMethod() },
        ) + if (overflowInLayout) overflowButtons() else emptyList()))
        "extensions" -> framed(header("更多扩展"), scrolled(overflowButtons()))
        "candidateControl" -> controlPanel()
        "syllables" -> syllablePicker()
        else -> null
    }

    private fun framed(head: View, content: View) = LinearLayout(context).apply {
        orientation = VERTICAL
        addView(head, LayoutParams(LayoutParams.MATCH_PARENT, dp(40)))
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    private fun header(title: String) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(text(title, 15f), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(ui.keyboard { dismissPanel() })
    }

    private fun tabs(current: String) = LinearLayout(context).apply {
        listOf("表情" to "emoji", "常用" to "phrases", "剪贴板" to "clipboard").forEach { (label, mode) ->
            addView(ui.tab(label, mode == current, { true }, PanelModeAction(mode, this@KeyboardView)), LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        addView(ui.keyboard { dismissPanel() })
    }

    private fun scrolled(items: List<View>) = ScrollView(context).apply {
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            items.forEach { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, dp(44)).apply { setMargins(dp(6), dp(3), dp(6), dp(3)) }) }
        })
    }

    private fun emojiGrid() = ScrollView(context).apply {
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            // The 40 emoji split on spaces fill 5 rows of 8. The tag is cleared so they are not
            // treated as fitted key legends.
            EMOJI.split(' ').chunked(8).forEach { row ->
                addView(line(row.map { e -> key(e) { listener.onLiteral(e) }.apply { tag = null } to 1f }), LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
            }
        })
    }

    private fun phraseList(): View {
        // The list object is captured; a phrase tap counts only while the phrases panel shows that
        // same list, and it sends that list's revision.
        val list = phrases
        val g = phraseGeneration
        val items = list?.items.orEmpty().map { item ->
            lateinit var b: Button
            b = key(item.text) { if (panel == "phrases" && phrases === list && shown(b)) listener.onPhrase(item.id, g, list!!.revision) }
            b.apply { tag = null; textSize = 15f; gravity = Gravity.CENTER_VERTICAL or Gravity.START; setPadding(dp(12), 0, dp(12), 0) }
        }
        // A loading or error message shows while there is no list; an empty list shows the
        // message, or 暂无常用语 when the message is empty.
        val message = when {
            list == null -> phraseMessage
            items.isEmpty() -> phraseMessage.ifEmpty { "暂无常用语" }
            else -> null
        }
        return scrolled(listOfNotNull(message?.let { text(it) }) + items + key("管理", 1) { listener.onManagePhrases() })
    }

    private fun clipboardView(): View {
        // Without clipboard text, only the message is shown.
        val value = clipText ?: return text(clipMessage)
        return scrolled(listOf(
            text(value).apply { maxLines = 3; ellipsize = TextUtils.TruncateAt.END },
            key("粘贴", 2) { if (panel == "clipboard" && clipText === value) listener.onLiteral(value) },
        ))
    }

    private fun editingPad(): View {
        val g = editingGeneration
        // Every editing tap is dropped while editing is busy, after the panel closed, or once the
        // editing generation changed.
        fun send(action: EditingAction) { if (!editingBusy && panel == "editing" && g == editingGeneration) listener.onEditing(action, g, selecting) }
        fun act(label: String, action: EditingAction) = key(label, 1) { send(action) } to 1f
        fun arrow(label: String, action: EditingAction) =
            RepeatButton(context, this, false, { listener.onEditingGestureEnd() }) { send(action) }.also { dress(it, label, 1) } to 1f
        // Toggling the selection redraws body, so the key label and the selecting flag sent with
        // each action change together.
        val select = key(if (selecting) "取消选择" else "选择", if (selecting) 2 else 1) { selecting = !selecting; drawBody() } to 1f
        return strip(true, listOf(
            line(listOf(act("文首", EditingAction.START), arrow("↑", EditingAction.UP), act("文末", EditingAction.END))),
            line(listOf(arrow("←", EditingAction.LEFT), select, arrow("→", EditingAction.RIGHT))),
            line(listOf(act("全选", EditingAction.SELECT_ALL), arrow("↓", EditingAction.DOWN), act("复制", EditingAction.COPY))),
            line(listOf(act("剪切", EditingAction.CUT), act("粘贴", EditingAction.PASTE))),
        ).map { it to 1f })
    }

    private fun controlPanel(): View? {
        // Returns null without a recorded action, so drawBody falls back to the window or the
        // keys.
        val action = candidateAction ?: return null
        val epoch = candidateControlEpoch
        val forget = Ref.ObjectRef<Button?>()
        val back = Ref.ObjectRef<Button?>()
        val exit = Ref.ObjectRef<Button?>()
        // Forgetting is enabled only for a candidate that reports canForget.
        forget.element = key("取消学习", 2, ForgetCandidateAction(forget, this, action, epoch)).apply { isEnabled = controlCandidate?.canForget == true }
        exit.element = key("退出", 1, ExitPanelAction(exit, this, epoch, action))
        // 返回候选 exists only for long presses made in the expanded window.
        if (action.window != null) back.element = key("返回候选", 1, BackCandidateAction(back, this, action, epoch))
        return LinearLayout(context).apply {
            orientation = VERTICAL
            addView(text("「${controlCandidate?.text.orEmpty()}」", 18f))
            addView(text(if (controlCandidate?.canForget == true) "取消学习后，此词不再优先出现" else "此候选来自基础词库，无需取消学习"))
            addView(line(listOfNotNull(back.element, forget.element, exit.element).map { it to 1f }), LayoutParams(LayoutParams.MATCH_PARENT, dp(52)))
        }
    }

    private fun syllablePicker(): View {
        val g = syllableGeneration
        val r = syllableRevision
        val e = syllableEpoch
        // The width is captured so picker taps are dropped once the body width changes.
        val available = bodyWidth()
        val back = Ref.ObjectRef<Button?>()
        back.element = key("返回", 1, PickerBackAction(back, this, e, g, r, available))
        val head = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(back.element, LayoutParams(dp(64), LayoutParams.MATCH_PARENT))
            addView(text("选择拼音", 15f).apply { tag = "syllable-picker-title" }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(text(targetDigits.orEmpty()).apply { tag = "syllable-picker-target"; setTextColor(ui.ink2) })
        }
        val pins = fixed.map { pin ->
            val ref = Ref.ObjectRef<Button?>()
            ref.element = key(pin.text, 2, PickerSyllableAction(ref, this, pin, g, r, e, available)).apply { contentDescription = "取消音节 ${pin.text}" }
            ref.element!! to 1f
        }
        // One column per 72dp, at least one. At 1080px and density 3 that gives 5 columns, and a
        // short last row is padded with blank views so every key keeps the same width.
        val columns = (available / dp(72)).coerceAtLeast(1)
        val rows = options.mapIndexed { i, option ->
            val ref = Ref.ObjectRef<Button>()
            ref.element = key(option.text, 0, SyllableOptionTap(ref, this, i, g, r, e, available)).apply { tag = "syllable-picker-option-$i" }
            ref.element to 1f
        }.chunked(columns).map { line(it + List(columns - it.size) { View(context) to 1f }) }
        val grid = LinearLayout(context).apply {
            orientation = VERTICAL
            rows.forEach { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, dp(settings.keyHeightDp))) }
        }
        return LinearLayout(context).apply {
            orientation = VERTICAL
            addView(head, LayoutParams(LayoutParams.MATCH_PARENT, dp(44)))
            if (pins.isNotEmpty()) addView(line(pins), LayoutParams(LayoutParams.MATCH_PARENT, dp(44)))
            addView(ScrollView(context).apply { tag = "syllable-picker-options"; addView(grid) }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    private fun buildWindow(): View {
        // Shown while a request is pending and window is still null.
        val value = window ?: return barButton("正在读取候选…", false, NoOpCandidateAction)
        // The bump stales the buttons of any earlier window draw.
        val e = ++windowDrawEpoch
        val available = bodyWidth()
        val items = value.candidates.mapIndexed { i, candidate ->
            lateinit var b: Button
            b = barButton("") {
                // A pick counts only on the latest draw of the current window, with no request
                // pending and no panel open. windowBusy then blocks further picks until the reply.
                if (e == windowDrawEpoch && !windowBusy && panel == null && isCurrentCandidateWindow(value) && shown(b)) {
                    windowBusy = true
                    listener.onWindowCandidate(value, i, false)
                }
            }
            b.textSize = 18f
            b.background = ui.rounded(ui.card, 6)
            CandidateLabel.apply(b, candidate.text)
            b.setOnLongClickListener(CandidateLongClickListener(b, this, i, candidate, value, value.candidates.size, e))
            b
        }
        val scroll = ScrollView(context).apply { addView(CandidateWindowBoard.build(context, available, dp(44), dp(4), items)) }
        windowScroll = scroll
        // The saved viewport is restored on the next pre-draw of this scroll.
        returningViewport?.let { scroll.viewTreeObserver.addOnPreDrawListener(DrawExpandedCandidatesPreDrawListener(e, this, value, it, scroll, available)) }
        // Paging is ignored on a stale draw or while a request is pending, and a new page starts
        // scrolled to the top.
        fun go(offset: Int) { if (e == windowDrawEpoch && !windowBusy) requestCandidateWindow(offset, CandidateViewport(offset, 0)) }
        // Clamped at 0: offset 40 with limit 20 gives 20, and offset 10 gives 0.
        val previous = maxOf(0, value.offset - value.limit)
        return strip(true, listOf(
            scroll to 3f,
            line(listOf(
                key("上一组", 1) { go(previous) }.apply { isEnabled = value.offset > 0 } to 1f,
                key("下一组", 1) { go(value.offset + value.candidates.size) }.apply { isEnabled = value.hasMore } to 1f,
                key("收起", 1) { invalidateCandidateWindow(true) } to 1f,
            )) to 1f,
        ))
    }

    private companion object {
        /**
         * Two symbol pages of three rows; each string becomes one key per character.
         */
        val SYMBOLS = listOf(
            listOf("1234567890", "，。？！、；：…～·", "“”‘’（）《》【】"),
            listOf("!@#$%^&*()", "-_=+[]{}\\|", ":;\"'<>,.?/"),
        )
        const val EMOJI = "😀 😂 🤣 😊 😍 😘 😎 🤔 😅 😭 😡 😱 😴 🤗 😳 🙄 😏 😉 🥰 🤩 👍 👎 👏 🙏 " +
            "💪 👌 ✌️ 🤝 ❤️ 💔 🔥 🎉 🌹 ☕ 🍉 🎁 💰 ✅ ❌ ⭐"
    }
}

/**
 * A view counts as live only while it is attached, shown and enabled.
 */
private fun shown(view: View) = view.isAttachedToWindow && view.isShown && view.isEnabled

/** The picker drawn for this epoch, state and width is still the open panel and [key] is still live. */
internal fun drawSyllablePickerLive(kv: KeyboardView, epoch: Long, generation: Long, revision: Long, available: Int, key: Button) =
    kv.panel == "syllables" && epoch == kv.syllableEpoch && generation == kv.syllableGeneration &&
        revision == kv.syllableRevision && available == kv.bodyWidth() && shown(key)

/** The nine-key side column drawn for this epoch and state is still shown and [key] is still live. */
internal fun renderNineSideLive(epoch: Long, kv: KeyboardView, generation: Long, revision: Long, key: Button) =
    epoch == kv.syllableEpoch && generation == kv.syllableGeneration && revision == kv.syllableRevision && shown(key)

/** The candidate control panel still serves [action] under [controlEpoch] and [button] is still live. */
internal fun candidateControlLive(kv: KeyboardView, controlEpoch: Long, action: KeyboardView.CandidateAction, button: Button) =
    kv.panel == "candidateControl" && controlEpoch == kv.candidateControlEpoch && kv.candidateAction == action && shown(button)

/** The window drawn under [drawEpoch] for [window] at this width is still shown and laid out. */
internal fun drawExpandedCandidatesLive(drawEpoch: Long, kv: KeyboardView, available: Int, window: CandidateWindow, scroll: ScrollView) =
    drawEpoch == kv.windowDrawEpoch && kv.isCurrentCandidateWindow(window) && available == kv.bodyWidth() &&
        scroll.isAttachedToWindow && scroll.isShown && scroll.getChildAt(0)?.isLaidOut == true

/** An overflow entry tap: opens the extension while the overflow it was drawn in is still current. */
internal fun handleExtensionClick(
    kv: KeyboardView, entry: KeyboardView.ExtensionEntry, button: Button, epoch: Long, overflow: List<ExtensionInput>, view: View,
) {
    // Any toolbar redraw since the tap's draw changes the epoch and replaces overflow, so the tap
    // is dropped. The panel closes before the extension is opened.
    if (epoch != kv.extensionUiEpoch || view !== button || !shown(button) || kv.overflow !== overflow) return
    kv.dismissPanel()
    kv.listener.onExtension(entry.id)
}

/** A long press on a live candidate opens the control panel for it; true when handled. */
internal fun handleCandidateLongClick(
    button: Button, kv: KeyboardView, index: Int, candidate: Candidate, window: CandidateWindow?, count: Int, epoch: Long, view: View,
): Boolean {
    // A strip long press is current while its epoch matches stripEpoch and the window is
    // collapsed. A window long press is current while its draw epoch and window are still the ones
    // shown.
    val current = if (window == null) epoch == kv.stripEpoch && !kv.expanded else epoch == kv.windowDrawEpoch && kv.isCurrentCandidateWindow(window)
    if (!current || view !== button || !shown(button) || index !in 0 until count || kv.windowBusy) return false
    // A window candidate keeps its window's generation and revision, and a strip candidate takes
    // the view's. The viewport records the window offset and scroll so returning can restore them.
    kv.candidateAction = KeyboardView.CandidateAction(
        index, window?.generation ?: kv.generation, window?.revision ?: kv.revision, window,
        KeyboardView.CandidateViewport(window?.offset ?: 0, kv.windowScroll?.scrollY ?: 0),
    )
    kv.controlCandidate = candidate
    // The bump stales the buttons of any earlier control panel before the new one is drawn.
    kv.candidateControlEpoch++
    kv.openPanel("candidateControl")
    return true
}
