/*
 * Keeps a revisioned list of user phrases as a JSON file in one directory, with an optimistic
 * revision check on writes. Every public call runs inside locked, which holds a process-wide
 * monitor and an exclusive lock on a lock file, so reads and writes never interleave. replace
 * reads the current state, compares revisions, validates, writes a new file and swaps it in
 * through a backup. read first restores any leftover backup, then decodes and validates. With no
 * saved file, the built-in defaults come back at revision 0, so the first replace must pass 0 and
 * produces revision 1.
 */
package dev.octopus.ime.phrases

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import org.json.JSONArray
import org.json.JSONObject

class UserPhraseStore(private val directory: File) {
    // Serializes access within the process; the file lock guards against other processes.
    private fun <T> locked(action: () -> T): T =
        synchronized(processLock) {
            // The second isDirectory check accepts a directory that another caller created after
            // the first check made mkdirs return false.
            if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
                throw IllegalStateException("PHRASE_STORAGE_UNAVAILABLE")
            }
            // Locking a separate file keeps the lock apart from the data files that replace
            // renames and deletes.
            RandomAccessFile(File(directory, "phrases.lock"), "rw").use { file ->
                file.channel.lock().use { action() }
            }
        }

    /**
     * Returns the saved phrases, or the built-in defaults at revision 0 when nothing has been
     * saved yet.
     */
    @Throws(IOException::class)
    fun read(): UserPhrases = locked { readUnlocked() }

    /**
     * Callers must already be inside locked, since this may rename files.
     */
    private fun readUnlocked(): UserPhrases {
        val current = File(directory, "phrases.json")
        val backup = File(directory, "phrases.json.bak")
        // A leftover backup means an interrupted write; restore it first.
        if (backup.exists()) {
            if (current.exists() && !current.delete()) throw IllegalStateException("PHRASE_STORAGE_UNAVAILABLE")
            if (!backup.renameTo(current)) throw IllegalStateException("PHRASE_STORAGE_UNAVAILABLE")
        }
        if (!current.exists()) return defaults()
        // The size is checked before reading, so a file over 262144 bytes is rejected without
        // being loaded.
        if (current.length() > 256 * 1024L) throw IllegalArgumentException("PHRASE_DATA_INVALID")
        return try {
            // REPORT makes bad UTF-8 throw CharacterCodingException instead of turning into
            // replacement characters, so the catch below reports it as PHRASE_DATA_INVALID.
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val json = decoder.decode(ByteBuffer.wrap(current.readBytes())).toString()
            val root = JSONObject(json)
            require(root.getInt("formatVersion") == 1) { "PHRASE_VERSION_UNSUPPORTED" }
            val revision = root.getLong("revision")
            // Revision 0 belongs to the defaults, so a saved file must carry 1 or more.
            require(revision > 0L) { "PHRASE_DATA_INVALID" }
            val array = root.getJSONArray("items")
            val items = (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                UserPhrase(item.getString("id"), item.getString("text"))
            }
            validate(items)
            UserPhrases(revision, items)
        } catch (e: Exception) {
            // A failed disk read is a storage fault; undecodable bytes are damaged data.
            throw IllegalStateException(if (e.message == "PHRASE_VERSION_UNSUPPORTED") e.message
                else if (e is IOException && e !is CharacterCodingException) "PHRASE_STORAGE_UNAVAILABLE" else "PHRASE_DATA_INVALID")
        }
    }

    @Throws(IOException::class)
    fun replace(expectedRevision: Long, items: List<UserPhrase>): UserPhrases = locked {
        val current = readUnlocked()
        // The caller passes the revision it last read, e.g. 0 right after the defaults.
        if (expectedRevision != current.revision) throw IllegalStateException("PHRASE_CONFLICT")
        val normalized = items.toList()
        validate(normalized)
        // An unchanged list writes nothing and keeps the revision, e.g. saving the same list twice
        // at revision 5 returns 5 both times.
        if (normalized == current.items) return@locked current
        if (current.revision == Long.MAX_VALUE) throw IllegalStateException("PHRASE_REVISION_OVERFLOW")
        val value = UserPhrases(current.revision + 1L, normalized)
        val root = JSONObject()
            .put("formatVersion", 1)
            .put("revision", value.revision)
        val array = JSONArray()
        normalized.forEach { array.put(JSONObject().put("id", it.id).put("text", it.text)) }
        root.put("items", array)
        val target = File(directory, "phrases.json")
        val temp = File(directory, "phrases.json.new")
        val backup = File(directory, "phrases.json.bak")
        temp.outputStream().use { output ->
            output.write(root.toString().toByteArray(Charsets.UTF_8))
            // Syncing before the renames puts the new bytes on disk before they take the target's
            // name.
            output.fd.sync()
        }
        // The old file stays as the backup until the new one is in place, and read restores it if
        // it is left behind.
        if (target.exists() && !target.renameTo(backup)) throw IllegalStateException("PHRASE_STORAGE_UNAVAILABLE")
        if (!temp.renameTo(target)) {
            // When the swap fails, the backup goes back to the target name so the previous
            // contents stay readable.
            if (backup.exists() && !backup.renameTo(target)) throw IllegalStateException("PHRASE_STORAGE_UNAVAILABLE")
            throw IllegalStateException("PHRASE_STORAGE_UNAVAILABLE")
        }
        if (backup.exists() && !backup.delete()) throw IllegalStateException("PHRASE_STORAGE_UNAVAILABLE")
        value
    }

    private fun validate(items: List<UserPhrase>) {
        require(items.size <= MAX_ITEMS) { "PHRASE_LIMIT" }
        // Duplicate ids are reported as PHRASE_INVALID_ID, before the per-item pattern check.
        require(items.map { it.id }.distinct().size == items.size) { "PHRASE_INVALID_ID" }
        require(items.map { it.text }.distinct().size == items.size) { "PHRASE_DUPLICATE" }
        items.forEach {
            require(it.id.matches(Regex("[A-Za-z0-9_-]{1,64}"))) { "PHRASE_INVALID_ID" }
            val text = it.text
            require(text.isNotBlank() && '\u0000' !in text) { "PHRASE_EMPTY_OR_INVALID" }
            // Counting code points makes a surrogate pair count as one toward the 300 limit.
            require(text.codePointCount(0, text.length) <= MAX_CODE_POINTS) { "PHRASE_TOO_LONG" }
            // Reject unpaired surrogates.
            var index = 0
            while (index < text.length) {
                val char = text[index++]
                if (!Character.isLowSurrogate(char)) {
                    if (Character.isHighSurrogate(char)) {
                        require(index < text.length && Character.isLowSurrogate(text[index++])) { "PHRASE_EMPTY_OR_INVALID" }
                    }
                } else {
                    throw IllegalArgumentException("PHRASE_EMPTY_OR_INVALID")
                }
            }
        }
    }

    companion object {
        const val MAX_ITEMS = 100
        const val MAX_CODE_POINTS = 300

        /**
         * Shared by every instance, so stores in one process take turns even on different
         * directories.
         */
        private val processLock = Any()

        /**
         * Eight built-in phrases with ids builtin-0 to builtin-7.
         */
        fun defaults() = UserPhrases(
            0L,
            listOf("好的，收到。", "谢谢！", "稍等，我马上回复。", "现在不方便，稍后联系。",
                "在路上，马上到。", "辛苦了！", "没问题。", "晚安。")
                .mapIndexed { index, value -> UserPhrase("builtin-$index", value) },
        )
    }
}
