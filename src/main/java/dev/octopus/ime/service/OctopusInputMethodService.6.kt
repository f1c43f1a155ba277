package dev.octopus.ime.service

import android.inputmethodservice.InputMethodService
import android.view.View
import android.widget.FrameLayout
import dev.octopus.ime.engine.EditorWriteSession
import dev.octopus.ime.engine.EngineController
import dev.octopus.ime.engine.EngineSnapshot
import dev.octopus.ime.ui.EditorLayout
import dev.octopus.ime.ui.KeyboardView

class OctopusInputMethodService : InputMethodService(), KeyboardView.Listener {
    private lateinit var controller: EngineController
    /**
     * The lambda reads currentInputConnection on each use, so writes follow the editor that is
     * bound at that moment.
     */
    private val editorWrites = EditorWriteSession { currentInputConnection }
    private var inputHost: FrameLayout? = null
    internal var keyboard: KeyboardView? = null
    internal var active = false
    internal var generation = 0L
    internal var lookup: ExtensionTarget? = null
    private var snapshot: EngineSnapshot? = null
    private var inputBindingSerial = 0L
    private var boundInputOpen = false
    private var hiddenResumeFailureGeneration: Long? = null
    private var configurationFailureGeneration: Long? = null
    private var engineError: String? = null
    private var writeRejected = false
    private var lookupInsertUnconfirmed = false
    private var english = false
    private var numeric = false
    private var password = false
    private var plainInput = false
    private var editorLayout: EditorLayout? = null
    private var selectionStart = -1
    private var selectionEnd = -1

    private fun refreshView() {
        val view = keyboard ?: return
        refreshLookupEntry()
        view.setDebugButtonDispatchEnabled(syntheticRotationDiagnostics())
        view.setEditingAllowed(!password && !plainInput)
        view.updateEditingSelection(selectionStart, selectionEnd, generation)
        view.setPanelsAllowed(!plainInput && !password && !numeric)
        view.setEnglish(english)
        view.setEditorLayout(editorLayout)
        // Failure notices apply only to the generation that recorded them, so a stale failure
        // stops showing once the generation moves on. The hidden-resume notice outranks the
        // configuration one.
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
        // Without a snapshot, continuations are cleared and tagged with generation and revision 0.
        val currentSnapshot = snapshot
        view.updateContinuations(
            if (active && !english && !plainInput && !password && !numeric && currentSnapshot?.continuationEnabled == true &&
                currentSnapshot.continuationAvailable
            ) currentSnapshot.continuations else emptyList(),
            currentSnapshot?.generation ?: 0L,
            currentSnapshot?.revision ?: 0L
        )
        // While pinyin is being composed, the action key confirms the text instead of running the
        // editor action.
        view.setActionLabel(if (currentSnapshot?.preedit?.isNotEmpty() == true && !english) "确认" else actionLabel())
        // These run after the update above and replace its status. When both flags are set, the
        // unconfirmed-insert notice is shown last and stays visible.
        if (writeRejected) view.showStatus("当前输入框未接受文字，请重新输入")
        if (lookupInsertUnconfirmed) view.showStatus("未确认插入结果，请检查输入框后再操作")
    }

    /**
     * Identity checks plus the binding serial fail after any rebind, even when the new editor
     * objects look equal to the old ones.
     */
    internal fun lookupEditorSame(mode: ExtensionTarget): Boolean =
        currentInputEditorInfo === mode.info &&
            currentInputConnection === mode.connection &&
            inputBindingSerial == mode.serial &&
            editorPolicy(currentInputEditorInfo) == mode.policy

    /**
     * The lookup entry is enabled only while nothing is being composed, no lookup is open, and
     * pending editor writes allow a handoff for this generation.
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

    private fun lookupTargetCurrent(mode: ExtensionTarget): Boolean =
        lookupEditorSame(mode) &&
            selectionStart == mode.start && selectionEnd == mode.end &&
            boundInputOpen &&
            extensionPermissionCurrent(mode)

    /**
     * This matches lookupTargetCurrent except that it checks extensionPermissionConfirmed instead
     * of extensionPermissionCurrent.
     */
    internal fun lookupTargetConfirmed(mode: ExtensionTarget): Boolean =
        lookupEditorSame(mode) &&
            selectionStart == mode.start && selectionEnd == mode.end &&
            boundInputOpen &&
            extensionPermissionConfirmed(mode)

    /**
     * Clearing first keeps exactly one lookup child in the host. Nothing happens if the host is
     * not attached.
     */
    private fun showLookupView(view: View, heightPx: Int = FrameLayout.LayoutParams.WRAP_CONTENT) {
        inputHost?.let { host ->
            host.removeAllViews()
            host.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx))
        }
    }

}
