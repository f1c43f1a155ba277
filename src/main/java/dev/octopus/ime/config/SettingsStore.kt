/*
 * Stores keyboard settings and extension settings together as one JSON document in no-backup
 * storage, written through AtomicFile. Every public operation runs inside locked, so each
 * read-modify-write cycle sees and replaces a whole document. Updates read both parts, apply the
 * change and validate it, raise the shared revision, then write both parts back with that same
 * revision. Reading throws on an unknown format version or on malformed extension data, and never
 * falls back to defaults in those cases.
 */
package dev.octopus.ime.config

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONArray
import org.json.JSONObject

class SettingsStore(context: Context) {
    private val directory = File(context.noBackupFilesDir, "octopus/config")

    // Serializes access within the process and, through a file lock, across processes.
    private inline fun <T> locked(block: () -> T): T = synchronized(processLock) {
        // The directory is created on demand on every locked call; failure throws
        // IllegalStateException.
        if (!directory.isDirectory && !directory.mkdirs()) error("CONFIG_STORAGE_UNAVAILABLE")
        RandomAccessFile(File(directory, "settings.lock"), "rw").use { file ->
            file.channel.lock().use { block() }
        }
    }

    fun read(): KeyboardSettings = locked { readUnlocked() }
    private fun readUnlocked(): KeyboardSettings = readDocument().first

    private fun readDocument(): Pair<KeyboardSettings, ExtensionSettings> {
        val file = File(directory, "settings.json")
        val atomic = AtomicFile(file)
        // Defaults are returned only when neither the base file nor its backup exists, since
        // AtomicFile can still restore a backup left by an interrupted write.
        if (!atomic.baseFile.exists() && !File(directory, "settings.json.bak").exists()) return KeyboardSettings() to ExtensionSettings()
        val value = JSONObject(atomic.openRead().bufferedReader().use { it.readText() })
        // optInt yields 0 for a missing key, so a document without formatVersion is rejected too.
        require(value.optInt("formatVersion") == 1) { "CONFIG_VERSION_UNSUPPORTED" }
        val settings = KeyboardSettings(
            value.getString("theme"),
            value.getString("layout"),
            value.getInt("keyHeightDp"),
            value.getBoolean("sound"),
            value.getBoolean("haptics"),
            value.getLong("revision"),
        )
        settings.validate()
        require(settings.revision >= 0) { "INVALID_CONFIG: revision" }
        val extensionObject = if (value.has("extensions")) value.getJSONObject("extensions") else JSONObject()
        val revocationObject = if (extensionObject.has("revocations")) extensionObject.getJSONObject("revocations") else JSONObject()
        require(revocationObject.length() <= 256) { "INVALID_CONFIG: extensions" }
        // org.json parses whole numbers as Int or Long, so 5 becomes 5L; fractional or string
        // values are rejected.
        val revocations = revocationObject.keys().asSequence().associateWith {
            when (val stored = revocationObject.get(it)) {
                is Int, is Long -> (stored as Number).toLong()
                else -> throw IllegalArgumentException("INVALID_CONFIG: extensions")
            }
        }
        // An absent array reads as an empty list; more than 64 entries or any non-string entry
        // throws.
        fun ids(name: String): List<String> {
            val array = if (extensionObject.has(name)) extensionObject.getJSONArray(name) else JSONArray()
            require(array.length() <= 64) { "INVALID_CONFIG: extensions" }
            return (0 until array.length()).map { index ->
                val item = array.get(index)
                require(item is String) { "INVALID_CONFIG: extensions" }
                item
            }
        }
        // The extension part takes its revision from the settings, so one counter covers the whole
        // document.
        val extensions = ExtensionSettings(ids("order"), ids("disabled"), settings.revision, revocations)
        extensions.validate()
        return settings to extensions
    }

    fun write(settings: KeyboardSettings): KeyboardSettings = update { settings }
    fun readExtensions(): ExtensionSettings = locked { readDocument().second }

    /**
     * The document is re-read after writing and compared with what was written, so an unconfirmed
     * save throws instead of returning a revision.
     */
    fun revokeExtensionSessions(id: String): Long = locked {
        val (settings, extensions) = readDocument()
        val updated = extensions.revoke(id)
        writeDocument(settings.copy(revision = updated.revision), updated)
        val confirmed = readDocument()
        check(confirmed == (settings.copy(revision = updated.revision) to updated)) { "CONFIG_SAVE_UNCONFIRMED" }
        updated.revision
    }

    fun updateExtensions(patch: ExtensionSettingsPatch): ExtensionSettings = locked {
        val (settings, current) = readDocument()
        // A null field in the patch keeps the current list.
        val updated = current.copy(order = patch.order?.toList() ?: current.order, disabled = patch.disabled?.toList() ?: current.disabled)
        updated.validate()
        // A patch that changes nothing returns without writing or raising the revision.
        if (updated == current) return@locked current
        check(current.revision < Long.MAX_VALUE) { "CONFIG_REVISION_OVERFLOW" }
        val revision = current.revision + 1
        val revocations = current.revocations.toMutableMap()
        // Only newly disabled ids are stamped with the new revision: disabled [a] becoming [a, b]
        // at revision 7 sets revocations[b] = 8; re-enabled ids keep their old entry.
        for (id in updated.disabled - current.disabled.toSet()) revocations[id] = revision
        val result = updated.copy(revision = revision, revocations = revocations.toMap())
        result.validate()
        writeDocument(settings.copy(revision = revision), result)
        result
    }

    fun update(transform: (KeyboardSettings) -> KeyboardSettings): KeyboardSettings = locked {
        val (current, extensions) = readDocument()
        val updated = transform(current)
        updated.validate()
        // The transform's own revision is ignored, so only changes to other fields cause a write.
        if (updated.copy(revision = current.revision) == current) return@locked current
        check(current.revision < Long.MAX_VALUE) { "CONFIG_REVISION_OVERFLOW" }
        val result = updated.copy(revision = current.revision + 1)
        writeDocument(result, extensions.copy(revision = result.revision))
        result
    }

    private fun writeDocument(value: KeyboardSettings, extensions: ExtensionSettings) {
        val document = JSONObject().put("formatVersion", 1).put("theme", value.theme).put("layout", value.layout)
            .put("keyHeightDp", value.keyHeightDp).put("sound", value.sound).put("haptics", value.haptics)
            .put("revision", value.revision).put("extensions", JSONObject().put("order", JSONArray(extensions.order)).put("disabled", JSONArray(extensions.disabled)).put("revocations", JSONObject(extensions.revocations)))
        val atomic = AtomicFile(File(directory, "settings.json"))
        val stream = atomic.startWrite()
        // On failure the partial write is discarded, the previous file stays in place, and the
        // exception propagates.
        try { stream.write(document.toString().toByteArray()); atomic.finishWrite(stream) } catch (error: Exception) { atomic.failWrite(stream); throw error }
    }

    companion object {
        private val processLock = Any()
    }
}
