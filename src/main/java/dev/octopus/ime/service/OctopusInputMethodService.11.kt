package dev.octopus.ime.service

import android.content.ClipboardManager
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import dev.octopus.ime.OctopusKeyboard
import dev.octopus.ime.config.KeyboardSettings
import dev.octopus.ime.config.KeyboardSettingsPatch
import dev.octopus.ime.engine.EngineController
import dev.octopus.ime.engine.EngineSnapshot
import dev.octopus.ime.learning.LearningSettingsActivity
import dev.octopus.ime.phrases.PhraseSettingsActivity
import dev.octopus.ime.phrases.UserPhrases
import dev.octopus.ime.ui.EditingAction
import dev.octopus.ime.ui.KeyboardView

class OctopusInputMethodService : InputMethodService(), KeyboardView.Listener {
    private lateinit var controller: EngineController
    private lateinit var settings: KeyboardSettings
    var keyboard: KeyboardView? = null
        private set
    private var snapshot: EngineSnapshot? = null
    private var english = false
    private var plainInput = false
    private var numeric = false
    private var password = false
    private var editingRequest = 0L
    private var editingPending = false
    private var phraseRequest = 0L
    private var loadedPhrases: UserPhrases? = null
    var active = false
        private set
    private var boundInputOpen = false
    var generation = 0L
        private set
    private var hiddenEditorEnglish: Boolean? = null
    private lateinit var main: Handler
    private lateinit var management: java.util.concurrent.ExecutorService

