package dev.octopus.ime.service

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.view.ContextThemeWrapper
import android.view.View
import android.view.inputmethod.EditorInfo
import dev.octopus.ime.account.AccountAccess
import dev.octopus.ime.backend.DirectBackendTransport
import dev.octopus.ime.backend.SampleBackendTransport
import dev.octopus.ime.config.ExtensionSettings
import dev.octopus.ime.config.KeyboardSettings
import dev.octopus.ime.engine.EditorWriteSession
import dev.octopus.ime.engine.EngineController
import dev.octopus.ime.engine.EngineSnapshot
import dev.octopus.ime.extension.ExtensionPlatform
import dev.octopus.ime.extension.ExtensionRuntime
import dev.octopus.ime.extension.api.InvalidateReason
import dev.octopus.ime.phrases.UserPhrases
import dev.octopus.ime.ui.KeyboardView
import org.json.JSONObject

class OctopusInputMethodService : InputMethodService(), KeyboardView.Listener {
    internal var active = false
    private var appliedSnapshotRevision: Long? = null
    private var configurationResume: ConfigurationResume? = null
    private lateinit var controller: EngineController
    private var english = false
    internal var generation = 0L
    private var inputBindingSerial = 0L
    internal var keyboard: KeyboardView? = null
    private var numeric = false
    private var password = false
    private var pendingConfigurationResume: ConfigurationResume? = null
    private var plainInput = false
    private var snapshot: EngineSnapshot? = null
    private var selectionStart = 0
    private var selectionEnd = 0
    private lateinit var settings: KeyboardSettings
    private lateinit var extensionSettings: ExtensionSettings
    private lateinit var editorWrites: EditorWriteSession
    private var phraseRequest = 0L
    private var loadedPhrases: UserPhrases? = null
    private var extensionSettingsReadable = false
    private var lookup: ExtensionTarget? = null
    private var lookupInsertUnconfirmed = false
    internal lateinit var configurationTrace: JSONObject
    private lateinit var lookupTestTrace: JSONObject

