/*
 * Stores one on/off flag as versioned JSON via AtomicFile, with every instance sharing one lock
 * for reads and writes. write creates the folder, commits, then rereads to confirm the value.
 */
package dev.octopus.ime.config

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject

public class NearKeyPreference(context: Context) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "octopus/config/near-key.json"))

    public fun read(): Boolean = synchronized(lock) {
        try {
            file.openRead().use {
                val root = JSONObject(String(it.readBytes(), Charsets.UTF_8))
                // Anything but version 1 with a literal true, such as a string "true", reads as
                // false.
                root.opt("version") == 1 && root.opt("enabled") == true
            }
        } catch (_: FileNotFoundException) {
            // Enabled by default only when neither the file nor its backup exists.
            !file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()
        } catch (_: Exception) {
            // Unreadable or malformed content reads as disabled, not the default.
            false
        }
    }

    public fun write(enabled: Boolean) = synchronized(lock) {
        val parent = file.baseFile.parentFile!!
        check(parent.isDirectory || parent.mkdirs()) { "NEAR_KEY_SETTINGS_FAILED" }
        val stream = file.startWrite()
        try {
            stream.write("""{"version":1,"enabled":$enabled}""".toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (t: Exception) {
            file.failWrite(stream)
            throw t
        }
        // read re-enters the same lock, which is legal since JVM monitors are reentrant.
        check(read() == enabled) { "NEAR_KEY_SETTINGS_FAILED" }
    }

    public companion object {
        private val lock = Any()
    }
}
