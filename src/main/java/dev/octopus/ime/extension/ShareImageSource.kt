/*
 * Exposes a verified image's document id and both URLs through the ImageSource interface.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.api.ImageSource

internal class ShareImageSource(
    image: CoreResultStore.VerifiedImage,
) : ImageSource {
    override val docId: String? = image.docId
    override val thumbnailUrl: String? = image.thumbnailUrl
    override val originUrl: String? = image.originUrl
}
