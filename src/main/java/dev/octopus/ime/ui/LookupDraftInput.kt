/*
 * Collects a one-off query string on its own keyboard panel, routing keys through a pinyin engine
 * session but appending the committed text to a local buffer instead of an editor. Every listener
 * callback becomes a command in a serial queue; each command gets a done callback, and drain runs
 * only one at a time, re-rendering after each. Engine replies pass through accept, which drops
 * snapshots from another generation or an older revision before their commit text is appended.
 * Pressing the action key hands the trimmed buffer to onSubmitted, and close ends the engine
 * session and stops all further processing.
 */
package dev.octopus.ime.ui

import android.content.Context
import android.icu.text.BreakIterator
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import dev.octopus.ime.config.KeyboardSettings
import dev.octopus.ime.engine.EngineController
import dev.octopus.ime.engine.EngineSnapshot
import dev.octopus.ime.engine.ProcessEngine
import java.util.Locale

internal class LookupDraftInput(
    context: Context,
    private val engine: EngineController,
    private var settings: KeyboardSettings,
    private val onSubmitted: (String) -> Unit,
    private val onClosed: () -> Unit,
    private val onChanged: () -> Unit = {},
) : KeyboardView.Listener {
    val view: LinearLayout
    val keyboard: KeyboardView
    private val header: TextView
    private var english = false
    private var committed = ""
    private var state: EngineSnapshot? = null
    private var error: String? = null
    // Identifies the current engine session; a layout switch replaces it, so snapshots and
    // keyboard callbacks carrying the old value are ignored.
    private var generation = ProcessEngine.nextGeneration()
    private var started = false
    private var active = true
    // Highest accepted revision; starting at -1 lets a new session's revision 0 count as newer.
    private var lastRevision = -1L
    // Blocks repeated action presses until a submit fails, or until allowResubmit or resumeInput
    // clears it.
    private var submissionPending = false
    private var running = false
    private var inputEnabled = true
    // Each command must call its done argument exactly once, otherwise running stays true and the
    // queue stalls.
    private val commands = ArrayDeque<(() -> Unit) -> Unit>()

    init {
        header = TextView(context).apply {
            textSize = 15f
            maxLines = 2
            setPadding(12, 6, 12, 6)
            contentDescription = "本次查询内容，不写入聊天框"
        }
        keyboard = KeyboardView(context, this)
        view = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(header, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(keyboard, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        keyboard.setQueryDraftMode()
        keyboard.configure(settings)
        keyboard.setEditingAllowed(false)
        // notify is false so onChanged is not called during construction; with no snapshot yet
        // this shows the preparing status.
        render(notify = false)
    }

    val text get() = committed
    val snapshot: EngineSnapshot? get() = state
    // True while a command is in flight or waiting.
    val busy: Boolean get() = running || commands.isNotEmpty()
    val isClosed: Boolean get() = !active

    fun embed() {
        header.visibility = View.GONE
        keyboard.setQueryDraftMode(true)
    }

    fun start() {
        if (!active || started) return
        // Set before enqueueing because enqueue rejects commands until started, which also means
        // keys pressed before start are dropped.
        started = true
        enqueue { done -> engine.start(generation, allowLearning = false, layout = settings.layout) { value, failure -> accept(value, failure); done() } }
    }

    // Does not call onClosed; requestClose does both. Later engine replies are ignored because
    // accept and drain check active.
    fun close() {
        if (!active) return
        active = false
        inputEnabled = false
        running = false
        commands.clear()
        committed = ""
        state = null
        error = null
        submissionPending = false
        engine.end(generation)
        keyboard.dismissPanel()
        keyboard.update("", emptyList())
        header.text = ""
    }

    fun allowResubmit() {
        if (!active) return
        submissionPending = false
    }

    // Drops queued commands but not one already in flight; unlike resumeInput it does not check
    // active.
    fun suspendInput() {
        inputEnabled = false
        commands.clear()
    }

    fun resumeInput() {
        if (!active) return
        inputEnabled = true
        submissionPending = false
        render()
    }

    private fun enqueue(command: (() -> Unit) -> Unit): Boolean {
        if (!active || !started || !inputEnabled) return false
        // At 256 waiting commands new input is rejected and an error is shown instead.
        if (commands.size >= 256) {
            error = "输入过快，请稍后重试"
            render()
            return false
        }
        commands.addLast(command)
        // If nothing is running, the command starts synchronously inside this call.
        drain()
        return true
    }

    private fun drain() {
        if (!active || running || commands.isEmpty()) return
        running = true
        // The done callback frees the queue, then re-renders and starts the next command unless
        // the panel closed meanwhile.
        commands.removeFirst().invoke {
            running = false
            if (active) {
                render()
                drain()
            }
        }
    }

    // Returns true only for a fresh snapshot whose commit, if any, was appended. With lastRevision
    // 5, revision 4 is rejected; revision 5 returns true only if it has no commit, so a repeated
    // commit is never appended twice. Failure codes for stale editor, stale revision or missing
    // session leave error unchanged.
    private fun accept(value: EngineSnapshot?, failure: String?): Boolean {
        if (!active) return false
        if (failure != null) {
            if (failure !in setOf("STALE_EDITOR", "STALE_REVISION", "NO_SESSION")) error = "拼音暂不可用，可切换英文输入"
            return false
        }
        if (value == null || value.generation != generation || value.revision < lastRevision) return false
        if (value.revision == lastRevision) return value.commit.isEmpty()
        lastRevision = value.revision
        state = value
        var accepted = true
        if (value.commit.isNotEmpty()) {
            accepted = append(value.commit)
            // Reports to the engine whether its commit text was taken.
            engine.acknowledgeEditorWrite(value, accepted)
        }
        return accepted
    }

    // Always appends while active, even past 128 code points; the limit only sets an error and is
    // enforced in submit. For example 127 code points plus 2 gives 129 and the error.
    private fun append(value: String): Boolean {
        if (!active) return false
        val next = committed + value
        committed = next
        error = when {
            next.codePointCount(0, next.length) > 128 -> "查询最多128个字，请删减后重试"
            else -> null
        }
        return true
    }

    // Runs action only if the commit reply was accepted and the panel is still open; done is
    // called either way.
    private fun commitThen(done: () -> Unit, action: () -> Unit) {
        engine.commitComposition(generation) { value, failure -> if (accept(value, failure) && active) action(); done() }
    }

    override fun onKey(text: String) {
        enqueue { done ->
            if (english) {
                append(text); done()
            } else if (text.length == 1 && (text[0] in 'a'..'z' || text[0] == '\'' || (settings.layout == "nine" && text[0] in '2'..'9'))) {
                engine.key(generation, text[0].code) { value, failure ->
                    if (accept(value, failure) && value?.handled == false && value.preedit.isNullOrEmpty()) append(text)
                    done()
                }
            } else commitThen(done) { append(text) }
        }
    }

    override fun onLiteral(text: String) {
        enqueue { done ->
            if (english) { append(text); done() } else commitThen(done) { append(text) }
        }
    }

    override fun onClear() {
        enqueue { done ->
            engine.clear(generation) { value, failure ->
                if (accept(value, failure)) {
                    committed = ""
                    error = null
                    submissionPending = false
                }
                done()
            }
        }
    }

    override fun onDelete() {
        enqueue { done ->
            if (state?.preedit.isNullOrEmpty().not()) {
                // BackSpace keysym
                engine.key(generation, 0xff08) { value, failure -> accept(value, failure); done() }
            } else {
                // Removes one whole character cluster, so a surrogate-pair emoji loses both UTF-16
                // units; for "ab" the result is "a".
                if (committed.isNotEmpty()) committed = committed.substring(0, previousCharacter(committed))
                // Re-checks the limit so the error disappears once deletions bring the count back
                // to 128.
                error = if (committed.codePointCount(0, committed.length) > 128) "查询最多128个字，请删减后重试" else null
                done()
            }
        }
    }

    private fun previousCharacter(value: String): Int {
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
        iterator.setText(value)
        // preceding returns DONE (-1) when no boundary exists; the clamp turns that into 0.
        return iterator.preceding(value.length).coerceAtLeast(0)
    }

    override fun onSpace() {
        enqueue { done ->
            if (state?.preedit.isNullOrEmpty().not() && !english) commitThen(done) {} else { append(" "); done() }
        }
    }

    override fun onAction() {
        if (submissionPending || !active) return
        // Set before enqueueing and cleared again if enqueue refused the command.
        submissionPending = true
        val enqueued = enqueue { done ->
            var submitted = false
            // submitted lets the done callback clear the pending flag when the commit failed and
            // submit never ran, or when submit returned false.
            if (!english && state?.preedit.isNullOrEmpty().not()) commitThen({ if (!submitted) submissionPending = false; done() }) { submitted = submit() } else { submit(); done() }
        }
        if (!enqueued) submissionPending = false
    }

    // Returns true only when onSubmitted was called; the pending flag then stays set and the
    // buffer is kept.
    private fun submit(): Boolean {
        when {
            committed.codePointCount(0, committed.length) > 128 -> {
                error = "查询最多128个字，请删减后重试"
                submissionPending = false
                return false
            }
            active && committed.isNotBlank() -> onSubmitted(committed.trim())
            else -> {
                submissionPending = false
                return false
            }
        }
        return true
    }

    override fun onLanguage() {
        enqueue { done ->
            if (state?.preedit.isNullOrEmpty().not()) commitThen(done) { english = !english } else { english = !english; done() }
        }
    }

    override fun onCandidate(index: Int, generation: Long, revision: Long) {
        // Checked again inside the command because a layout switch queued earlier may have
        // replaced the generation by the time it runs.
        if (generation != this.generation) return
        enqueue { done ->
            if (generation != this.generation) { done(); return@enqueue }
            engine.select(generation, revision, index) { value, failure -> accept(value, failure); done() }
        }
    }

    override fun onSyllable(index: Int, generation: Long, revision: Long) {
        if (generation != this.generation) return
        enqueue { done ->
            if (generation != this.generation) { done(); return@enqueue }
            engine.pinSyllable(generation, revision, index) { value, failure -> accept(value, failure); done() }
        }
    }

    override fun onCancelSyllable(id: Long, generation: Long, revision: Long) {
        if (generation != this.generation) return
        enqueue { done ->
            if (generation != this.generation) { done(); return@enqueue }
            engine.unpinSyllable(generation, revision, id) { value, failure -> accept(value, failure); done() }
        }
    }

    override fun onPage(direction: Int) {
        // Page Up / Page Down keysyms
        enqueue { done -> engine.key(generation, if (direction < 0) 0xff55 else 0xff56) { value, failure -> accept(value, failure); done() } }
    }

    override fun onPinyinSeparator(generation: Long, revision: Long) {
        if (generation != this.generation) return
        enqueue { done ->
            if (generation != this.generation) { done(); return@enqueue }
            engine.insertPinyinSeparator(generation, revision) { value, failure -> accept(value, failure); done() }
        }
    }

    override fun onRawLiteral(generation: Long, revision: Long) {
        if (generation != this.generation) return
        enqueue { done ->
            if (generation != this.generation) { done(); return@enqueue }
            engine.commitRawLiteral(generation, revision) { value, failure -> accept(value, failure); done() }
        }
    }

    override fun onLayout(layout: String) {
        // Any other layout name is ignored.
        if (layout !in setOf("qwerty", "nine")) return
        enqueue { done ->
            engine.commitComposition(generation) { value, failure ->
                if (!accept(value, failure) || !active) { done(); return@commitComposition }
                engine.end(generation)
                generation = ProcessEngine.nextGeneration()
                settings = settings.copy(layout = layout)
                // Clearing state and lastRevision stops the new session's snapshots from being
                // rejected as older than the previous session's.
                state = null
                lastRevision = -1L
                keyboard.configure(settings)
                engine.start(generation, allowLearning = false, layout = layout) { newValue, newFailure ->
                    accept(newValue, newFailure)
                    done()
                }
            }
        }
    }

    // Hiding, settings and switching input method all close the panel and notify the owner.
    override fun onHide() = requestClose()
    override fun onSettings() = requestClose()
    override fun onSwitchInputMethod() = requestClose()

    private fun requestClose() {
        if (!active) return
        close()
        onClosed()
    }

    // These listener actions have no effect in query mode.
    override fun onClipboard() = Unit
    override fun onEditing(action: EditingAction, generation: Long, selecting: Boolean) = Unit
    override fun onEditingGestureEnd() = Unit
    override fun onForgetCandidate(index: Int, generation: Long, revision: Long) = Unit
    override fun onManagePhrases() = Unit
    override fun onOpenEditing() = Unit
    override fun onPhrase(id: String, generation: Long, revision: Long) = Unit
    override fun onPhrases() = Unit

    // The error takes priority over English mode and over the snapshot; English mode shows an
    // empty composition, and a missing snapshot shows the preparing status.
    private fun render(notify: Boolean = true) {
        if (!active) return
        header.text = if (committed.isEmpty()) "查询内容仅保留本次，不写入聊天框" else "查询：$committed"
        keyboard.setEnglish(english)
        keyboard.setActionLabel("查询")
        val current = state
        when {
            error != null -> keyboard.showStatus(error!!)
            english -> keyboard.update("", emptyList())
            current == null -> keyboard.showStatus("正在准备查询输入…")
            else -> keyboard.update(
                current.preedit,
                current.candidates,
                current.page,
                current.lastPage,
                current.syllableOptions,
                current.fixedSyllables,
                current.revision,
                current.generation,
                current.syllableTargetDigits,
                current.rawLiteral,
                current.canInsertSeparator,
            )
        }
        if (notify) onChanged()
    }
}