    override fun onExtension(id: String) {
        refreshExtensionSettings()
        if (!extensionSettingsReadable || !extensionSettings.enabled(id)) return
        val registry = getExtensionRegistry() ?: return
        // Only an id that matches exactly one descriptor opens.
        val descriptor = registry.descriptors.singleOrNull { it.id == id } ?: return
        if (registry.loadFailed(id)) return
        val factory = registry.factory(descriptor)
        if (!extensionAvailable(factory)) { keyboard?.showStatus("请升级此扩展后重试"); return }
        val info = currentInputEditorInfo ?: return
        val connection = currentInputConnection ?: return
        val snapshot = snapshot ?: return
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
        val mockBroker = lookupMock && factory.needsBroker
        // A lease is taken only for a real backend. A mocked broker needs neither lease nor epoch.
        val accountLease = if (factory.backend == null || mockBroker) null else AccountAccess.capture(this)
        val accountEpoch = if (factory.backend != null) accountLease?.epoch
        else if (factory.needsAccount && !mockBroker) AccountAccess.epoch(this) else null
        // A required account with no epoch opens the login screen instead of the lookup.
        if (factory.needsAccount && !mockBroker && accountEpoch == null) {
            keyboard?.showStatus("请在 App 中登录后使用")
            val app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            // Prefer the app-declared login activity; otherwise fall back to the launcher intent.
            val loginClass = app.metaData?.getString("dev.octopus.ime.LOGIN_ACTIVITY")
            val loginIntent = if (loginClass != null) {
                Intent().setComponent(ComponentName(
                    packageName, if (loginClass.startsWith(".")) packageName + loginClass else loginClass))
            } else packageManager.getLaunchIntentForPackage(packageName)
            if (loginIntent != null) {
                // Failing to start the login screen is ignored. The status message has already
                // been shown.
                runCatching { startActivity(loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            return
        }
        // The backend and the captured credential must use the same scheme.
        if (accountLease != null && factory.backend?.scheme != accountLease.credential.scheme) {
            keyboard?.showStatus("当前账号不支持此功能"); return
        }
        val extensionEpoch = extensionSettings.epoch(id)
        // These values are frozen into the target so later checks compare against the state when
        // the lookup opened, not the live fields.
        val inputBindingSerial = inputBindingSerial
        val start = selectionStart; val end = selectionEnd
        val englishMode = english
        val editorPolicy = editorPolicy(info)
        val mode = ExtensionTarget(
            id, extensionEpoch, info, connection, inputBindingSerial,
            start, end, englishMode, editorPolicy, accountEpoch)
        // This teardown runs before lookup is set, so anything it triggers still sees no open
        // lookup. After it, the engine session and snapshot are gone, and bumping phraseRequest
        // makes any phrase load still in flight stale.
        discardConfigurationResume(); discardHiddenComposition(); stopHeldDeletes(); cancelEditingRequest()
        active = false
        editorWrites.end(); controller.end(generation)
        this.snapshot = null; appliedSnapshotRevision = null
        phraseRequest += 1; loadedPhrases = null; lookup = mode
        val pageBaseContext = applicationContext.createConfigurationContext(resources.configuration)
        val pageContext = ContextThemeWrapper(pageBaseContext, android.R.style.Theme_Material_Light_NoActionBar)
        val platform = object : ExtensionPlatform {
            override fun targetCurrent() = lookupTargetCurrent(mode)
            override fun show(view: View, height: Int) {
                // A stale platform object must not show its view once another lookup replaced it
                // or the target changed.
                if (lookup !== mode || !lookupTargetCurrent(mode)) return
                showLookupView(view, height)
            }
            override fun close(restoreEditor: Boolean) {
                if (lookup === mode) closeLookup(restoreEditor)
            }
            override fun commitRestored(text: String): Boolean {
                if (active && lookupTargetConfirmed(mode)) {
                    val translationGeneration = generation
                    // The generation is captured so the commit is refused if the editor restarts
                    // between the check and the write.
                    val accepted = editorWrites.commitLiteral(translationGeneration, text,
                        { active },
                        { generation == translationGeneration && lookupTargetConfirmed(mode) })
                    // A refused commit is recorded as an unconfirmed insert.
                    lookupInsertUnconfirmed = !accepted
                    return accepted
                }
                return false
            }

            override fun confirmIdentity() {
                if (lookup !== mode || !lookupTargetCurrent(mode)) return
                val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return
                closeLookup(false)
                startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            override fun showStatus(message: String) {
                // Status still shows after this lookup closed (lookup == null), but never while a
                // different lookup is open.
                if ((lookup == null || lookup === mode) && lookupTargetCurrent(mode)) {
                    keyboard?.showStatus(message)
                }
            }
            override fun imageTransfer(current: () -> Boolean) =
                LookupImageTransfer(this@OctopusInputMethodService, current, mode)
        }
        try {
            // The callback argument is not used. The transport depends only on mock mode, backend
            // and lease.
            val transportEndpoint: (() -> Unit) -> LookupTransport = { _ ->
                if (lookupMock && factory.needsBroker) SampleBackendTransport(this@OctopusInputMethodService)
                else if (factory.backend != null && accountLease != null) DirectBackendTransport(
                    this@OctopusInputMethodService, factory.backend!!,
                    factory.actions, factory.insertAction, factory.insertMapping?.idParam, accountLease,
                    { lookup === mode && lookupTargetCurrent(mode) },
                    { lookupTargetConfirmed(mode) },
                    resultContract = requireNotNull(factory.resultContract))
                else LookupNullTransport()
            }
            // Cap the panel at 500dp or 65% of the screen height.
            val density = resources.displayMetrics.density
            // For example, density 3 and 2400px height give min(1500, 1560) = 1500px.
            val height = minOf((500 * density).toInt(),
                (resources.displayMetrics.heightPixels * 0.65f).toInt())
            mode.runtime = ExtensionRuntime(
                pageContext, controller, settings, platform,
                transportEndpoint, factory, height, lookupMock && factory.needsBroker)
            mode.runtime?.open()
            // If opening moved the target away while this lookup is still current, it closes and
            // restores the editor.
            if (lookup === mode && !lookupTargetCurrent(mode)) closeLookup(true)
        } catch (error: Exception) {
            // Any failure while building or opening the runtime closes this lookup and restores
            // the editor.
            if (lookup === mode) closeLookup(true)
        }
    }

    internal fun closeLookup(restore: Boolean, reason: InvalidateReason = InvalidateReason.CLOSED) {
        val target = lookup ?: return
        val sameEditor = lookupEditorSame(target)
        val capturedBindingSerial = inputBindingSerial
        val capturedGeneration = generation; val capturedEditorInfo = currentInputEditorInfo
        val capturedConnection = currentInputConnection
        if (syntheticLookup()) lookupTestTrace.put("closeStart", target.start)
            .put("closeSelection", selectionStart).put("closeGeneration", generation)
            .put("closeRestore", restore)
        // Lookup is cleared before the runtime closes, so a close() call from the platform during
        // runtime teardown fails its lookup === mode check and does not re-enter.
        lookup = null
        try {
            // A failing runtime close is ignored so the panel swap and editor restore below still
            // run.
            target.runtime?.close(reason)
        } catch (error: Exception) {
        }
        // The runtime close or showLookupView may rebind input. Any change in binding serial,
        // generation, editor info or connection since entry stops the restore.
        fun stillClosingTarget() = lookup == null && inputBindingSerial == capturedBindingSerial &&
            generation == capturedGeneration && currentInputEditorInfo === capturedEditorInfo &&
            currentInputConnection === capturedConnection
        if (!stillClosingTarget()) return
        keyboard?.let { showLookupView(it) }
        // This is checked again because showLookupView ran after the first check.
        if (!restore || !isInputViewShown || !stillClosingTarget()) return
        startEditor(currentInputEditorInfo,
            if (sameEditor) target.language else null, selectionStart to selectionEnd)
        if (syntheticLookup()) lookupTestTrace.put("restoredGeneration", generation)
    }

    private fun actionLabel(): String {
        val editorInfo = currentInputEditorInfo
        // With IME_FLAG_NO_ENTER_ACTION set, or with no editor, the key always reads as newline.
        if (editorInfo == null || editorInfo.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) return "换行"
        // An explicit editor action label takes precedence over the label derived from the action
        // mask.
        return editorInfo.actionLabel?.toString() ?: when (editorInfo.imeOptions and EditorInfo.IME_MASK_ACTION) {
            EditorInfo.IME_ACTION_GO -> "前往"; EditorInfo.IME_ACTION_SEARCH -> "搜索"
            EditorInfo.IME_ACTION_SEND -> "发送"; EditorInfo.IME_ACTION_NEXT -> "下一项"
            EditorInfo.IME_ACTION_DONE -> "完成"; EditorInfo.IME_ACTION_PREVIOUS -> "上一项"
            else -> "换行"
        }
    }

    private fun awaitingConfigurationInput(): Boolean {
        if (pendingConfigurationResume == null) return false
        // Each blocked handler call is counted in the trace while a configuration resume is
        // pending.
        configurationTrace.put("blockedInputHandlers", configurationTrace.optInt("blockedInputHandlers") + 1)
        keyboard?.showStatus("正在恢复输入，请稍候"); return true
    }
}
