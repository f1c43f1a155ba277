package dev.octopus.ime.service

import android.content.Context
import android.inputmethodservice.InputMethodService
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.PopupMenu
import dev.octopus.ime.config.ContinuationPreference
import dev.octopus.ime.config.KeyboardSettings
import dev.octopus.ime.config.KeyboardSettingsPatch
import dev.octopus.ime.config.NearKeyPreference
import dev.octopus.ime.engine.CandidateWindow
import dev.octopus.ime.engine.EngineController
import dev.octopus.ime.engine.EngineSnapshot
import dev.octopus.ime.ui.KeyboardView

class OctopusInputMethodService : InputMethodService(), KeyboardView.Listener {
    private lateinit var settings: KeyboardSettings
    private lateinit var controller: EngineController
    private var snapshot: EngineSnapshot? = null
    private var english = false
    private var continuationChanging = false
    private var nearKeyChanging = false
    private var engineError: String? = null
    private var password = false
    private var numeric = false
    private var plainInput = false
    internal var active = false
    internal var generation = 0L
    internal var keyboard: KeyboardView? = null

    override fun onWindowCandidate(value: CandidateWindow, index: Int, forget: Boolean) {
        if (awaitingConfigurationInput()) return
        val keyboard = this.keyboard ?: return
        // A window from an earlier input session carries an older generation and is dropped here,
        // as is any tap while direct key input is in effect.
        if (!active || english || password || numeric || plainInput || generation != value.generation) return
        val state = snapshot ?: return
        // The index only means something against the candidate list the window was built from. A
        // newer engine revision, or a window the keyboard no longer shows, would select the wrong
        // entry.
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
                        android.widget.Toast.makeText(this, text, android.widget.Toast.LENGTH_SHORT).show()
                    }
                } else if (this.keyboard == keyboard && keyboard.isCurrentCandidateWindow(value)) {
                    keyboard.failCandidateWindow(window = value)
                    android.widget.Toast.makeText(this, "候选已更新，请重新展开后选择",
                        android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }
        if (forget) controller.forgetWindowCandidate(value, index, onResult)
        else controller.selectWindowCandidate(value, index, onResult)
    }

    override fun onPage(direction: Int) {
        if (awaitingConfigurationInput()) return
        if (!active || english || password || numeric) return
        if (snapshot?.candidates.isNullOrEmpty()) return
        // X11 keysyms Page_Up / Page_Down
        controller.key(generation, if (direction < 0) 0xFF55 else 0xFF56, ::receive)
    }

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
            // The editor action runs only when the engine neither handled the key nor committed
            // text, so Enter first confirms any composition.
            if (active && generation == requested && error == null &&
                result != null && !result.handled && result.commit.isEmpty()
            ) {
                performEditorAction()
            }
        }
    }

    private fun performEditorAction() {
        cancelContinuations()
        val info = currentInputEditorInfo ?: return
        val action = info.imeOptions and EditorInfo.IME_MASK_ACTION
        // The no-enter-action flag wins over any action, so a newline is inserted even when an
        // action is set.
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

    override fun onLanguage() {
        if (awaitingConfigurationInput()) return
        cancelEditingRequest()
        if (!active || password || numeric) return
        if (plainInput) {
            android.widget.Toast.makeText(this, "当前输入框仅接收直接按键", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        cancelContinuations()
        // Pending pinyin is committed before switching to English. The switch happens only if the
        // reply leaves no preedit, so a failed commit keeps Chinese mode.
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

    private fun sendPlainText(text: String) {
        val connection = currentInputConnection ?: return
        // Characters the virtual keymap cannot express, or a failed keymap load, give null. The
        // text is then committed as a literal instead.
        val events = runCatching {
            KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())
        }.getOrNull()
        if (events == null) commitLiteral(text)
        else events.forEach(connection::sendKeyEvent)
    }

    override fun onSettings() {
        if (awaitingConfigurationInput()) return
        val keyboard = this.keyboard ?: return
        val context: Context = this
        val menu = PopupMenu(context, keyboard)
        val themes = listOf("system", "light", "dark")
        // Item ids 0..2 are indexes into themes, so the two lists must stay in the same order.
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
        val height = menu.menu.addSubMenu(0, 30, 5, "按键高度（当前 ${settings.keyHeightDp} dp）")
        listOf(44 to "较小", 47 to "默认", 50 to "中等", 53 to "较大", 56 to "最大").forEach { (value, label) ->
            height.add(3, 100 + value, value, "$label（$value dp）").apply {
                isCheckable = true
                isChecked = settings.keyHeightDp == value
            }
        }
        height.setGroupCheckable(3, true, true)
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
        if (snapshot?.continuationAvailable == true) {
            // This item appears only when the current snapshot reports continuation support.
            menu.menu.add(0, 42, 10, "上屏后联想（离线）").apply {
                isCheckable = true
                isChecked = ContinuationPreference(context).read()
                isEnabled = active && !continuationChanging && !english && !plainInput &&
                    !password && !numeric && engineError == null
            }
        }
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                in 0..2 -> saveSettings(KeyboardSettingsPatch(theme = themes[item.itemId]), false)
                in 10..11 -> changeLayout(if (item.itemId == 10) "qwerty" else "nine")
                20 -> saveSettings(KeyboardSettingsPatch(sound = !settings.sound), false)
                21 -> saveSettings(KeyboardSettingsPatch(haptics = !settings.haptics), false)
                40 -> openLearningSettings()
                41 -> changeNearKey()
                // The toggle reads the stored preference at click time, not the checked state
                // shown when the menu opened.
                42 -> changeContinuation(!ContinuationPreference(this).read())
                43 -> android.widget.Toast.makeText(
                    this,
                    "提供部分近键、音节内换位与重复字母候选；点选才插入，不改已上屏文字。",
                    android.widget.Toast.LENGTH_LONG
                ).show()
                in 144..156 -> saveSettings(KeyboardSettingsPatch(keyHeightDp = item.itemId - 100), false)
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        menu.show()
    }

    private fun changeNearKey() {
        val requested = generation
        val keyboard = this.keyboard ?: return
        if (!active || password || plainInput || numeric || settings.layout != "qwerty") return
        val next = !NearKeyPreference(this).read()
        // The flag blocks a second toggle while a request is in flight.
        if (nearKeyChanging) return
        keyboard.dismissPanel()
        keyboard.showStatus("正在切换拼写辅助…")
        nearKeyChanging = true
        controller.setNearKey(requested, next) { value, error ->
            if (generation == requested) nearKeyChanging = false
            // Stale replies, or replies after the keyboard view was replaced, change no state.
            if (!active || generation != requested || this.keyboard != keyboard) return@setNearKey
            if (error == null) {
                adoptSnapshotState(value)
                engineError = null
                refreshView()
            } else if (error == "COMPOSITION_ACTIVE") {
                refreshView()
                android.widget.Toast.makeText(this, "请先确认候选或清除拼音，再切换拼写辅助",
                    android.widget.Toast.LENGTH_SHORT).show()
            } else {
                refreshView()
                android.widget.Toast.makeText(this, "拼写辅助设置未保存，请重试",
                    android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

}
