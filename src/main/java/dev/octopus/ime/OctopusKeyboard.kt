/*
 * Static entry points a host app calls to inspect, configure and launch the Octopus input method.
 * Status combines the system's list of enabled input methods, the secure default-input-method
 * setting and the resource installer's state string. Settings, extensions, learning preferences
 * and user phrases are delegated to stores or managers built fresh on each call, so this object
 * holds no state of its own between calls. The methods that start screens first check that the
 * given activity is still alive.
 */
package dev.octopus.ime

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.inputmethod.InputMethodManager

import dev.octopus.ime.config.ExtensionSettingsPatch
import dev.octopus.ime.config.KeyboardExtensions
import dev.octopus.ime.config.KeyboardSettings
import dev.octopus.ime.config.KeyboardSettingsPatch
import dev.octopus.ime.config.SettingsStore
import dev.octopus.ime.extension.ExtensionManagement
import dev.octopus.ime.learning.LearningPreferenceStore
import dev.octopus.ime.learning.LearningSettings
import dev.octopus.ime.learning.LearningSettingsActivity
import dev.octopus.ime.phrases.PhraseSettingsActivity
import dev.octopus.ime.phrases.UserPhrase
import dev.octopus.ime.phrases.UserPhraseStore
import dev.octopus.ime.phrases.UserPhrases
import dev.octopus.ime.resources.ResourceInstaller

import java.io.File
import java.io.IOException

public object OctopusKeyboard {
    /**
     * Fully qualified class name of the input method service, paired with the app's package to
     * build the component the status checks compare against.
     */
    private const val SERVICE = "dev.octopus.ime.service.OctopusInputMethodService"

    @JvmStatic
    public fun isInputMethodProcess(context: Context): Boolean {
        // On API 28 and later the name comes from Application; if reading /proc fails on older
        // versions, the name is null and the method returns false.
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            // Before API 28 the process name is read from the NUL-terminated cmdline
            runCatching {
                File("/proc/self/cmdline").readText().substringBefore('\u0000')
            }.getOrNull()
        }
        // True only inside the dedicated keyboard process, e.g. package "com.example" must be
        // running as "com.example:octopus_ime".
        return processName == "${context.packageName}:octopus_ime"
    }

    @JvmStatic
    public fun getStatus(context: Context): KeyboardStatus {
        val component = ComponentName(context.packageName, SERVICE)
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Enabled when any enabled input method's service component equals this keyboard's
        // component.
        val enabled = manager.enabledInputMethodList.any { method ->
            ComponentName(method.serviceInfo.packageName, method.serviceInfo.name) == component
        }
        // A missing or unparsable secure setting yields null, which never equals the component, so
        // selected is false.
        val selected = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.DEFAULT_INPUT_METHOD
        )?.let { ComponentName.unflattenFromString(it) } == component
        // The sdkVersion field keeps its default value here.
        return KeyboardStatus(enabled, selected, ResourceInstaller(context).state())
    }

    @JvmStatic
    public fun openEnableSettings(activity: Activity) {
        // Starting an activity from a finishing or destroyed one is refused up front, and the
        // other open methods use the same guard and message.
        if (activity.isFinishing || activity.isDestroyed) {
            throw IllegalStateException("ACTIVITY_UNAVAILABLE")
        }
        activity.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
    }

    @JvmStatic
    public fun showInputMethodPicker(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) {
            throw IllegalStateException("ACTIVITY_UNAVAILABLE")
        }
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showInputMethodPicker()
    }

    @JvmStatic
    public fun getSettings(context: Context): KeyboardSettings = SettingsStore(context).read()

    @JvmStatic
    public fun getExtensions(context: Context): KeyboardExtensions = ExtensionManagement.get(context)

    @JvmStatic
    public fun updateExtensions(
        context: Context,
        patch: ExtensionSettingsPatch
    ): KeyboardExtensions = ExtensionManagement.update(context, patch)

    @JvmStatic
    public fun revokeExtensionSessions(context: Context, id: String): Long =
        ExtensionManagement.revokeSessions(context, id)

    /**
     * Learning preferences live under octopus/config in the no-backup directory.
     */
    @JvmStatic
    public fun getLearningSettings(context: Context): LearningSettings =
        LearningPreferenceStore(
            File(context.noBackupFilesDir, "octopus/config")
        ).read()

    @JvmStatic
    public fun openLearningSettings(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) {
            throw IllegalStateException("ACTIVITY_UNAVAILABLE")
        }
        activity.startActivity(Intent(activity, LearningSettingsActivity::class.java))
    }

    /**
     * Phrases live under octopus/phrases in the no-backup directory, and both read and replace can
     * throw IOException.
     */
    @JvmStatic
    @Throws(IOException::class)
    public fun getUserPhrases(context: Context): UserPhrases =
        UserPhraseStore(File(context.noBackupFilesDir, "octopus/phrases")).read()

    /**
     * The caller passes the revision it last read together with the complete new item list, and
     * the store's returned UserPhrases is handed straight back.
     */
    @JvmStatic
    @Throws(IOException::class)
    public fun replaceUserPhrases(
        context: Context,
        expectedRevision: Long,
        items: List<UserPhrase>
    ): UserPhrases = UserPhraseStore(
        File(context.noBackupFilesDir, "octopus/phrases")
    ).replace(expectedRevision, items)

    @JvmStatic
    public fun openPhraseSettings(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) {
            throw IllegalStateException("ACTIVITY_UNAVAILABLE")
        }
        activity.startActivity(Intent(activity, PhraseSettingsActivity::class.java))
    }

    /**
     * Writes the whole settings object, with no merge against what is stored.
     */
    @JvmStatic
    public fun updateSettings(context: Context, settings: KeyboardSettings): KeyboardSettings =
        SettingsStore(context).write(settings)

    /**
     * Each null patch field keeps the current value, e.g. a patch with only sound set changes
     * sound and leaves theme, layout, keyHeightDp and haptics as read; fields of KeyboardSettings
     * outside the patch are carried over by copy.
     */
    @JvmStatic
    public fun updateSettings(context: Context, patch: KeyboardSettingsPatch): KeyboardSettings =
        SettingsStore(context).update { current ->
            current.copy(
                theme = patch.theme ?: current.theme,
                layout = patch.layout ?: current.layout,
                keyHeightDp = patch.keyHeightDp ?: current.keyHeightDp,
                sound = patch.sound ?: current.sound,
                haptics = patch.haptics ?: current.haptics
            )
        }

    /**
     * Returns the absolute path of the File that prepare produces.
     */
    @JvmStatic
    public fun prepareResources(context: Context): String =
        ResourceInstaller(context).prepare().absolutePath

    @JvmStatic
    public fun getCapabilities(context: Context): Map<String, Boolean> {
        // Only the states "ready", "fallback" and "update_available" count as ready; any other
        // state string turns every resource-backed capability off.
        val state = ResourceInstaller(context).state()
        val ready = setOf("ready", "fallback", "update_available").contains(state)
        // The linked map keeps this key order, and speech and rewrite are false whatever the
        // resource state.
        return linkedMapOf(
            "offlinePinyin" to ready,
            "nineKey" to ready,
            "syllableSelection" to ready,
            "speech" to false,
            "rewrite" to false
        )
    }
}
