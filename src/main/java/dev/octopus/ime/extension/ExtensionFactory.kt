package dev.octopus.ime.extension

import dev.octopus.ime.backend.BackendDescriptor
import dev.octopus.ime.extension.api.KeyboardExtension
import dev.octopus.ime.ui.KeyboardIcon

/**
 * Value-like extension metadata. Operational branches must call [create] when they need
 * the implementation instead of storing an instance beside [backend] or [localInsert].
 */
internal data class ExtensionFactory(
    val id: String,
    val title: String,
    val icon: KeyboardIcon.Kind,
    val actions: Map<String, String>,
    val productImages: Boolean = false,
    val insertAction: String? = null,
    val usesDraft: Boolean = true,
    val networkImages: Boolean = productImages,
    val insertMapping: InsertTextMapping? = null,
    val backend: BackendDescriptor? = null,
    val resultContract: ResultSnapshotContract? = null,
    val localInsert: Boolean = false,
    val needsAccount: Boolean = backend != null || localInsert,
    val create: () -> KeyboardExtension
) {
    /**
     * True when there is any action, an insert action, or either image flag. networkImages
     * defaults to productImages, so productImages alone turns on both image flags. An empty
     * actions map with no insert action and both flags false needs no broker.
     */
    val needsBroker: Boolean
        get() = actions.isNotEmpty() || insertAction != null || productImages || networkImages
}
