/*
 * Connects the extension session's image data to the lookup panel. It builds an image loader,
 * rebuilds each product's image list, resolves photo selections into image refs and maps panel
 * delivery modes onto extension delivery modes. The loader, product and selection paths first
 * check that the result is still current and return a no-op, empty or null outcome if it is not.
 * In a demo session, mock images are drawn locally from a drawable instead of being loaded through
 * the session.
 */
package dev.octopus.ime.extension.commerce

import android.graphics.Bitmap
import android.graphics.Canvas
import dev.octopus.ime.extension.api.ExtensionSession
import dev.octopus.ime.extension.api.ImageDelivery
import dev.octopus.ime.extension.api.ImageRef
import dev.octopus.ime.extension.api.ResultRef
import dev.octopus.ime.ui.CommerceMockImages
import dev.octopus.ime.ui.LookupImageLoader
import dev.octopus.ime.ui.LookupPanel
import dev.octopus.ime.ui.LookupPhotoSelection

object CommerceImages {
    fun loader(session: ExtensionSession, result: ResultRef?): LookupImageLoader = object : LookupImageLoader {
        override fun load(url: String, done: (Bitmap?) -> Unit): () -> Unit {
            // A missing or stale result completes at once with null and returns a cancel function
            // that does nothing.
            if (result == null || !session.isCurrent || !session.isCurrent(result)) {
                done(null)
                return {}
            }
            if (session.isDemo && CommerceMockImages.isMock(url)) {
                val drawable = CommerceMockImages.drawable(url)
                val bitmap = drawable?.let {
                    // Mock drawables are drawn into a fixed 240 by 320 bitmap, and a mock URL with
                    // no drawable delivers null.
                    Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888).also { picture ->
                        it.setBounds(0, 0, picture.width, picture.height)
                        it.draw(Canvas(picture))
                    }
                }
                done(bitmap)
                return {}
            }
            return session.loadImage(result, url, done)
        }
    }

    fun products(session: ExtensionSession, result: ResultRef?, values: List<LookupPanel.Product>): List<LookupPanel.Product> {
        if (result == null || !session.isCurrent(result)) return emptyList()
        return values.map { product ->
            val images = session.images(result, product.id).sortedBy { it.imageIndex }
            product.copy(
                images = images.map { LookupPanel.Image(it.docId, it.thumbnailUrl, it.originUrl) },
                imagesComplete = product.imagesComplete && images.size == product.images.size
            )
        }
    }

    fun selection(
        session: ExtensionSession,
        result: ResultRef,
        selected: List<LookupPhotoSelection.Key>
    ): List<ImageRef>? {
        if (!session.isCurrent || !session.isCurrent(result)) return null
        // Only 1 to 9 distinct keys are accepted, so an empty, oversized or duplicated selection
        // returns null.
        if (selected.size !in 1..9 || selected.distinct().size != selected.size) return null
        return selected.map { key ->
            val image = session.images(result, key.productId)
                .sortedBy { it.imageIndex }
                .getOrNull(key.imageIndex) ?: return null
            if (image.productId != key.productId) return null
            image
        }
    }

    fun delivery(value: LookupPanel.Delivery) = when (value) {
        LookupPanel.Delivery.DIRECT -> ImageDelivery.DIRECT
        LookupPanel.Delivery.COPY -> ImageDelivery.COPY
        LookupPanel.Delivery.PASTE -> ImageDelivery.PASTE
        LookupPanel.Delivery.SHARE -> ImageDelivery.SHARE
    }
}
