/*
 * Stores one on/off flag as a small versioned JSON file in no-backup storage, written through
 * AtomicFile so that a failed write keeps the previous contents. Reads and writes share a lock,
 * and each write is checked by reading the file back.
 */
package dev.octopus.ime.config

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class ContinuationPreference(context: Context) {
    private val file =
        AtomicFile(File(context.noBackupFilesDir, "octopus/config/continuation.json"))

    /**
     * A missing file, bad JSON, any version other than 1 or an enabled value that is not true all
     * read as false.
     */
    fun read(): Boolean = synchronized(lock) {
        try {
            file.openRead().use {
                val root = JSONObject(String(it.readBytes(), StandardCharsets.UTF_8))
                root.opt("version") == 1 && root.opt("enabled") == true
            }
        } catch (_: Exception) {
            false
        }
    }

    @Throws(IOException::class)
    fun write(enabled: Boolean) = synchronized(lock) {
        val parent = file.baseFile.parentFile!!
        if (!parent.isDirectory && !parent.mkdirs()) error("CONTINUATION_SETTINGS_FAILED")
        val encoded = """{"version":1,"enabled":$enabled}"""
        val stream = file.startWrite()
        try {
            stream.write(encoded.toByteArray(StandardCharsets.UTF_8))
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
        // Reads the file back and throws if it differs from the exact text that was written.
        val stored = file.openRead().use { String(it.readBytes(), StandardCharsets.UTF_8) }
        check(stored == encoded) { "CONTINUATION_SETTINGS_FAILED" }
    }

    /**
     * Shared by every instance, so objects using the same path cannot interleave reads and writes.
     */
    companion object { private val lock = Any() }
}
