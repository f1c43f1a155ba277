/*
 * Persists the learning on/off flag as a small JSON file, with a revision counter used for
 * optimistic concurrency. Every read and update runs under locked, which holds an in-process
 * monitor and an exclusive lock on a separate lock file. update checks the caller's expected
 * revision, writes the new JSON to a staging file, moves the current file to a backup, renames the
 * staging file into place and deletes the backup. Because readUnlocked restores a leftover backup
 * first, an interrupted update rolls back to the previous settings.
 */
package dev.octopus.ime.learning

import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import org.json.JSONObject

class LearningPreferenceStore(private val directory: File) {
    companion object {
        /**
         * Shared by all instances, so two threads never request overlapping locks in one JVM,
         * which FileChannel.lock rejects with OverlappingFileLockException.
         */
        private val processLock = Any()
    }

    // Serializes access within the process and across processes via a file lock.
    private fun <T> locked(action: () -> T): T = synchronized(processLock) {
        try {
            check(directory.isDirectory || directory.mkdirs() || directory.isDirectory) {
                "LEARNING_STORAGE_UNAVAILABLE"
            }
            RandomAccessFile(File(directory, "learning.lock"), "rw").use { file ->
                file.channel.lock().use { action() }
            }
        } catch (_: IOException) {
            throw IllegalStateException("LEARNING_STORAGE_UNAVAILABLE")
        }
    }

    fun read(): LearningSettings = locked { readUnlocked() }

    private fun readUnlocked(): LearningSettings {
        val file = File(directory, "learning.json")
        val backup = File(directory, "learning.json.bak")
        // A leftover backup means the last update did not complete; restore it.
        if (backup.exists()) {
            if (file.exists()) check(file.delete()) { "LEARNING_STORAGE_UNAVAILABLE" }
            check(backup.renameTo(file)) { "LEARNING_STORAGE_UNAVAILABLE" }
        }
        // With no file, the defaults are returned: enabled true, revision 0.
        if (!file.exists()) return LearningSettings()
        try {
            // Size, version, type and revision failures become LEARNING_CONFIG_INVALID; a decoding
            // error is an IOException, so it reports LEARNING_STORAGE_UNAVAILABLE.
            require(file.length() <= 8192)
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val json = JSONObject(decoder.decode(ByteBuffer.wrap(file.readBytes())).toString())
            require(json.getInt("formatVersion") == 1 && json.get("enabled") is Boolean)
            return LearningSettings(json.getBoolean("enabled"), json.getLong("revision"))
                .also { require(it.revision > 0) }
        } catch (_: IOException) {
            throw IllegalStateException("LEARNING_STORAGE_UNAVAILABLE")
        } catch (_: Exception) {
            throw IllegalStateException("LEARNING_CONFIG_INVALID")
        }
    }

    fun update(expectedRevision: Long, enabled: Boolean): LearningSettings = locked {
        val current = readUnlocked()
        // For example, if revision 3 is stored, a caller passing 2 gets LEARNING_CONFLICT.
        check(expectedRevision == current.revision) { "LEARNING_CONFLICT" }
        // An unchanged value writes nothing and keeps the revision.
        if (current.enabled == enabled) return@locked current
        check(current.revision < Long.MAX_VALUE) { "LEARNING_REVISION_OVERFLOW" }
        // Starting from the defaults, the first write stores revision 1, which satisfies the
        // positive-revision check on read.
        val next = LearningSettings(enabled, current.revision + 1)
        val payload = JSONObject()
            .put("formatVersion", 1)
            .put("enabled", next.enabled)
            .put("revision", next.revision)
            .toString().toByteArray(Charsets.UTF_8)
        val target = File(directory, "learning.json")
        val staging = File(directory, "learning.json.new")
        val backup = File(directory, "learning.json.bak")
        SentryFileOutputStream.Factory.create(staging.outputStream(), staging).use {
            it.write(payload); it.fd.sync()
        }
        // The backup exists before the staging file is moved, so a crash in between leaves the old
        // file for readUnlocked to restore.
        if (target.exists()) check(target.renameTo(backup)) { "LEARNING_STORAGE_UNAVAILABLE" }
        if (!staging.renameTo(target)) {
            // If the rename fails, the previous file is put back before the error is raised.
            if (backup.exists()) check(backup.renameTo(target)) { "LEARNING_STORAGE_UNAVAILABLE" }
            error("LEARNING_STORAGE_UNAVAILABLE")
        }
        if (backup.exists()) check(backup.delete()) { "LEARNING_STORAGE_UNAVAILABLE" }
        next
    }
}