    private fun openLearningSettings() {
        val requestedGeneration = generation
        // In English, password or numeric input, or with an empty preedit, there is nothing to
        // commit, so settings open at once.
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

    private fun launchLearningSettings() {
        // A failure in starting the activity, finishing the editor or hiding the keyboard is
        // caught and reported with a toast.
        val opened = runCatching {
            startActivity(Intent(this, LearningSettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finishEditor()
            requestHideSelf(0)
        }
        if (opened.isFailure) {
            Toast.makeText(this, "暂时无法打开学习设置，请重试", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPhrases() {
        if (awaitingConfigurationInput() || !active || plainInput || password || numeric) return
        val view = keyboard ?: return
        val requestedGeneration = generation
        phraseRequest += 1L
        val requestedPhraseRequest = phraseRequest
        // This is cleared before loading so that onPhrase ignores taps until this request's list
        // arrives.
        loadedPhrases = null
        view.openPhrases()
        management.execute {
            val result = runCatching { OctopusKeyboard.getUserPhrases(this) }
            main.post {
                // The result is applied only if the service is still active in the same
                // generation, no newer phrase request has started, and the same view is attached.
                // Otherwise a slow load could overwrite a panel that was reopened.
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

    override fun onPhrase(id: String, generation: Long, revision: Long) {
        if (awaitingConfigurationInput() || !active || generation != this.generation || plainInput || password || numeric) return
        // The revision check drops taps made on an older list, so an id is never looked up in a
        // different set of phrases.
        val loaded = loadedPhrases?.takeIf { it.revision == revision } ?: return
        loaded.items.firstOrNull { it.id == id }?.let { onLiteral(it.text) }
    }

    override fun onManagePhrases() {
        if (awaitingConfigurationInput() || !active || plainInput || password || numeric) return
        if (english || snapshot?.preedit.isNullOrEmpty()) {
            onManagePhrasesLaunch()
            return
        }
        val requestedGeneration = generation
        controller.commitComposition(requestedGeneration) { current, failure ->
            receive(current, failure)
            if (!active || generation != requestedGeneration || failure != null) return@commitComposition
            if (current?.preedit.isNullOrEmpty()) onManagePhrasesLaunch()
        }
    }

    private fun onManagePhrasesLaunch() {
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

    private fun changeLayout(newLayout: String) {
        if (newLayout == settings.layout) return
        // When there is no composition to protect, the layout is saved and the editor is restarted
        // directly.
        if (!active || english || password || numeric) {
            saveSettings(KeyboardSettingsPatch(layout = newLayout), restart = true)
            return
        }
        val requestedGeneration = generation
        controller.commitComposition(requestedGeneration) { current, failure ->
            receive(current, failure)
            if (!active || generation != requestedGeneration || failure != null) return@commitComposition
            // If preedit text remains after the commit, the barrier did not clear, so the layout
            // stays unchanged.
            if (!current?.preedit.isNullOrEmpty()) return@commitComposition
            // 提交屏障已清空原文；此后才允许重启编辑上下文、切换布局。
            saveSettings(KeyboardSettingsPatch(layout = newLayout), restart = true)
        }
    }

    private fun saveSettings(patch: KeyboardSettingsPatch, restart: Boolean) {
        val previousLayout = settings.layout
        val saved = runCatching { OctopusKeyboard.updateSettings(this, patch) }
        saved.onSuccess {
            // Without a restart, an active editor keeps the layout it started with, and the saved
            // layout takes effect on the next start. With a restart, the current editor is
            // restarted so the new layout applies at once.
            settings = if (active && !restart) it.copy(layout = previousLayout) else it
            if (restart && active) startEditor(currentInputEditorInfo)
            keyboard?.configure(settings)
            refreshView()
        }
        if (saved.isFailure) Toast.makeText(this, "设置未保存，请重试", Toast.LENGTH_SHORT).show()
    }

    override fun onClipboard() {
        if (awaitingConfigurationInput() || !active || plainInput || password || numeric) return
        val clipboard = runCatching {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            (clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text)?.toString()
        }
        // Only the first clip item is read. Text over 32,768 characters is not offered, and the
        // user is pointed to the system paste instead.
        if (clipboard.isSuccess) {
            val text = clipboard.getOrNull()
            if (text.isNullOrEmpty()) keyboard?.showClipboard(null, "剪贴板暂无可粘贴文本")
            else if (text.length > 32_768) keyboard?.showClipboard(null, "文本较长，请在应用中使用系统粘贴")
            else keyboard?.showClipboard(text, "")
        } else {
            keyboard?.showClipboard(null, "暂时无法读取剪贴板，请重试")
        }
    }

    override fun onEditingGestureEnd() = cancelEditingRequest()

    override fun onOpenEditing() {
        if (awaitingConfigurationInput()) return
        val requestedGeneration = generation
        withEditingPermission(requestedGeneration) {
            keyboard?.showEditing(requestedGeneration)
        }
    }

    private fun withEditingPermission(requestedGeneration: Long, action: () -> Unit) {
        if (!active || requestedGeneration != generation || password || plainInput || editingPending) return
        val view = keyboard ?: return
        // English and numeric input have no composition to check, so the action runs immediately.
        if (english || numeric) return action()
        editingPending = true
        // editingPending blocks a second check while one is in flight. The request number lets the
        // callback ignore itself if editingRequest has moved on since it was issued.
        val requestedEditingRequest = ++editingRequest
        view.setEditingBusy(true)
        controller.inspect(requestedGeneration) { current, failure ->
            if (!active || generation != requestedGeneration || keyboard !== view ||
                requestedEditingRequest != editingRequest) return@inspect
            editingPending = false
            receive(current, failure)
            view.setEditingBusy(false)
            // Editing is refused unless the engine reports an empty preedit. A failure or a
            // missing snapshot also counts as a refusal.
            if (failure != null || current == null || current.preedit.isNotEmpty()) {
                Toast.makeText(this, "请先确认候选，再编辑已输入文字", Toast.LENGTH_SHORT).show()
                return@inspect
            }
            action()
        }
    }

    override fun onEditing(
        action: dev.octopus.ime.ui.EditingAction,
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
        if (keyCode != android.view.KeyEvent.KEYCODE_UNKNOWN) {
            // Selection works by holding Shift around the key. For example, a selecting arrow
            // sends Shift down, arrow down, arrow up, then Shift up, all with one downTime.
            var meta = if (selecting) android.view.KeyEvent.META_SHIFT_ON else 0
            if (action.control) meta = meta or android.view.KeyEvent.META_CTRL_ON
            val downTime = SystemClock.uptimeMillis()
            if (selecting) sendKey(connection, downTime, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_SHIFT_LEFT, meta)
            try {
                sendKey(connection, downTime, android.view.KeyEvent.ACTION_DOWN, keyCode, meta)
                sendKey(connection, downTime, android.view.KeyEvent.ACTION_UP, keyCode, meta)
            } finally {
                // This runs in finally so Shift is released even if sending the key throws, and
                // the editor is never left with Shift held.
                if (selecting) {
                    sendKey(connection, downTime, android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_SHIFT_LEFT, 0)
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
        // A false return means the editor did not handle the context action.
        if (!connection.performContextMenuAction(contextAction)) {
            Toast.makeText(this, "当前输入框不支持此操作", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Events are marked as coming from the virtual keyboard, with the soft keyboard flag and a
     * repeat count of 0.
     */
    private fun sendKey(
        connection: android.view.inputmethod.InputConnection,
        downTime: Long,
        action: Int,
        keyCode: Int,
        metaState: Int,
    ): Boolean = connection.sendKeyEvent(
        android.view.KeyEvent(
            downTime,
            SystemClock.uptimeMillis(),
            action,
            keyCode,
            0,
            metaState,
            KeyCharacterMap.VIRTUAL_KEYBOARD,
            0,
            android.view.KeyEvent.FLAG_SOFT_KEYBOARD,
        ),
    )

    private fun rememberHiddenLanguage() {
        // The language is remembered only for an open bound input in a text editor, so plain,
        // password and numeric fields never overwrite the stored choice.
        if (boundInputOpen && active && !plainInput && !password && !numeric) {
            hiddenEditorEnglish = english
        }
    }

}
