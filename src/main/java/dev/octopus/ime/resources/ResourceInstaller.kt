/*
 * Delegates every call to a single ResourcePackStore kept under the app's no-backup files
 * directory.
 */
package dev.octopus.ime.resources

import android.content.Context
import java.io.File

class ResourceInstaller(
    context: Context,
    assetReader: ((String) -> ByteArray)? = null
) {
    private val store = ResourcePackStore(
        File(context.noBackupFilesDir, "octopus/resources"),
        assetReader ?: { name ->
            context.assets.open("octopus/rime/$name").use { it.readBytes() }
        }
    )

    fun state(): String = store.state()

    fun prepare(): File = store.prepare()

    fun markHealthy(directory: File) {
        store.markHealthy(directory)
    }

    fun fallbackAfterEngineFailure(directory: File): File? = store.fallbackAfterEngineFailure(directory)
}
