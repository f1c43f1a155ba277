/*
 * Adapts LookupImageShare to the ExtensionImageTransfer interface for a single editor target.
 * prepare records how many images were passed and hands them to the delegate. deliver first
 * rechecks that the transfer is current and the target is confirmed, then routes SHARE to a
 * handoff, DIRECT to a commit and PASTE or other modes to a copy. The delegate gets an
 * ImageTransferConfirm built from the same two checks.
 */
package dev.octopus.ime.service

import android.widget.Toast

import dev.octopus.ime.extension.ExtensionImageTransfer
import dev.octopus.ime.extension.api.ImageDelivery
import dev.octopus.ime.extension.api.ImageSource
import dev.octopus.ime.extension.api.ShareResult
import dev.octopus.ime.ui.LookupImageShare

internal class ImageTransferBridge(
    private val service: OctopusInputMethodService,
    private val current: () -> Boolean,
    private val target: OctopusInputMethodService.ExtensionTarget,
) : ExtensionImageTransfer {
    private val delegate = LookupImageShare(service, ImageTransferConfirm(current, service, target))
    private var count = 0
    override fun prepare(images: List<ImageSource>, done: (Boolean) -> Unit) {
        count = images.size
        delegate.prepare(images, done)
    }

    override fun cancel() = delegate.cancel()
    override fun deliver(delivery: ImageDelivery): ShareResult {
        // A stale transfer or unconfirmed target returns STALE before the delegate is touched.
        if (!current() || !service.lookupTargetConfirmed(target)) return ShareResult.STALE
        // SHARE only reports whether the handoff started, so success maps to ACCEPTED_UNCONFIRMED.
        if (delivery == ImageDelivery.SHARE) return if (delegate.handoff())
            ShareResult.ACCEPTED_UNCONFIRMED else ShareResult.FAILED
        val receipt = when (delivery) {
            ImageDelivery.DIRECT -> delegate.commit(target.info, target.connection)
            ImageDelivery.PASTE -> delegate.copy(target.connection)
            else -> delegate.copy()
        }
        // The toast count is taken from the most recent prepare call.
        if (receipt == LookupImageShare.Receipt.COPIED ||
            receipt == LookupImageShare.Receipt.COPIED_NOT_PASTED
        ) Toast.makeText(
            service,
            "已复制${count}张",
            Toast.LENGTH_SHORT,
        ).show()
        // valueOf throws IllegalArgumentException if ShareResult has no constant with the
        // receipt's name.
        return ShareResult.valueOf(receipt.name)
    }
}
