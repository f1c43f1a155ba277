package dev.octopus.ime.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.FrameLayout
import dev.octopus.ime.account.AccountAccess
import dev.octopus.ime.backend.SampleBackendTransport
import dev.octopus.ime.config.ExtensionSettings
import dev.octopus.ime.config.KeyboardSettings
import dev.octopus.ime.config.SettingsStore
import dev.octopus.ime.engine.ConfigurationRebindPermit
import dev.octopus.ime.engine.DeleteRepeatGate
import dev.octopus.ime.engine.EditorWriteSession
import dev.octopus.ime.engine.EngineController
import dev.octopus.ime.engine.EngineSnapshot
import dev.octopus.ime.engine.ProcessEngine
import dev.octopus.ime.extension.ExtensionFactory
import dev.octopus.ime.extension.ExtensionManagement
import dev.octopus.ime.extension.ExtensionRegistry
import dev.octopus.ime.extension.api.InvalidateReason
import dev.octopus.ime.phrases.UserPhrases
import dev.octopus.ime.ui.EditorLayout
import dev.octopus.ime.ui.KeyboardView
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

class OctopusInputMethodService : InputMethodService(), KeyboardView.Listener {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Each single-thread executor runs its tasks one at a time in submission order.
     */
    private val management = Executors.newSingleThreadExecutor()
    private val deleteReads = Executors.newSingleThreadExecutor()
    private val lookupMock: Boolean by lazy { SampleBackendTransport.className(this) != null }
    /**
     * An extension is usable when it needs no broker, has a backend, or the sample transport class
     * is present.
     */
    private fun extensionAvailable(factory: ExtensionFactory) = !factory.needsBroker || factory.backend != null || lookupMock
    private val extensionRegistry by lazy {
        // If discovery throws, the registry stays null. Settings refreshes still close stale
        // lookups, but they return before touching keyboard entries or the lookup entry.
        runCatching { ExtensionRegistry.discover(this) }.getOrNull()
    }
    private var extensionSettings = ExtensionSettings()
    private var extensionSettingsReadable = false
    private fun refreshExtensionSettings() {
        val loaded = runCatching { SettingsStore(this).readExtensions() }.getOrNull()
        extensionSettingsReadable = loaded != null
        // A failed read keeps the last settings for ordering but clears the readable flag, which
        // hides every extension entry below.
        if (loaded != null) extensionSettings = loaded
        val currentLookup = lookup
        // An unreadable store also closes the open lookup. So does a disabled extension or a
        // permission epoch that no longer matches the one the lookup was opened with.
        if (currentLookup != null && (loaded == null ||
                !loaded.enabled(currentLookup.id) || loaded.epoch(currentLookup.id) != currentLookup.permissionEpoch)) {
            closeLookup(true, InvalidateReason.DISABLED)
        }
        val registry = extensionRegistry ?: return
        keyboard?.setExtensionEntries(
            ExtensionManagement.ordered(registry.descriptors, extensionSettings)
                .filter { extensionSettingsReadable && extensionSettings.enabled(it.id) }
                .map {
                val factory = registry.factory(it)
                KeyboardView.ExtensionEntry(factory.id, factory.title, factory.icon,
                    !registry.loadFailed(factory.id) && extensionAvailable(factory), false)
            }
        )
        refreshLookupEntry()
    }
    /**
     * This is a cheap check against the in-memory settings and the cached account epoch. Use
     * extensionPermissionConfirmed where a fresh read is needed.
     */
    private fun extensionPermissionCurrent(target: ExtensionTarget) =
        extensionSettings.enabled(target.id) &&
            extensionSettings.epoch(target.id) == target.permissionEpoch &&
            (target.accountEpoch == null || AccountAccess.currentCached(this, target.accountEpoch))
    /**
     * Unlike extensionPermissionCurrent, this reads the store again and uses the non-cached
     * account check. Any exception counts as not confirmed.
     */
    fun extensionPermissionConfirmed(target: ExtensionTarget) = runCatching {
        val current = SettingsStore(this).readExtensions()
        current.enabled(target.id) && current.epoch(target.id) == target.permissionEpoch &&
            (target.accountEpoch == null || AccountAccess.current(this, target.accountEpoch))
    }.getOrDefault(false)
    private fun syntheticLookup(): Boolean {
        // Only debuggable builds of the controls package, editing their own field.
        val privileged = applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0 &&
            packageName == "dev.octopus.controls" &&
            currentInputEditorInfo?.packageName == packageName
        // This needs a debuggable build, this exact package, the service's own editor and the
        // synthetic lookup option all together.
        return privileged && currentInputEditorInfo?.privateImeOptions == "dev.octopus.synthetic.lookup"
    }
    // Synthetic lifecycle evidence is recorded only for debuggable builds.
    private val syntheticLifecycle = JSONArray()
    private fun traceSyntheticLifecycle(event: String, restarting: Boolean? = null) {
        // Rotation tracing is limited to debuggable builds editing their own field with the
        // rotation option.
        if (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE == 0 ||
            currentInputEditorInfo?.packageName != packageName ||
            currentInputEditorInfo?.privateImeOptions != "dev.octopus.synthetic.rotation") return
        // The trace is capped at 64 events, dropping the oldest first.
        if (syntheticLifecycle.length() >= 64) syntheticLifecycle.remove(0)
        val rebindState = editorWrites.captureForRebind(generation, currentInputConnection)
        // A composition counts as observed only with a non-negative start and a non-empty span.
        val observedComposition = observedComposingStart >= 0 && observedComposingEnd > observedComposingStart
        // observedEndMatches needs the end to be the rebind composing start plus the preedit
        // length. For example, start 10 with preedit "abc" gives 13. The earlier isNullOrEmpty
        // test keeps requireNotNull from throwing.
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
    private var controller: EngineController? = null
    private var snapshot: EngineSnapshot? = null
    private var lookup: ExtensionTarget? = null
    private var lookupInsertUnconfirmed = false
    private var lookupTestTrace = JSONObject()
    private var separatorPending: Pair<Long, Long>? = null
    private var rawLiteralPending: Pair<Long, Long>? = null

    private var english = false
    var active = false
    var generation = 0L
    var keyboard: KeyboardView? = null
    private var inputHost: FrameLayout? = null
    private val accountChanges = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            AccountAccess.refresh(this@OctopusInputMethodService)
            lookup?.accountEpoch?.let {
                // This runs before the settings refresh, so a changed account epoch closes the
                // lookup with SCOPE_CHANGED.
                if (AccountAccess.epochCached(this@OctopusInputMethodService) != it) closeLookup(true, InvalidateReason.SCOPE_CHANGED)
            }
            refreshExtensionSettings()
        }
    }
    private val extensionChanges = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refreshExtensionSettings()
    }
    private var inputBindingSerial = 0L
    private var plainInput = false
    private var configurationResume: ConfigurationResume? = null
    private var pendingConfigurationResume: ConfigurationResume? = null
    private var configurationFailureGeneration: Long? = null
    private var configurationProbe: Pair<EditorInfo, InputConnection>? = null
    private var numeric = false
    private var password = false
    private var hiddenCompositionResume: ConfigurationResume? = null
    private var hiddenResumeFailureGeneration: Long? = null
    private var continuationChanging = false
    private var hiddenEditorEnglish: Boolean? = null
    private var boundEditorPolicy: ConfigurationRebindPermit.EditorPolicy? = null
    private var boundInputOpen = false
    private var writeRejected = false
    private var nearKeyChanging = false
    private var editingPending = false
    private var editingRequest = 0L
    private var engineError: String? = null
    private val editorWrites = EditorWriteSession()
    /**
     * A value of -1 means no composing span has been observed.
     */
    private var observedComposingStart = -1
    private var observedComposingEnd = -1
    private val deleteRepeats = DeleteRepeatGate()
    private var editorLayout = EditorLayout()
    var configurationTrace = JSONObject()
    private var selectionStart = -1
    private var selectionEnd = -1

    private var appliedSnapshotRevision: Long? = null
    private var settings = KeyboardSettings()
    private var loadedPhrases: UserPhrases? = null
    private var phraseRequest = 0L

    override fun onCreate() {
        super.onCreate()
        controller = ProcessEngine.get(this)
        contentResolver.registerContentObserver(AccountAccess.uri(this), false, accountChanges)
        val filter = IntentFilter(ExtensionManagement.action(this))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The export flag exists from Android 13. Marking the receiver not exported keeps
            // broadcasts from other apps out.
            registerReceiver(extensionChanges, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(extensionChanges, filter)
        }
    }
}
