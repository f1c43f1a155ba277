package dev.octopus.ime.extension

import dev.octopus.ime.extension.api.ImageDelivery
import dev.octopus.ime.extension.api.ImageSource
import dev.octopus.ime.extension.api.ShareResult

/**
 * Prepares image sources for an extension and delivers them once ready.
 */
internal interface ExtensionImageTransfer {
    /**
     * Completion is reported through done rather than through a return value.
     */
    fun prepare(images: List<ImageSource>, done: (Boolean) -> Unit)
    fun deliver(delivery: ImageDelivery): ShareResult
    fun cancel()
}
